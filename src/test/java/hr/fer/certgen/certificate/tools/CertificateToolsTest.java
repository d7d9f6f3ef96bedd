/*
 * Tests CertificateTools on several tasks: wrapping a certificate's text to a column limit, and
 * returning ERROR for an unreadable certificate. It also covers showing that text in a Swing
 * dialog, writing DER and PKCS#12 files, and flattening and regrouping X.500 names.
 * makeCertificates runs once and builds two distinct root certificates from one broker and one key
 * pair. Having two certificates lets the PKCS#12 test tell a replaced entry from the original.
 */
package hr.fer.certgen.certificate.tools;

import static org.junit.jupiter.api.Assertions.*;

import hr.fer.certgen.certificate.broker.in2.impl.TopCABroker;
import hr.fer.certgen.certificate.broker.out2.impl.TopSigner;

import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Printing, showing, saving and names. */
class CertificateToolsTest {

    static final char[] KEY_PASSWORD = "key password".toCharArray();
    static final char[] FILE_PASSWORD = "file password".toCharArray();

    static KeyPair keys;
    static X509Certificate cert, other;

    @BeforeAll
    static void makeCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        AttributeTypeAndValue[] name = {
            new AttributeTypeAndValue(BCStyle.CN, new DERUTF8String("Root")),
            new AttributeTypeAndValue(BCStyle.O, new DERUTF8String("FER"))
        };
        // The certificate lasts one day, with path length 0 and the broker's own key as signer.
        TopCABroker broker = new TopCABroker(name, keys.getPublic(), 24L * 60 * 60 * 1000, "SHA256", keys.getPrivate(), 0);
        cert = (X509Certificate) broker.create(new TopSigner()).build(null);
        // A second build from the same broker gives a different certificate, used later to tell
        // replaced entries apart.
        other = (X509Certificate) broker.create(new TopSigner()).build(null);
    }

    @Test
    void toStringKeepsEveryLineWithinTheLimit() {
        String text = CertificateTools.toString(cert, 20);

        // The plain text must contain a line over 20 characters, so that the limit actually has to
        // split something.
        assertTrue(cert.toString().lines().anyMatch(line -> line.length() > 20));
        assertTrue(text.lines().allMatch(line -> line.length() <= 20), text);
        // Both texts are equal once newlines are removed, so toString only inserts line breaks and
        // changes nothing else.
        assertEquals(cert.toString().replace("\n", ""), text.replace("\n", ""));
    }

    @Test
    void toStringOfUnreadableCertificateIsError() {
        // This certificate's encoding is three bytes that cannot be parsed, so toString must
        // return ERROR rather than throw.
        Certificate unreadable = new Certificate("X.509") {
            public byte[] getEncoded() { return new byte[] {1, 2, 3}; }
            public void verify(PublicKey key) {}
            public void verify(PublicKey key, String sigProvider) {}
            public String toString() { return "unreadable"; }
            public PublicKey getPublicKey() { return null; }
        };

        assertEquals("ERROR", CertificateTools.toString(unreadable, 40));
    }

    @Test
    void showOpensDialogWithTheCertificateText() throws Exception {
        byte[] der = cert.getEncoded();
        // show runs asynchronously so that the test thread can find and close the dialog. The
        // future completing after dispose shows that show returned.
        CompletableFuture<Void> shown = CompletableFuture.runAsync(() -> CertificateTools.show(der, 60));
        JDialog dialog = null;
        // Polls up to 100 times, 100 ms apart, so about ten seconds, for a dialog that is showing.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = (JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        }
        assertNotNull(dialog, "no dialog opened");

        // The option pane is the dialog's first content component. Its message must equal the text
        // wrapped at the same width of 60.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals(CertificateTools.toString(cert, 60), pane.getMessage());
        // The dialog is disposed on the Swing event thread, and invokeAndWait blocks until that is
        // done.
        SwingUtilities.invokeAndWait(dialog::dispose);
        shown.get(10, TimeUnit.SECONDS);
    }

    @Test
    void showOfUnreadableBytesLogsAndOpensNoDialog() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() {}
            public void close() {}
        };
        // Records are captured on the logger named after CertificateTools. The handler is removed
        // in finally so that later tests are not affected.
        Logger logger = Logger.getLogger(CertificateTools.class.getName());
        logger.addHandler(handler);
        try {
            // The timeout is preemptive, so a dialog opened for these bytes would fail the test
            // instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> CertificateTools.show(new byte[] {1, 2, 3}, 60));
        } finally {
            logger.removeHandler(handler);
        }

        assertEquals(Level.SEVERE, records.get(0).getLevel());
        // No window is left showing after unreadable bytes.
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
    }

    @Test
    void saveDerWritesTheBytes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("cert.der");

        CertificateTools.saveDER(file.toString(), cert.getEncoded());

        assertArrayEquals(cert.getEncoded(), Files.readAllBytes(file));
    }

    static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            store.load(in, FILE_PASSWORD);
        }
        return store;
    }

    @Test
    void savePkcs12KeepsOtherEntriesAndReplacesTheSameName(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("store.p12");

        // Three saves go to one file: alias a, then b, then a again with other. The last save
        // replaces a's certificate, while b keeps its certificate and key.
        CertificateTools.savePKCS12(new Certificate[] {cert}, keys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, file.toString(), "a");
        CertificateTools.savePKCS12(new Certificate[] {cert}, keys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, file.toString(), "b");
        CertificateTools.savePKCS12(new Certificate[] {other}, keys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, file.toString(), "a");

        KeyStore store = load(file);
        assertEquals(Set.of("a", "b"), Set.copyOf(Collections.list(store.aliases())));
        assertEquals(other, store.getCertificate("a"));
        assertEquals(cert, store.getCertificate("b"));
        assertEquals(keys.getPrivate(), store.getKey("b", KEY_PASSWORD));
    }

    @Test
    void savePkcs12WithWrongIntegrityPasswordLeavesTheFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("store.p12");
        CertificateTools.savePKCS12(new Certificate[] {cert}, keys.getPrivate(), KEY_PASSWORD, FILE_PASSWORD, file.toString(), "a");
        byte[] before = Files.readAllBytes(file);

        // A wrong file password cannot open the existing keystore, so saving fails with
        // IOException and the file's bytes stay the same.
        assertThrows(IOException.class, () -> CertificateTools.savePKCS12(new Certificate[] {other}, keys.getPrivate(),
                KEY_PASSWORD, "wrong".toCharArray(), file.toString(), "b"));

        assertArrayEquals(before, Files.readAllBytes(file));
    }

    @Test
    void convertFlattensNamesAndToRdnJoinsThemAsCertificatesNameTheirSubject() {
        // CN=Ana,O=FER+OU=ZEMRIS has two RDNs, the second holding two values. convert flattens
        // them into three values in order.
        AttributeTypeAndValue[] values = CertificateTools.convert(new X500Name("CN=Ana,O=FER+OU=ZEMRIS"));

        assertEquals(List.of(BCStyle.CN, BCStyle.O, BCStyle.OU), Arrays.stream(values).map(AttributeTypeAndValue::getType).toList());
        // toRDN places all the values in a single multi-valued RDN.
        RDN[] joined = CertificateTools.toRDN(values);
        assertEquals(1, joined.length);
        assertArrayEquals(values, joined[0].getTypesAndValues());
        // The test certificate's subject was built from a name array and likewise has one RDN,
        // matching how toRDN groups values.
        assertEquals(1, X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs().length);
    }
}
