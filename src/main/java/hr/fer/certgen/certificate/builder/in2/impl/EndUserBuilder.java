/*
 * Builds end-entity certificates: it checks a nine-entry key usage array, forbids certificate
 * signing, and adds key usage, subject key identifier and authority key identifier extensions.
 * Subclasses pass their own extra extensions and flags. The common three come first in the final
 * list, followed by the extras, and the result goes to Builder.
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
 * Klasa koja određuje ekstenzije certifikata krajnjih korisnika,
 * pretpostavljajući pritom standardni ustroj certifikata
 */
public class EndUserBuilder extends Builder {
    
    private static List<Extension> getExtensions(
            PublicKey subjectKey,
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerName,
            BigInteger issuerCertSerialId,
            
            boolean[] usageFlags)
            throws CertificateException {
                
        // Checked before any extension is made. Fewer than nine flags, or keyCertSign set at index
        // 5, throws, so a CA-capable key usage cannot come from this class; entries past index 8
        // are ignored.
        if (usageFlags.length < 9) {
            
            throw new CertificateException("Not all usageFlags are present");
            
        } else
        if (usageFlags[5]) {
            
            throw new CertificateException("UsageFlag keyCertSign can be true only for CA");
            
        }
        
        List<Extension> list = new ArrayList<>();
        
        list.add(Extensions.keyUsage(
                usageFlags[0],  // digitalSignature
                usageFlags[1],  // nonRepudiation
                usageFlags[2],  // keyEncipherment
                usageFlags[3],  // dataEncipherment
                usageFlags[4],  // keyAgreement
                false,  // keyCertSign
                usageFlags[6],  // crlSign
                usageFlags[7],  // encipherOnly
                usageFlags[8]   // decipherOnly
        ));
        
        list.add(Extensions.subjectKeyIdentifier(subjectKey));
        list.add(Extensions.authorityKeyIdentifier(
                signerPublicKey,
                issuerName,
                issuerCertSerialId));
        
        return list;
        
    }
    
    protected static <T> List<T> combine(List<T> first, List<T> second) {
        
        // Appends all of first to the end of second and returns second itself, so second is
        // modified. E.g. first [EKU] and second [keyUsage, SKI, AKI] give [keyUsage, SKI, AKI,
        // EKU].
        second.addAll(first);
        return second;
        
    }

    /**
     * Kopija boolean polja s promijenjenom vrijednošću na danom indeksu
     */
    protected static boolean[] replace(boolean[] polje, int index, boolean value) {
        
        // The copy leaves the caller's array, such as a shared static flag array, unchanged. E.g.
        // replace(flags, 2, true) returns a copy with keyEncipherment set; an index outside the
        // array throws ArrayIndexOutOfBoundsException.
        boolean[] novi = new boolean[polje.length];
        System.arraycopy(polje, 0, novi, 0, novi.length);
        
        novi[index] = value;
        return novi;
        
    }

    public EndUserBuilder(
            AttributeTypeAndValue[] nameIssuer,
            AttributeTypeAndValue[] nameSubject,
            BigInteger serialId,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            PublicKey signerPublicKey,
            AttributeTypeAndValue[] issuerCertIssuer,
            BigInteger issuerCertSerialId,
            List<Extension> extraExtensions,
            boolean[] usageFlags)
            throws CertificateException {
        
        // getExtensions runs first and produces the list that combine extends, so a validation
        // failure stops construction before Builder sees anything.
        super(nameIssuer, nameSubject, serialId, publicKey, timeValidity, signerHashAlg, 
                combine(extraExtensions, 
                        getExtensions(publicKey, signerPublicKey, issuerCertIssuer, issuerCertSerialId, usageFlags)));
                                
    }
    
}
