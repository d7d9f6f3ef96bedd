/*
 * Turns a subject's name, key, validity and hash name into a CodeSignerBuilder for a code-signing
 * certificate, taking the issuer side from a SignerService.
 */
package hr.fer.certgen.certificate.broker.in2.impl;

import hr.fer.certgen.certificate.broker.out2.SignerService;
import hr.fer.certgen.certificate.builder.in2.CertificateBuilder;
import hr.fer.certgen.certificate.builder.in2.impl.CodeSignerBuilder;

import java.security.PublicKey;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Posrednik za izdavanje certifikata za potpisivanje koda
 */
public class CodeSignerBroker extends Broker {

    public CodeSignerBroker(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg) {
        super(name, publicKey, timeValidity, signerHashAlg);
    }

    @Override
    public CertificateBuilder create(SignerService signer) throws CertificateException {
        
        // Each call asks the signer for a fresh serial through getSerialNo. The signer's public
        // key, issuer name and serial go into the authority key identifier, and the signer's name
        // becomes the issuer name.
        return new CodeSignerBuilder(
                signer.signerName(),
                name,
                signer.getSerialNo(),
                publicKey,
                timeValidity,
                signerHashAlg,
                
                signer.signerPublicKey(),
                signer.signerIssuerName(),
                signer.signerSerialNo());
        
    }
    
    

}
