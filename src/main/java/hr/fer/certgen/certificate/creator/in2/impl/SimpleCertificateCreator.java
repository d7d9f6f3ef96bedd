/*
 * Acts as a signing certification authority: it holds a CA's name, issuer name, key pair, serial
 * number and chain, and passes itself as the SignerService to brokers whose builders produce new
 * certificates. This state comes from one of three constructors: an encoded chain with its private
 * key, a new self-signed root that is also written to a PKCS12 file, or an existing PKCS12 file.
 * Every field is final after construction, and create can be called repeatedly, each time giving
 * the callback one Optional result.
 */
package hr.fer.certgen.certificate.creator.in2.impl;

import hr.fer.certgen.certificate.broker.in2.CertificateBroker;
import hr.fer.certgen.certificate.broker.in2.impl.TopCABroker;
import hr.fer.certgen.certificate.broker.out2.SignerService;
import hr.fer.certgen.certificate.builder.in2.impl.Builder;
import hr.fer.certgen.certificate.creator.CertificateCreatorService;
import hr.fer.certgen.certificate.tools.CertificateTools;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Optional;
import java.security.SecureRandom;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class SimpleCertificateCreator implements CertificateCreatorService, SignerService {
	
	static {
		// Registers the Bouncy Castle provider when the class loads, before any constructor parses
		// certificates.
		Security.addProvider(new BouncyCastleProvider());
	}

	private final AttributeTypeAndValue[] name;
	private final AttributeTypeAndValue[] issuerName;
	private final KeyPair keys;
	private final BigInteger serialNo;
	private final Certificate[] chain;
	
	/**
	 * Expects the chain leaf first: certChain[0] must be this CA's own certificate, whose subject,
	 * issuer, public key and serial are taken below; an empty array fails at that index.
	 */
	public SimpleCertificateCreator(byte[][] certChain, PrivateKey key) throws Exception {
		chain = new Certificate[certChain.length];
		for (int i=0; i < chain.length; i++) {
			X509CertificateHolder certBc = new X509CertificateHolder(certChain[i]);

			chain[i] = new X509CertificateObject(certBc.toASN1Structure());
		}
		
		X509CertificateHolder certBc = new X509CertificateHolder(certChain[0]);

		X509Certificate x509 = new X509CertificateObject(certBc.toASN1Structure());
		
		// getBasicConstraints returns -1 for a non-CA certificate, so only CA certificates are
		// accepted, whatever their path length.
		if (x509.getBasicConstraints() < 0) throw new Exception("Certifikat na kraju lanca nije Certifikacijsko Tijelo");
		
		name = CertificateTools.convert(certBc.getSubject());
		issuerName = CertificateTools.convert(certBc.getIssuer());
		
		keys = new KeyPair(x509.getPublicKey(), key);
		serialNo = x509.getSerialNumber();
	}
	
	/**
	 * Builds a self-signed root: subject and issuer are both the broker's name, and the chain
	 * holds only the new certificate.
	 */
	public SimpleCertificateCreator(TopCABroker broker, PrivateKey privateKey, char[] passwordForKey, char[] passwordForIntegrity, String saveToFile, Optional<String> friendlyName) throws Exception {
		name = broker.getName();
		issuerName = name;
		keys = new KeyPair(broker.getPublicKey(), privateKey);
		
		// The broker reads this instance's name and keys through SignerService, so both must be
		// set before this call.
		Builder builder = broker.create(this);
		
		// The signer argument is null; TopCABuilder.build ignores it and signs with the private
		// key given to its constructor.
		Certificate certificate = builder.build(null);
		
		X509CertificateHolder cert = new X509CertificateHolder(certificate.getEncoded());

		// The serial is read back from the encoded certificate rather than taken from the broker.
		serialNo = cert.getSerialNumber();
		
		// sprema novi samopotpisani certifikat i ključ u PKCS12 datoteku
		CertificateTools.savePKCS12(new Certificate[] { certificate }, privateKey, passwordForKey, passwordForIntegrity, saveToFile + ".p12", friendlyName.orElse("cert"));
		
		chain = new Certificate[1];
		
		chain[0] = certificate;
	}
	
	public SimpleCertificateCreator(String p12File, char[] passwordForKey, char[] passwordForIntegrity, Optional<String> friendlyName) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		
		// The store is opened with passwordForIntegrity and the key with passwordForKey, the same
		// roles savePKCS12 gives them.
		try (FileInputStream in = new FileInputStream(p12File)) {
			store.load(in, passwordForIntegrity);

			// Without a friendly name, the first alias holding a key entry is used; if there is
			// none the Optional stays empty and get() below throws NoSuchElementException.
			if (!friendlyName.isPresent()) {
				Enumeration<String> aliases = store.aliases();
				String alias;
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();

					if (store.isKeyEntry(alias)) {
						friendlyName = Optional.of(alias);
						break;
					}
				}
			}
		}

		PrivateKey key = (PrivateKey) store.getKey(friendlyName.get(), passwordForKey);
		
		// The keystore returns the chain leaf first, so index 0 is this CA's own certificate.
		chain = store.getCertificateChain(friendlyName.get());
		
		Certificate cert = chain[0];
		
		X509CertificateHolder certBc = new X509CertificateHolder(cert.getEncoded());
		
		X509Certificate x509 = new X509CertificateObject(certBc.toASN1Structure());
		
		if (x509.getBasicConstraints() < 0) throw new Exception("Certifikat na kraju lanca nije Certifikacijsko Tijelo");
		
		keys = new KeyPair(cert.getPublicKey(), key);
		
		serialNo = certBc.getSerialNumber();
		
		this.name = CertificateTools.convert(certBc.getSubject());
		this.issuerName = CertificateTools.convert(certBc.getIssuer());
	}
	
	@Override
	public void create(CertificateBroker broker, Consumer<Optional<Certificate>> onCreate) {
		try {
			// The builder is created with this instance as signer and signs with the CA's private
			// key; a null result reaches the callback as an empty Optional.
			onCreate.accept(Optional.ofNullable(broker.create(this).build(keys.getPrivate())));
		} catch (CertificateException ex) {
			Logger.getLogger(SimpleCertificateCreator.class.getName()).log(Level.SEVERE, null, ex);
			// On a CertificateException the failure is logged and the callback still runs, with no
			// certificate.
			onCreate.accept(Optional.empty());
		}
	}

	@Override
	public AttributeTypeAndValue[] signerName() {
		return name;
	}

	@Override
	public AttributeTypeAndValue[] signerIssuerName() {
		return issuerName;
	}

	/**
	 * Each call draws a new random value from 0 to 2^160 − 1, so the result is not stored and
	 * differs between calls.
	 */
	@Override
	public BigInteger getSerialNo() {
		// nije idealno jer se može generirati BigInteger isti kao i signerSerialNo, ali je to malo vjerojatno.
		return new BigInteger(160, new SecureRandom());
	}
	
	@Override
	public BigInteger signerSerialNo() {
		return serialNo;
	}

	@Override
	public PublicKey signerPublicKey() {
		return keys.getPublic();
	}

	/**
	 * Returns the internal array itself, not a copy; combine only reads from it.
	 */
	@Override
	public Certificate[] getChain() {
		return chain;
	}
}
