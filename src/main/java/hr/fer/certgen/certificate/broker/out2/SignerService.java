package hr.fer.certgen.certificate.broker.out2;

import java.math.BigInteger;
import java.security.PublicKey;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Usluga dohvačanja certifikata na kojem se temelji novi certifikat
 */
public interface SignerService {
    
    /**
     * Serial number for the new certificate, not the signer's.
     */
    BigInteger getSerialNo();
    AttributeTypeAndValue[] signerName();
    /**
     * Serial of the signer's own certificate, used in the authority key identifier.
     */
    BigInteger signerSerialNo();
    /**
     * Issuer name of the signer's own certificate, which names that certificate in the authority
     * key identifier together with signerSerialNo. A self-signed signer is its own issuer.
     */
    default AttributeTypeAndValue[] signerIssuerName() {
        return signerName();
    }
    PublicKey signerPublicKey();
    
}
