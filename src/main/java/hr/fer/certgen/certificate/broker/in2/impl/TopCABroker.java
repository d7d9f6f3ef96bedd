/*
 * Prepares a TopCABuilder for a top-level CA certificate from the broker's own name, keys,
 * validity, hash name and path length limit. Unlike the other brokers it also holds the subject's
 * private key and hands it to the builder.
 */
package hr.fer.certgen.certificate.broker.in2.impl;

import hr.fer.certgen.certificate.broker.out2.SignerService;
import hr.fer.certgen.certificate.builder.in2.impl.Builder;
import hr.fer.certgen.certificate.builder.in2.impl.TopCABuilder;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Posrednik koji stvara certifikate vršnih certifikacijskih tijela
 */
public class TopCABroker extends Broker {

    private final PrivateKey privateKey;
    private final int maxDepthPathValidation;

    public TopCABroker(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            PrivateKey privateKey,
            int maxDepthPathValidation) {
        
        super(name, publicKey, timeValidity, signerHashAlg);
        this.privateKey = privateKey;
        this.maxDepthPathValidation = maxDepthPathValidation;
        
    }

    /**
     * getSerialNo is the only signer method used; issuer name and key are not taken from the
     * signer, so a TopSigner's empty name and null key never reach the builder.
     */
    @Override
    public Builder create(SignerService signer) throws CertificateException {
        
        return new TopCABuilder(
                name,
                signer.getSerialNo(),
                publicKey,
                privateKey,
                timeValidity,
                signerHashAlg,
                
                maxDepthPathValidation);
        
    }
    
}
