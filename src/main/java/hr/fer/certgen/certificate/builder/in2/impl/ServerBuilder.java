/*
 * Builds server certificates on top of EndUserBuilder. It adds a digital-signature-only key usage,
 * an extended key usage for both server and client authentication, and a subject alternative name
 * made from one string and its GeneralName tag. The extended key usage is created once at class
 * load and shared, while the alternative name is built per certificate.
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
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Posrednik za izradu certifikata za policitavanje online posluživatelja
 */
public class ServerBuilder extends EndUserBuilder {
    
    /**
     * Same layout as the keyUsage parameters in Extensions. Only digitalSignature is set, which
     * passes EndUserBuilder's length and keyCertSign checks.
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
        
    private static final String oidServerAuth = "1.3.6.1.5.5.7.3.1";
    private static final String oidClientAuth = "1.3.6.1.5.5.7.3.2";
    private static final Extension extendedKeyUsage;
        
    static {
        
        // The checked CertificateException cannot leave a static initializer, so it is caught and
        // logged here.
        Extension e = null;
        try {
            e = Extensions.extendedKeyUsage(new String[]{oidServerAuth, oidClientAuth});
        } catch (CertificateException ex) {
            Logger.getLogger(ServerBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
        extendedKeyUsage = e;
        
    }

    private static List<Extension> getExtensions(
            AttributeTypeAndValue[] nameIssuer,
            String alterName,
            int alterTag)
            throws CertificateException {
        
        List<Extension> list = new ArrayList<>();
        list.add(extendedKeyUsage);
        
        // alterTag decides how alterName is read, e.g. dNSName takes a host name and iPAddress an
        // IP address.
        GeneralName[] alterN = new GeneralName[]{new GeneralName(alterTag, alterName)};
        // The extension is critical only when the issuer name array is empty; any non-empty issuer
        // name makes it non-critical.
        list.add(Extensions.subjectAlternativeName(alterN, nameIssuer.length == 0));
        
        return list;
                
    }
    
    /**
     * Choice tags of GeneralName.
     */
    public static final int alterNameTagIP = GeneralName.iPAddress;
    /**
     * Public so ServerBroker's factories can pass the matching tag; these are BouncyCastle's
     * GeneralName choice numbers, which match the tags used in the encoded name.
     */
    public static final int alterNameTagURI = GeneralName.uniformResourceIdentifier;
    public static final int alterNameTagDNS = GeneralName.dNSName;

    public ServerBuilder(
            AttributeTypeAndValue[] nameIssuer,
            AttributeTypeAndValue[] nameSubject,
            BigInteger serialId,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerCertIssuer,
            BigInteger issuerCertSerialId,
            String alterName,
            int alterTag)
            throws CertificateException {
        
        // The extras, EKU then SAN, end up after the common key usage and key identifier
        // extensions in the certificate.
        super(nameIssuer, nameSubject, serialId, publicKey, timeValidity, signerHashAlg, signerPublicKey, issuerCertIssuer, issuerCertSerialId, 
                getExtensions(nameIssuer, alterName, alterTag), usageFlags);
        
    }
        
}
