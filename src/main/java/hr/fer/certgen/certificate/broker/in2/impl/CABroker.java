package hr.fer.certgen.certificate.broker.in2.impl;

import hr.fer.certgen.certificate.broker.out2.SignerService;
import hr.fer.certgen.certificate.builder.in2.impl.Builder;
import hr.fer.certgen.certificate.builder.in2.impl.CABuilder;

import java.security.PublicKey;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Posrednik za izradu certifikata posrednog certifikacijskog tijela
 */
public class CABroker extends Broker {
        
    /**
     * Path length for basicConstraints; a negative value makes create throw.
     */
    private final int maxDepthPathValidation;

    public CABroker(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            int maxDepthPathValidation,
            String signerHashAlg) {
        
        super(name, publicKey, timeValidity, signerHashAlg);
        this.maxDepthPathValidation = maxDepthPathValidation;
        
    }

    @Override
    public Builder create(SignerService signer) throws CertificateException {
        
        // Issuer name, issuer public key, and the issuer and serial of the issuer's certificate
        // come from the signer, and signer.getSerialNo() gives the new certificate its own
        // serial. The builder takes the path length after the hash name, not before it as this
        // constructor does.
        return new CABuilder(
                signer.signerName(),
                name,
                signer.getSerialNo(),
                publicKey,
                timeValidity,
                signerHashAlg,
                maxDepthPathValidation,
                
                signer.signerPublicKey(),
                signer.signerIssuerName(),
                signer.signerSerialNo());
        
    }
    
}
