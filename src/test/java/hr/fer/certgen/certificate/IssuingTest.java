/*
 * Tests issuing certificates with SimpleCertificateCreator. makeRoot builds one root certificate
 * once, from a TopCABroker signed through a TopSigner. That root is wrapped in a creator built
 * from its DER bytes and the root private key, and most tests use this creator as their issuer.
 * Tests open CAs from brokers, PKCS#12 files and DER chains, refuse negative path lengths and
 * non-CA chains, and issue intermediate, server, code-signing and hand-built end-user
 * certificates. Two helpers are shared: issue demands exactly one callback result, and
 * assertIssuedBy ties a certificate's issuer name, signature and authority key identifier back to
 * its issuer.
 */
package hr.fer.certgen.certificate;

import static org.junit.jupiter.api.Assertions.*;

import hr.fer.certgen.certificate.broker.in2.CertificateBroker;
import hr.fer.certgen.certificate.broker.in2.impl.CABroker;
import hr.fer.certgen.certificate.broker.in2.impl.CodeSignerBroker;
import hr.fer.certgen.certificate.broker.in2.impl.ServerBroker;
import hr.fer.certgen.certificate.broker.in2.impl.TopCABroker;
import hr.fer.certgen.certificate.broker.out2.impl.TopSigner;
import hr.fer.certgen.certificate.builder.in2.impl.EndUserBuilder;
import hr.fer.certgen.certificate.creator.CertificateCreatorService;
import hr.fer.certgen.certificate.creator.in2.impl.SimpleCertificateCreator;
import hr.fer.certgen.certificate.tools.CertificateTools;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.SubjectAlternativeNameExtension;

/** Making, opening and issuing with a CA, and the chains they give. */
class IssuingTest {

    /**
     * One day in milliseconds, 86,400,000, used as the validity of every certificate made here.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    static final char[] KEY_PASSWORD = "key password".toCharArray();
    static final char[] FILE_PASSWORD = "file password".toCharArray();
    /**
     * Holds nine key-usage flags in the index order returned by X509Certificate.getKeyUsage. Index
     * 5 is keyCertSign, the only bit these CA certificates are expected to carry.
     */
    static final boolean[] KEY_CERT_SIGN_ONLY = {false, false, false, false, false, true, false, false, false};
    /**
     * Index 0 is digitalSignature, the only bit that server and code-signing certificates are
     * expected to have.
     */
    static final boolean[] DIGITAL_SIGNATURE_ONLY = {true, false, false, false, false, false, false, false, false};
    /**
     * This is the exact exception message expected when the first certificate of a chain is not a
     * CA.
     */
    static final String NOT_A_CA = "Certifikat na kraju lanca nije Certifikacijsko Tijelo";

    /**
     * These key pairs are generated once: rootKeys signs, caKeys belongs to the intermediate, and
     * userKeys to end entities.
     */
    static KeyPair rootKeys, caKeys, userKeys;
    static X509Certificate rootCert;
    static SimpleCertificateCreator root;

