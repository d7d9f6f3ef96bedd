package hr.fer.certgen.certificate.broker.in2;

import hr.fer.certgen.certificate.broker.out2.SignerService;
import hr.fer.certgen.certificate.builder.in2.CertificateBuilder;

import java.security.cert.CertificateException;

/**
 * Posrednik (engl: broker) za izradu certifikata ovisi o svojstvima izdanog
 * certifikata i njime se pojednostavljuje i učahurava usluga izrade certifikata
 */
public interface CertificateBroker {
    
    /**
     * Each call builds a new builder and reads the serial number and issuer data from the signer
     * at that moment.
     */
    CertificateBuilder create(SignerService signer) throws CertificateException;
    
}
