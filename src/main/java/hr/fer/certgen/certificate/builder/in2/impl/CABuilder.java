/*
 * Builds intermediate CA certificates by fixing four extensions and passing them with the subject
 * data to Builder. They are basic constraints with a path length limit, a key usage allowing
 * certificate signing only, a subject key identifier for the new key, and an authority key
 * identifier linking to the signer.
 */
package hr.fer.certgen.certificate.builder.in2.impl;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Klasa koja određuje ekstenzije posrednih certifikacijskih tijela,
 * pretpostavljajući standardni ustroj certifikata
 */
public class CABuilder extends Builder {

    /**
     * Runs inside the super call, before the object exists, so it is static. A negative path
     * length makes basicConstraints throw, which fails the constructor.
     */
    private static List<Extension> getExtensions(
            int maxDepthPathValidation,
            PublicKey subjectKey,
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerName,
            BigInteger issuerCertSerialId)
            throws CertificateException {
                
        List<Extension> list = new ArrayList<>();
                
        list.add(Extensions.basicConstraints(maxDepthPathValidation));
        // The sixth flag is keyCertSign; all others, including cRLSign, stay false.
        list.add(Extensions.keyUsage(
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false));
        // Computed from the subject key the same way Extensions derives the authority key
        // identifier, so certificates this CA signs can point back to it.
        list.add(Extensions.subjectKeyIdentifier(subjectKey));
        // Identifies the issuer by its key, and its certificate by that certificate's issuer name
        // and serial.
        list.add(Extensions.authorityKeyIdentifier(
                signerPublicKey,
                issuerName,
                issuerCertSerialId));
        
        return list;
        
    }

    public CABuilder(
            AttributeTypeAndValue[] nameIssuer,
            AttributeTypeAndValue[] nameSubject,
            BigInteger serialId,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            int maxDepthPathValidation,
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerCertIssuer,
            BigInteger issuerCertSerialId)
            throws CertificateException {
        
        super(nameIssuer, nameSubject, serialId, publicKey, timeValidity, signerHashAlg, 
                getExtensions(maxDepthPathValidation, publicKey, signerPublicKey, issuerCertIssuer, issuerCertSerialId));
        
    }
}
