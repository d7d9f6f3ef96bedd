package hr.fer.certgen.certificate.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * <code>CertificateTools</code> sadrži pomoćne metode za pretvorbe, prikaze i
 * spremanja <b>Certifikata</b>.
 */
public class CertificateTools {

	/**
	 * Prikazuje i formatira prikaz certifikata uz korištenje dijaloga.
	 *
	 * @param certificate
	 *            poprima kodirani certifikat kao <code>byte[]</code>
	 * @param charsPerLine
	 *            najveći broj znakova u retku
	 */
	public static void show(byte[] certificate, int charsPerLine) {
		// A parse failure is only logged, and no dialog appears.
		try {
			X509CertificateHolder cert = new X509CertificateHolder(certificate);

			X509Certificate x = new X509CertificateObject(cert.toASN1Structure());

			JOptionPane.showMessageDialog(null, toString(x, charsPerLine));
		} catch (IOException | CertificateParsingException ex) {
			Logger.getLogger(CertificateTools.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Formatira i pretvara <code>Certificate</code> instance u <code>String</code>.
	 *
	 * @param certificate
	 *            poprima vrijednost <code>Certificate</code>
	 * @param charsPerLine
	 *            najveći broj znakova u retku
	 * @return <code>String</code>
	 */
	public static String toString(Certificate certificate, int charsPerLine) {

		try {
			X509CertificateHolder cert = new X509CertificateHolder(certificate.getEncoded());

			X509Certificate x = new X509CertificateObject(cert.toASN1Structure());

			StringBuilder sb = new StringBuilder(x.toString());

			// i is the current position and t counts the characters since the last line break.
			// Existing newlines reset t. The first character is never counted, so only the first
			// line reaches charsPerLine characters. For example, with charsPerLine 4, "abcdefgh"
			// becomes "abcd\nefg\nh".
			int i = 0, t = 0;
			while (sb.length() > i + 1) {
				i++;

				if (sb.charAt(i) == '\n') {
					t = 0;
					continue;
				}

				if (++t >= charsPerLine) {
					sb.insert(i, '\n');
					t = 0;
				}
			}
			return sb.toString();
		} catch (CertificateEncodingException | CertificateParsingException | IOException ex) {
			Logger.getLogger(CertificateTools.class.getName()).log(Level.SEVERE, null, ex);
		}

		// On failure, callers receive this literal string rather than an exception.
		return "ERROR";
	}

	/**
	 * Sprema kodirani certifikat u datoteku.
	 *
	 * @param file
	 *            poprima vrijednost <code>String</code> koja označava putanju
	 *            datoteke
	 * @param certificate
	 *            poprima kodirani certifikat kao <code>byte[]</code>
	 * @throws FileNotFoundException
	 *             ako datoteka nije moguća za korištenje
	 * @throws IOException
	 *             ako dođe do greške prilikom korištenja instance
	 *             <code>FileOutputStream</code>
	 */
	public static void saveDER(String file, byte[] certificate) throws FileNotFoundException, IOException {
		// An existing file is overwritten.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(certificate);
			out.flush();
		}
	}

	/**
	 * Sprema lanac certifikata i privatni ključ pod zadanim imenom u PKCS12
	 * datoteku, uz postojeći sadržaj datoteke ako ona već postoji.
	 *
	 * @throws Exception
	 *             ako dođe do problema s čitanjem ili upisom.
	 */
	public static void savePKCS12(Certificate[] chain, PrivateKey key, char[] passwordForKey, char[] passwordForIntegrity, 
			String saveToFile, String friendlyName) throws Exception {

		// The JDK's default PKCS12 store, the one SimpleCertificateCreator reads with: the key is
		// encrypted under passwordForKey, the file under passwordForIntegrity.
		KeyStore store = KeyStore.getInstance("PKCS12");
		
		InputStream io = null;
		
		File file = new File(saveToFile);
		
		// Loading a null stream creates an empty store. With an existing file, its entries are
		// kept, and an entry under the same alias is replaced. A wrong integrity password fails
		// here, before the file is rewritten.
		if (file.exists())
			io = new FileInputStream(file);
		
		try (InputStream in = io) {
			store.load(in, passwordForIntegrity);
		}
		
		store.setKeyEntry(friendlyName, key, passwordForKey, chain);

		try (FileOutputStream fOut = new FileOutputStream(saveToFile)) {
			store.store(fOut, passwordForIntegrity);

			fOut.flush();
		}
	}

	/**
	 * Flattens every RDN, including multi-valued ones, into one array in order. For example, RDNs
	 * {CN} and {O, OU} give [CN, O, OU]. The grouping is lost.
	 */
	public static AttributeTypeAndValue[] convert(X500Name name) {
		RDN[] rdn = name.getRDNs();
		
		AttributeTypeAndValue[][] arrays = new AttributeTypeAndValue[rdn.length][];
		
		int t=0;
		for (int i=0; i < rdn.length; i++) {
			arrays[i] = rdn[i].getTypesAndValues();
			t += arrays[i].length;
		}
		
		AttributeTypeAndValue[] array = new AttributeTypeAndValue[t];
		
		int j=0;
		for (AttributeTypeAndValue[] arr : arrays) {
			System.arraycopy(arr, 0, array, j, arr.length);
			j += arr.length;
		}
		
		return array;
	}
	
	public static RDN[] toRDN(AttributeTypeAndValue[] values) {
		// All values go into a single RDN, so toRDN(convert(n)) keeps the attributes but not n's
		// RDN structure.
		return new RDN[] {new RDN(values)};
	}
	
}
