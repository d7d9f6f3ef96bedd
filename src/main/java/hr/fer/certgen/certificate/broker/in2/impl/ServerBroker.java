/*
 * Builds server brokers that carry, beyond the shared subject data, one alternative name and its
 * GeneralName choice tag, and passes both to a ServerBuilder. The constructor is private, so the
 * three static factories are the only way in. Each factory fixes the tag to match the kind of
 * string it takes, so callers choose the kind by method rather than by number.
 */
package hr.fer.certgen.certificate.broker.in2.impl;

import hr.fer.certgen.certificate.broker.out2.SignerService;
import hr.fer.certgen.certificate.builder.in2.CertificateBuilder;
import hr.fer.certgen.certificate.builder.in2.impl.ServerBuilder;

import java.security.PublicKey;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Posrednik za izdavanje certifikata online poslužiteljima
 */
public class ServerBroker extends Broker {

    /**
     * The string must be an IP address, as ServerBuilder reads it under the iPAddress tag.
     */
    public static ServerBroker createServerBrokerByIP(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            String ip) {
        
        return new ServerBroker(name, publicKey, timeValidity, signerHashAlg, ip, ServerBuilder.alterNameTagIP);
        
    }

    /**
     * Same as the IP factory, with the string read as a URI.
     */
    public static ServerBroker createServerBrokerByURI(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            String uri) {
        
        return new ServerBroker(name, publicKey, timeValidity, signerHashAlg, uri, ServerBuilder.alterNameTagURI);
        
    }

    /**
     * Same as the IP factory, with the string read as a DNS host name, e.g. a server's domain.
     */
    public static ServerBroker createServerBrokerByDNS(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            String dns) {
        
        return new ServerBroker(name, publicKey, timeValidity, signerHashAlg, dns, ServerBuilder.alterNameTagDNS);
        
    }
        
    /**
     * Alternative name text, interpreted according to nameTypeTag.
     */
    private final String alterName;
    private final int nameTypeTag;

    private ServerBroker(
            AttributeTypeAndValue[] name,
            PublicKey publicKey,
            long timeValidity,
            String signerHashAlg,
            
            String alterName,
            int nameTypeTag) {
        
        super(name, publicKey, timeValidity, signerHashAlg);
        
        this.alterName = alterName;
        this.nameTypeTag = nameTypeTag;
        
    }

    /**
     * Serial and issuer data come from the signer as in the other brokers; the alternative name
     * and its tag are passed last.
     */
    @Override
    public CertificateBuilder create(SignerService signer) throws CertificateException {
        
        return new ServerBuilder(
                signer.signerName(),
                name,
                signer.getSerialNo(),
                publicKey,
                timeValidity,
                signerHashAlg,
                
                signer.signerPublicKey(),
                signer.signerIssuerName(),
                signer.signerSerialNo(),
                
                alterName,
                nameTypeTag);
        
    }
    
}
