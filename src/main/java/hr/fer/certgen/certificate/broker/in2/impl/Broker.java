/*
 * Holds the subject data every broker in this package passes to its builder: subject name, subject
 * public key, validity length and hash algorithm name. Values are stored as given, and getName
 * returns the stored array itself.
 */
package hr.fer.certgen.certificate.broker.in2.impl;

import hr.fer.certgen.certificate.broker.in2.CertificateBroker;

import java.security.PublicKey;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Apstraktni posrednik za izradu certifikata, služi samo da skupi zajednička 
 * polja potomcima
 */
public abstract class Broker implements CertificateBroker {
    
    protected final AttributeTypeAndValue[] name;
    protected final PublicKey publicKey;
    /**
     * Milliseconds, since Builder adds it to the current time when signing.
     */
    protected final long timeValidity;
    protected final String signerHashAlg;

    protected Broker(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg) {
        
        this.name = name;
        this.publicKey = publicKey;
        this.timeValidity = timeValidity;
        this.signerHashAlg = signerHashAlg;
        
    }
    
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public AttributeTypeAndValue[] getName() {
        return name;
    }
    
    public long getTimeValidity() {
        return timeValidity;
    }
    
}
