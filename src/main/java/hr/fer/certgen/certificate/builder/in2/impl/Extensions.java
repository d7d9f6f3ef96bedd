/*
 * Builds java.security.cert.Extension objects with the JDK's internal sun.security.x509 classes,
 * for the builders in this package to pass to Builder. Each method wraps the IOException those
 * classes throw into CertificateException, so callers deal with one checked exception. A name that
 * comes from BouncyCastle is DER-encoded and re-read as a JDK DerValue to cross between the two
 * libraries.
 */
package hr.fer.certgen.certificate.builder.in2.impl;

import hr.fer.certgen.certificate.tools.CertificateTools;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificatePoliciesExtension;
import sun.security.x509.CertificatePolicyId;
import sun.security.x509.ExtendedKeyUsageExtension;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.PolicyInformation;
import sun.security.x509.SerialNumber;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.SubjectKeyIdentifierExtension;

/**
 * Ekstenzije certifikata, u obliku koji omogućava lako dodavanje
 */
public class Extensions {
        
    /**
     * Always a critical extension marking the subject as a CA, with the given path length limit.
     */
    static Extension basicConstraints(int maxDepthPathValidation)
            throws CertificateException {
        
        // Only non-negative limits reach the extension; e.g. 0 lets the CA sign end-entity
        // certificates but no further CAs.
        if (maxDepthPathValidation < 0) {
            
            throw new CertificateException("max depth path validation is negative");
            
        }
        try {
            return new BasicConstraintsExtension(
                    Boolean.TRUE,
                    true,
                    maxDepthPathValidation);
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }        
        
    }
    
    static Extension extendedKeyUsage(String[] ids) throws CertificateException {

        try {
            
            // ExtendedKeyUsageExtension takes a Vector, hence the legacy collection type.
            Vector<ObjectIdentifier> list = new Vector<>();
            
            for (String s : ids) {
                
                // Parses a dotted OID string; a malformed string throws IOException, reported as
                // CertificateException.
                list.add(ObjectIdentifier.of(s));
                
            }
            
            // Marked critical, so verifiers that do not recognize a listed purpose must reject the
            // certificate.
            return new ExtendedKeyUsageExtension(Boolean.TRUE, list);
            
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }
        
    }

    static Extension keyUsage(
            boolean digitalSignature,
            boolean contentCommitment,
            boolean keyEncipherment,
            boolean dataEncipherment,
            boolean keyAgreement,
            
            boolean keyCertSign,
            boolean cRLSign,
            boolean encipherOnly,
            boolean decipherOnly)
            throws CertificateException{
        
        try {
            
            // Array position equals the KeyUsage bit number, from digitalSignature at 0 to
            // decipherOnly at 8, so the parameter order must not change.
            boolean[] array = new boolean[]{
                digitalSignature,
                contentCommitment,
                keyEncipherment,
                dataEncipherment,
                keyAgreement,

                keyCertSign,
                cRLSign,
                encipherOnly,
                decipherOnly
            };
                    
            return new KeyUsageExtension(array);
            
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }
        
    }
    
    static Extension authorityKeyIdentifier(
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerName,
            BigInteger issuerCertSerialId)
            throws CertificateException {
        
        try {
            
            // Derived from the key with the same constructor as in subjectKeyIdentifier, so an
            // issuer's subject key identifier matches the authority key identifier of certificates
            // it signs.
            KeyIdentifier ki = new KeyIdentifier(signerPublicKey);
            
            // Serial of the issuer's own certificate, not of the certificate being built.
            SerialNumber sn = new SerialNumber(issuerCertSerialId);
            
            GeneralNames gn = new GeneralNames();
            
            // The whole name becomes one directory name, joined into one RDN as Builder names
            // issuers and subjects; an empty array gives none.
            if (issuerName.length > 0) {
                
                RDN[] rdns = CertificateTools.toRDN(issuerName);
                // The BouncyCastle GeneralName is encoded to DER and parsed by the JDK GeneralName
                // so it can go into the JDK GeneralNames.
                gn.add(new GeneralName(
                        new DerValue(
                                new org.bouncycastle.asn1.x509.
                                        GeneralName(new X500Name(rdns)).getEncoded()
                        )
                ));
                
            }
            
            // Key identifier, issuer names and serial together let a verifier select the issuer
            // certificate either by key or by issuer and serial.
            return new AuthorityKeyIdentifierExtension(ki, gn, sn);
            
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }
        
    }

    static Extension subjectKeyIdentifier(PublicKey subjectPublicKey) throws CertificateException {
        
        try {
            
            KeyIdentifier ki = new KeyIdentifier(subjectPublicKey);
            
            return new SubjectKeyIdentifierExtension(ki.getIdentifier());
            
        } catch (IOException ex) {
            
            throw new CertificateException(ex);
            
        }
        
    }

    /**
     * Each name is converted from BouncyCastle to the JDK form in order. Criticality is left to
     * the caller; ServerBuilder decides it from the issuer name.
     */
    static Extension subjectAlternativeName(
            org.bouncycastle.asn1.x509.GeneralName[] names,
            boolean critical) throws CertificateException {
    
        try {
            
            GeneralNames gn = new GeneralNames();
            
            for (org.bouncycastle.asn1.x509.GeneralName n : names) {
                
                gn.add(new GeneralName(new DerValue(n.getEncoded())));
                
            }
                        
            return new SubjectAlternativeNameExtension(critical, gn);
            
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }
        
    }

    /**
     * Each OID becomes one policy with an empty qualifier set; a malformed OID fails the whole
     * call.
     */
    static Extension certificatePolicies(String[] oids) throws CertificateException {
        
        try {
            
            List<PolicyInformation> policies = new ArrayList<>();
            for (String s : oids) {
                
                ObjectIdentifier oi = ObjectIdentifier.of(s);
                CertificatePolicyId id = new CertificatePolicyId(oi);
                PolicyInformation info = new PolicyInformation(id, new HashSet<>());
                
                policies.add(info);
                
            }
            
            return new CertificatePoliciesExtension(policies);
            
        } catch (IOException ex) {
            
            throw new CertificateException(ex);
            
        }
        
    }
    
}