    @BeforeAll
    static void makeRoot() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rootKeys = generator.generateKeyPair();
        caKeys = generator.generateKeyPair();
        userKeys = generator.generateKeyPair();
        // The signer is given null as the key, yet the result verifies against rootKeys, so the
        // signing key comes from the broker itself.
        rootCert = (X509Certificate) rootBroker(1).create(new TopSigner()).build(null);
        // A DER chain is given leaf first. Here it has one element, the root itself.
        root = new SimpleCertificateCreator(new byte[][] {rootCert.getEncoded()}, rootKeys.getPrivate());
    }

    static AttributeTypeAndValue[] name(String commonName) {
        return new AttributeTypeAndValue[] {
            new AttributeTypeAndValue(BCStyle.CN, new DERUTF8String(commonName)),
            new AttributeTypeAndValue(BCStyle.O, new DERUTF8String("FER"))
        };
    }

    /**
     * The pathLength argument is what getBasicConstraints later reports; a value of -1 is refused.
     */
    static TopCABroker rootBroker(int pathLength) {
        return new TopCABroker(name("Root"), rootKeys.getPublic(), DAY, "SHA256", rootKeys.getPrivate(), pathLength);
    }

    /**
     * create reports through a callback instead of returning a value. Collecting the reports and
     * asserting a size of 1 checks that the callback fired exactly once before create returned.
     */
    static Optional<Certificate> issue(CertificateCreatorService creator, CertificateBroker broker) {
        List<Optional<Certificate>> results = new ArrayList<>();
        creator.create(broker, results::add);
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * The DER is reparsed with Bouncy Castle to get typed extensions such as key identifiers and
     * policies.
     */
    static Extensions extensions(Certificate cert) throws Exception {
        return new X509CertificateHolder(cert.getEncoded()).getExtensions();
    }

    /**
     * Issuer name, signature and authority key identifier (the issuer's key, and its certificate's
     * issuer and serial) all point at the issuer.
     */
    static X509Certificate assertIssuedBy(X509Certificate issuer, PublicKey issuerKey, Certificate issued) throws Exception {
        X509Certificate cert = (X509Certificate) issued;
        assertEquals(issuer.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // verify throws if the signature does not match issuerKey, which fails the test.
        cert.verify(issuerKey);
        Extensions extensions = extensions(cert);
        AuthorityKeyIdentifier authority = AuthorityKeyIdentifier.fromExtensions(extensions);
        // The authority key identifier must equal the issuer's subject key identifier, which links
        // the two certificates by key.
        assertArrayEquals(SubjectKeyIdentifier.fromExtensions(extensions(issuer)).getKeyIdentifier(),
                authority.getKeyIdentifier());
        assertEquals(issuer.getSerialNumber(), authority.getAuthorityCertSerialNumber());
        // The authority certificate issuer must be the issuer's own issuer, given as exactly one
        // name. For a root, that is its own subject.
        assertEquals(List.of(X500Name.getInstance(issuer.getIssuerX500Principal().getEncoded())),
                Arrays.stream(authority.getAuthorityCertIssuer().getNames()).map(n -> n.getName()).toList());
        // The issued certificate must also carry its own subject key identifier, so that it can
        // serve as an issuer in turn.
        assertNotNull(SubjectKeyIdentifier.fromExtensions(extensions));
        return cert;
    }

    @Test
    void rootCaIsSelfSignedAndSavedToPkcs12(@TempDir Path dir) throws Exception {
        String file = dir.resolve("root").toString();
        SimpleCertificateCreator creator = new SimpleCertificateCreator(rootBroker(2), rootKeys.getPrivate(),
                KEY_PASSWORD, FILE_PASSWORD, file, Optional.of("my root"));

        // A CA created from a TopCABroker has a chain of just its own certificate.
        assertEquals(1, creator.getChain().length);
        X509Certificate cert = (X509Certificate) creator.getChain()[0];
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(rootKeys.getPublic());
        assertEquals(2, cert.getBasicConstraints());
        assertArrayEquals(KEY_CERT_SIGN_ONLY, cert.getKeyUsage());
        assertNotNull(SubjectKeyIdentifier.fromExtensions(extensions(cert)));
        // 2.5.29.32.0 is the standard anyPolicy identifier, which must be the root's first policy.
        assertEquals("2.5.29.32.0", CertificatePolicies.fromExtensions(extensions(cert))
                .getPolicyInformation()[0].getPolicyIdentifier().getId());

        KeyStore store = KeyStore.getInstance("PKCS12");
        // The file is read back with the file password. The entry is then checked under the chosen
        // alias, with the key recovered by the key password.
        try (FileInputStream in = new FileInputStream(file + ".p12")) {
            store.load(in, FILE_PASSWORD);
        }
        assertEquals(cert, store.getCertificate("my root"));
        assertEquals(rootKeys.getPrivate(), store.getKey("my root", KEY_PASSWORD));
    }

    @Test
    void negativePathLengthIsRefused(@TempDir Path dir) {
        assertThrows(CertificateException.class, () -> new SimpleCertificateCreator(rootBroker(-1),
                rootKeys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, dir.resolve("root").toString(), Optional.empty()));
        // The refusal happens before anything is written, so no .p12 is left behind.
        assertFalse(Files.exists(dir.resolve("root.p12")));
        // When an issuing CA refuses a negative path length, it passes an empty Optional to the
        // callback rather than throwing.
        assertEquals(Optional.empty(), issue(root, new CABroker(name("CA"), caKeys.getPublic(), DAY, -1, "SHA256")));
    }

    @Test
    void topSignerGivesRootCaSignedWithItsOwnKeyAndFreshSerial() throws Exception {
        X509Certificate again = (X509Certificate) rootBroker(1).create(new TopSigner()).build(null);

        assertEquals(again.getSubjectX500Principal(), again.getIssuerX500Principal());
        again.verify(rootKeys.getPublic());
        assertEquals(1, again.getBasicConstraints());
        // Two builds with identical settings still receive different serial numbers.
        assertNotEquals(rootCert.getSerialNumber(), again.getSerialNumber());
    }

    @Test
    void opensCaFromPkcs12WithItsTwoPasswords(@TempDir Path dir) throws Exception {
        String file = dir.resolve("root").toString();
        // This file is written with no alias and opened below with alias "cert". saved.p12 uses
        // alias "ca" and is opened with no alias, so both uses of the alias option are covered.
        new SimpleCertificateCreator(rootBroker(1), rootKeys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, file, Optional.empty());
        String saved = dir.resolve("saved.p12").toString();
        CertificateTools.savePKCS12(new Certificate[] {rootCert}, rootKeys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, saved, "ca");

        for (SimpleCertificateCreator opened : List.of(
                new SimpleCertificateCreator(file + ".p12", KEY_PASSWORD, FILE_PASSWORD, Optional.of("cert")),
                new SimpleCertificateCreator(saved, KEY_PASSWORD, FILE_PASSWORD, Optional.empty()))) {
            X509Certificate cert = (X509Certificate) opened.getChain()[0];
            // signerSerialNo is the serial number of the CA's own certificate, which is what
            // issued certificates name as their authority serial.
            assertEquals(cert.getSerialNumber(), opened.signerSerialNo());
            assertIssuedBy(cert, rootKeys.getPublic(), issue(opened, new CodeSignerBroker(name("Signer"),
                    userKeys.getPublic(), DAY, "SHA256")).orElseThrow());
        }
        // Passing the file password as the key password fails key recovery, which shows the two
        // passwords are checked separately.
        assertThrows(UnrecoverableKeyException.class,
                () -> new SimpleCertificateCreator(saved, FILE_PASSWORD, FILE_PASSWORD, Optional.empty()));
    }

    @Test
    void opensCaFromDerChain() throws Exception {
        // A creator opened from DER exposes the decoded chain, together with the serial and public
        // key of its first certificate.
        assertArrayEquals(new Certificate[] {rootCert}, root.getChain());
        assertEquals(rootCert.getSerialNumber(), root.signerSerialNo());
        assertEquals(rootKeys.getPublic(), root.signerPublicKey());
    }

    @Test
    void certificateThatIsNotCaIsRefused(@TempDir Path dir) throws Exception {
        Certificate user = issue(root, new CodeSignerBroker(name("User"), userKeys.getPublic(), DAY, "SHA256")).orElseThrow();
        // The first certificate here is an end entity, so the chain is refused even though a valid
        // root follows it.
        Exception fromDer = assertThrows(Exception.class, () -> new SimpleCertificateCreator(
                new byte[][] {user.getEncoded(), rootCert.getEncoded()}, userKeys.getPrivate()));
        assertEquals(NOT_A_CA, fromDer.getMessage());

        String file = dir.resolve("user.p12").toString();
        CertificateTools.savePKCS12(new Certificate[] {user, rootCert}, userKeys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, file, "user");
        Exception fromPkcs12 = assertThrows(Exception.class,
                () -> new SimpleCertificateCreator(file, KEY_PASSWORD, FILE_PASSWORD, Optional.empty()));
        // Opening from PKCS#12 gives the same refusal and the same message as opening from DER.
        assertEquals(NOT_A_CA, fromPkcs12.getMessage());
    }

    @Test
    void issuesIntermediateCa() throws Exception {
        X509Certificate ca = assertIssuedBy(rootCert, rootKeys.getPublic(),
                issue(root, new CABroker(name("CA"), caKeys.getPublic(), DAY, 0, "SHA256")).orElseThrow());

        assertEquals(caKeys.getPublic(), ca.getPublicKey());
        // The broker's path length of 0 appears as basic constraints 0 in the issued certificate.
        assertEquals(0, ca.getBasicConstraints());
        assertArrayEquals(KEY_CERT_SIGN_ONLY, ca.getKeyUsage());
    }

    @Test
    void issuesServerCertificateByDnsIpAndUri() throws Exception {
        List<ServerBroker> brokers = List.of(
                ServerBroker.createServerBrokerByDNS(name("Server"), userKeys.getPublic(), DAY, "SHA256", "www.fer.hr"),
                ServerBroker.createServerBrokerByIP(name("Server"), userKeys.getPublic(), DAY, "SHA256", "127.0.0.1"),
                ServerBroker.createServerBrokerByURI(name("Server"), userKeys.getPublic(), DAY, "SHA256", "https://www.fer.hr/"));
        // Each subject alternative name is a [type, value] pair. Types 2, 7 and 6 are the standard
        // general-name tags for dNSName, iPAddress and uniformResourceIdentifier.
        List<List<?>> expected = List.of(List.of(2, "www.fer.hr"), List.of(7, "127.0.0.1"), List.of(6, "https://www.fer.hr/"));

        for (int i = 0; i < brokers.size(); i++) {
            X509Certificate server = assertIssuedBy(rootCert, rootKeys.getPublic(), issue(root, brokers.get(i)).orElseThrow());
            assertEquals(List.of(expected.get(i)), List.copyOf(server.getSubjectAlternativeNames()));
            // These are the serverAuth and clientAuth purposes, in that order.
            assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"), server.getExtendedKeyUsage());
            assertArrayEquals(DIGITAL_SIGNATURE_ONLY, server.getKeyUsage());
        }
    }

    @Test
    void issuesCodeSigningCertificate() throws Exception {
        X509Certificate signer = assertIssuedBy(rootCert, rootKeys.getPublic(),
                issue(root, new CodeSignerBroker(name("Signer"), userKeys.getPublic(), DAY, "SHA256")).orElseThrow());

        // This is the codeSigning purpose, and no other purpose is present.
        assertEquals(List.of("1.3.6.1.5.5.7.3.3"), signer.getExtendedKeyUsage());
        assertArrayEquals(DIGITAL_SIGNATURE_ONLY, signer.getKeyUsage());
        // -1 means the certificate is not a CA.
        assertEquals(-1, signer.getBasicConstraints());
    }

    /**
     * Builds an end-user certificate directly, bypassing a broker. The issuer name, key, issuer's
     * issuer and serial all come from the root, so assertIssuedBy can check the result against
     * rootCert.
     */
    EndUserBuilder endUser(List<java.security.cert.Extension> extra, boolean[] usageFlags) throws CertificateException {
        return new EndUserBuilder(root.signerName(), name("User"), BigInteger.TEN, userKeys.getPublic(), DAY, "SHA256",
                rootKeys.getPublic(), root.signerIssuerName(), rootCert.getSerialNumber(), extra, usageFlags);
    }

    @Test
    void endUserCertificateHasItsOwnKeyUsageAndExtensions() throws Exception {
        // Indexes 1 and 2 are nonRepudiation and keyEncipherment, a set no broker above produces.
        boolean[] flags = {false, true, true, false, false, false, false, false, false};
        SubjectAlternativeNameExtension alternativeName = new SubjectAlternativeNameExtension(
                new GeneralNames().add(new GeneralName(new DNSName("user.fer.hr"))));

        X509Certificate user = assertIssuedBy(rootCert, rootKeys.getPublic(),
                endUser(new ArrayList<>(List.of(alternativeName)), flags).build(rootKeys.getPrivate()));

        assertArrayEquals(flags, user.getKeyUsage());
        assertEquals(List.of(List.of(2, "user.fer.hr")), List.copyOf(user.getSubjectAlternativeNames()));
    }

    @Test
    void endUserRefusesMissingFlagsAndKeyCertSign() {
        // An array of eight flags instead of nine is refused, and so is setting keyCertSign (index
        // 5) on an end user.
        assertThrows(CertificateException.class, () -> endUser(new ArrayList<>(), new boolean[8]));
        boolean[] keyCertSign = new boolean[9];
        keyCertSign[5] = true;
        assertThrows(CertificateException.class, () -> endUser(new ArrayList<>(), keyCertSign));
    }

    @Test
    void chainOfIssuedCertificateValidatesUpToRoot() throws Exception {
        Certificate ca = issue(root, new CABroker(name("CA"), caKeys.getPublic(), DAY, 0, "SHA256")).orElseThrow();
        // The intermediate CA is opened from its DER chain, leaf first, with its own private key.
        SimpleCertificateCreator intermediate = new SimpleCertificateCreator(
                new byte[][] {ca.getEncoded(), rootCert.getEncoded()}, caKeys.getPrivate());
        Certificate server = issue(intermediate, ServerBroker.createServerBrokerByDNS(name("Server"),
                userKeys.getPublic(), DAY, "SHA256", "www.fer.hr")).orElseThrow();

        // combine puts the new certificate in front of the issuer's chain, giving leaf,
        // intermediate and root in that order.
        Certificate[] chain = CertificateCreatorService.combine(intermediate.getChain(), server);

        assertArrayEquals(new Certificate[] {server, ca, rootCert}, chain);
        assertIssuedBy((X509Certificate) ca, caKeys.getPublic(), server);
        // The root is the trust anchor, so the validated path lists only the server and the
        // intermediate. Revocation checking is switched off so that validation needs no CRL or
        // OCSP source.
        PKIXParameters parameters = new PKIXParameters(Set.of(new TrustAnchor(rootCert, null)));
        parameters.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(List.of(chain[0], chain[1])), parameters);
    }
}
