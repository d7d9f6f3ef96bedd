package hr.fer.certgen.certificate.builder.in2;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Posrednik (engl: builder) za izradu certifikata ovisi o svojstvima izdanog
 * certifikata i njime se pojednostavljuje i učahurava usluga izrade certifikata
 */
@FunctionalInterface
public interface CertificateBuilder {

    /**
     * signerKey signs the certificate, and its algorithm name is joined to the hash name.
     */
    Certificate build(PrivateKey signerKey) throws CertificateException;
    
}
