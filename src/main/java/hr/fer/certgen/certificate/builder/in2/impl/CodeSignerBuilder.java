/*
 * Builds code-signing certificates on top of EndUserBuilder. It supplies a key usage allowing only
 * digital signatures and one extra extension, an extended key usage limited to code signing. The
 * extended key usage is created once when the class loads, and the same object goes into every
 * certificate.
 */
package hr.fer.certgen.certificate.builder.in2.impl;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Posrednik za izradu certifikata za potpisivanje koda, koji namjerava samo
 * potpisivati, bez enkripcije
 */
public class CodeSignerBuilder extends EndUserBuilder {
    
    /**
     * Indexes follow the keyUsage parameter order in Extensions. EndUserBuilder requires at least
     * nine entries and index 5 false, and both hold here.
     */
    private static final boolean[] usageFlags =
            new boolean[]{//keyUsageFlags
                true,       //digitalSignature
                false,      //nonRepudiation
                false,      //keyEncipherment
                false,      //dataEncipherment
                false,      //keyAgreement
                false,      //keyCertSign
                false,      //cRLSign
                false,      //encipherOnly
                false};     //decipherOnly

    /**
     * Well-known OID for the code-signing purpose in extended key usage.
     */
    private static final String oidCodeSigning = "1.3.6.1.5.5.7.3.3";
    private static final Extension extendedKeyUsage;
        
    static {
        
        // Extensions.extendedKeyUsage declares CertificateException, which a static initializer
        // cannot throw, so it is caught here and only logged.
        Extension e = null;
        try {
            e = Extensions.extendedKeyUsage(new String[]{oidCodeSigning});
        } catch (CertificateException ex) {
            Logger.getLogger(ServerBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
        extendedKeyUsage = e;
        
    }

    /**
     * Returns a new mutable list on every call, so no two builders share one list.
     */
    private static List<Extension> getExtensions() throws CertificateException {
        
        List<Extension> list = new ArrayList<>();
        list.add(extendedKeyUsage);
        return list;
                
    }

    public CodeSignerBuilder(
            AttributeTypeAndValue[] nameIssuer,
            AttributeTypeAndValue[] nameSubject,
            BigInteger serialId,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerCertIssuer,
            BigInteger issuerCertSerialId)
            throws CertificateException {
        
        super(nameIssuer,
                nameSubject,
                serialId,
                publicKey,
                timeValidity,
                signerHashAlg,
                signerPublicKey,
                issuerCertIssuer,
                issuerCertSerialId,
                getExtensions(),
                usageFlags);
        
    }
    
}
