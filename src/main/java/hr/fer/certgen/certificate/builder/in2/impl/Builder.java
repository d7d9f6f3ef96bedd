/*
 * Assembles and signs an X.509 v3 certificate with BouncyCastle from an issuer name, subject name,
 * serial, subject key, validity length, hash name and a list of extensions fixed at construction.
 * Subclasses in this package choose the extensions and pass them up. build then creates the dates,
 * copies each JDK Extension into the BouncyCastle builder and signs with the key it is given.
 */
package hr.fer.certgen.certificate.builder.in2.impl;

import hr.fer.certgen.certificate.builder.in2.CertificateBuilder;
import hr.fer.certgen.certificate.tools.CertificateTools;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Osnovni posrednik za izradu certifikata. On varira s razdobljem važenja
 * certifikata kao i s njegovim ekstenzijama
 */
public class Builder implements CertificateBuilder {

    private final AttributeTypeAndValue[] nameIssuer;
    private final AttributeTypeAndValue[] nameSubject;
    private final BigInteger serialId;
    private final PublicKey publicKey;
    private final String signerHashAlg;
    private final long timeValidity;
    /**
     * Copied from the list at construction, so later changes to the caller's list do not reach the
     * certificate.
     */
    private final Extension[] extensions;

    public Builder(
            AttributeTypeAndValue[] nameIssuer,
            AttributeTypeAndValue[] nameSubject,
            BigInteger serialId,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            List<Extension> extensions) {
        
        this.nameIssuer = nameIssuer;
        this.nameSubject = nameSubject;
        this.serialId = serialId;
        this.publicKey = publicKey;
        this.timeValidity = timeValidity;
        this.signerHashAlg = signerHashAlg;
        this.extensions = extensions.toArray(new Extension[]{});
        
    }

    /**
     * Validity starts when build runs, not when the builder is made. The serial is fixed, so
     * repeated calls produce certificates with the same serial and different dates.
     */
    @Override
    public Certificate build(PrivateKey signer) throws CertificateException {
                
        try {
            
            Date now = new Date();
            Date end = new Date(now.getTime() + timeValidity);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(CertificateTools.toRDN(nameIssuer)),
                serialId,
                now,
                end,
                new X500Name(CertificateTools.toRDN(nameSubject)),
                publicKey);

            for (Extension e : extensions) {

                // getValue supplies the extension's DER-encoded value bytes, which BouncyCastle
                // adds under the same OID and criticality.
                builder.addExtension(
                        new ASN1ObjectIdentifier(e.getId()), e.isCritical(), e.getValue());

            }

            // The JCA algorithm name joins the hash name and the key's algorithm, e.g. hash SHA256
            // and an RSA key give SHA256withRSA.
            ContentSigner sigGen = new JcaContentSignerBuilder(
                    signerHashAlg + "with" + signer.getAlgorithm())
                    .build(signer);

            X509CertificateHolder cert = builder.build(sigGen);

            return new X509CertificateObject(cert.toASN1Structure());
                        
        } catch (IOException | OperatorCreationException ex) {
            
            // Encoding and signer setup failures surface as CertificateException, the only checked
            // exception build declares.
            throw new CertificateException(ex);
            
        }
        
    }
    
}
