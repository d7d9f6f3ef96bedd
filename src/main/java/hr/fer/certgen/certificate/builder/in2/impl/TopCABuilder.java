package hr.fer.certgen.certificate.builder.in2.impl;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * <code>TopCABuilder</code> gradi samopotpisani certifikat vršnog
 * Certifikacijskog Tijela.
 *
 * @see Builder
 */
public class TopCABuilder extends Builder {
	
	/** OID politike anyPolicy. */
	private static final String[] policyOids = { "2.5.29.32.0" };

	/** Privatni ključ za potpisivanje certifikata. */
	private final PrivateKey privateKey;

	/**
	 * Extensions for a self-signed top CA: basic constraints with the given path depth, a key
	 * usage with only the sixth flag set, a subject key identifier and the anyPolicy OID. This
	 * method is static because it runs before the superclass constructor.
	 */
	private static List<java.security.cert.Extension> getExtensions(int maxDepthPathValidation, PublicKey subjectKey) throws CertificateException {
		List<java.security.cert.Extension> list = new ArrayList<>();
		list.add(Extensions.basicConstraints(maxDepthPathValidation));
		list.add(Extensions.keyUsage(false, false, false, false, false, true, false, false, false));
		// The identifier is derived from the same public key that the certificate certifies, which
		// fits a self-signed certificate.
		list.add(Extensions.subjectKeyIdentifier(subjectKey));
		list.add(Extensions.certificatePolicies(policyOids));
		
		return list;
	}
	
	/**
	 * Javni konstruktor koji stvara novu i cjelovitu instancu
	 * <code>TopCABuilder</code> razreda.
	 *
	 * @param name
	 *            poprima vrijednost <code>AttributeTypeAndValue[]</code>
	 * @param serialId
	 *            poprima vrijednost <code>BigInteger</code>
	 * @param publicKey
	 *            poprima vrijednost <code>PublicKey</code>
	 * @param privateKey
	 *            poprima vrijednost <code>PrivateKey</code>
	 * @param timeValidity
	 *            poprima vrijednost <code>long</code>
	 * @param signerHashAlg
	 *            poprima vrijednost <code>String</code>
	 * @param maxDepthPathValidation
	 *            poprima vrijednost <code>int</code>
	 * @throws CertificateException
	 *             baciti se u slučaju greške prilikom izgradnje takve instance.
	 */
	public TopCABuilder(AttributeTypeAndValue[] name, BigInteger serialId, PublicKey publicKey,
			PrivateKey privateKey, long timeValidity, String signerHashAlg, int maxDepthPathValidation) throws CertificateException {
		// Subject and issuer are the same name, which makes the certificate self-signed.
		super(name, name, serialId, publicKey, timeValidity, signerHashAlg, getExtensions(maxDepthPathValidation, publicKey));
		this.privateKey = privateKey;
	}

	/**
	 * Stvara i vraća novi <code>Certificate</code> potpisan vlastitim privatnim
	 * ključem ove instance; predani ključ se zanemaruje.
	 *
	 * @param signer
	 *            poprima vrijednost <code>PrivateKey</code>
	 * @return <code>Certificate</code>
	 * @throws CertificateException
	 *             baciti se u slučaju greške prilikom izgradnje tog
	 *             <code>Certificate</code>
	 */
	@Override
	public Certificate build(PrivateKey signer) throws CertificateException {
		// The argument is always ignored, so callers may pass null. Signing always uses the key
		// given to the constructor, matching the public key being certified.
		return super.build(this.privateKey);
	}

}
