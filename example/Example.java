/*
 * Builds a small certificate hierarchy on disk from one command-line folder. The code first
 * generates an RSA root key and signs a root certificate described by a TopCABroker. A
 * SimpleCertificateCreator writes that root to root.p12, and a second SimpleCertificateCreator
 * reopens the file to act as the issuing CA. Each later broker describes one certificate, issue
 * hands it to the reopened creator, and the creator's callback passes the result to save. save
 * writes a .der file and prints the certificate. The keystore must be written before the reopening
 * constructor runs, so the first construction has to come first.
 */
import hr.fer.certgen.certificate.broker.in2.CertificateBroker;
import hr.fer.certgen.certificate.broker.in2.impl.CABroker;
import hr.fer.certgen.certificate.broker.in2.impl.CodeSignerBroker;
import hr.fer.certgen.certificate.broker.in2.impl.ServerBroker;
import hr.fer.certgen.certificate.broker.in2.impl.TopCABroker;
import hr.fer.certgen.certificate.creator.in2.impl.SimpleCertificateCreator;
import hr.fer.certgen.certificate.tools.CertificateTools;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Optional;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Example: in the folder given as its argument, makes a root CA with its .p12, opens the CA again
 * from that .p12, issues an intermediate CA, a server and a code-signing certificate from it, and
 * saves each certificate as DER and prints it.
 */
public class Example {

    /**
     * Milliseconds in a 365-day year, 31,536,000,000, so 10 * YEAR is about 3.15e11. The 365L
     * makes the product a long, because as an int it would overflow past about 24.8 days.
     */
    static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        // Creates the folder and any missing parents so the .p12 and .der files below can be
        // written into it.
        dir.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKeys = generator.generateKeyPair();
        // The key password protects the private key entry and the file password protects the
        // keystore as a whole. Reopening the keystore below must pass the same two values in the
        // same order.
        char[] keyPassword = "key-password".toCharArray();
        char[] filePassword = "file-password".toCharArray();
        String rootFile = new File(dir, "root").getPath();

        // The trailing 2 is the path length, so at most two CA levels may sit under this root. The
        // root's own private key is passed because the root signs itself.
        TopCABroker rootBroker = new TopCABroker(name("Example Root CA"), rootKeys.getPublic(), 10 * YEAR,
                "SHA256", rootKeys.getPrivate(), 2);
        // Constructed only for its side effect of signing the root and writing rootFile + ".p12"
        // under alias "root". The object itself is dropped.
        new SimpleCertificateCreator(rootBroker, rootKeys.getPrivate(), keyPassword, filePassword, rootFile,
                Optional.of("root"));

        // Reopens the CA from the keystore just written, so all issuing below uses the key and
        // certificate read back from disk.
        SimpleCertificateCreator root = new SimpleCertificateCreator(rootFile + ".p12", keyPassword,
                filePassword, Optional.of("root"));
        // Index 0 of the chain is the CA's own certificate, here the root.
        save(dir, "root", root.getChain()[0]);

        // One fresh key pair is shared by all three subjects, so every issued certificate below
        // carries this same public key.
        KeyPair keys = generator.generateKeyPair();
        // A path length of 0 lets this intermediate sign end-entity certificates but no further
        // CAs.
        issue(root, dir, "intermediate",
                new CABroker(name("Example Intermediate CA"), keys.getPublic(), 5 * YEAR, 0, "SHA256"));
        issue(root, dir, "server", ServerBroker.createServerBrokerByDNS(name("www.example.org"),
                keys.getPublic(), YEAR, "SHA256", "www.example.org"));
        issue(root, dir, "codesigner",
                new CodeSignerBroker(name("Example Code Signer"), keys.getPublic(), YEAR, "SHA256"));
    }

    /**
     * The subject name is CN with the given value followed by a fixed O. The order of the array is
     * the order of the attributes.
     */
    static AttributeTypeAndValue[] name(String commonName) {
        return new AttributeTypeAndValue[] {
            new AttributeTypeAndValue(BCStyle.CN, new DERUTF8String(commonName)),
            new AttributeTypeAndValue(BCStyle.O, new DERUTF8String("Example"))
        };
    }

    static void issue(SimpleCertificateCreator creator, File dir, String file, CertificateBroker broker) {
        // An empty Optional means the broker's request was refused. orElseThrow then raises
        // NoSuchElementException, which ends main.
        creator.create(broker, certificate -> save(dir, file, certificate.orElseThrow()));
    }

    static void save(File dir, String file, Certificate certificate) {
        try {
            CertificateTools.saveDER(new File(dir, file + ".der").getPath(), certificate.getEncoded());
        } catch (Exception e) {
            // Encoding and write failures are checked exceptions, so they are wrapped here because
            // save is called from inside the issuing callback.
            throw new IllegalStateException(e);
        }
        System.out.println("== " + file + ".der");
        // The certificate text is wrapped so no line exceeds 100 characters.
        System.out.println(CertificateTools.toString(certificate, 100));
    }
}
