package hr.fer.certgen.certificate.broker.out2.impl;

import hr.fer.certgen.certificate.broker.out2.SignerService;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * Zasebna verzija dohvaćanja certifikata ulaznog certifikata za 
 * gradnju vršnih certifikacijskih telišta, koja se pretpostavlja hijerarhijski
 * ekvivalentna, po rangu u hijerarhiji, zaposlenicima certifikacijskog tijela
 */
public class TopSigner implements SignerService {

    @Override
    public AttributeTypeAndValue[] signerName() {
        // Empty issuer name.
        return new AttributeTypeAndValue[]{};
    }
    
    @Override
    public BigInteger getSerialNo() {
        // A new non-negative 160-bit value on every call, from 0 to 2^160 - 1.
        return new BigInteger(160, new SecureRandom());
    }

    @Override
    public BigInteger signerSerialNo() {
        return BigInteger.ONE;
    }

    @Override
    public PublicKey signerPublicKey() {
        // Returns null; TopCABroker never reads it.
        return null;
    }
    
}
