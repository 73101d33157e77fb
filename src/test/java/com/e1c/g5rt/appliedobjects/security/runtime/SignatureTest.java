/*
 * Checks that a signature made by SignatureCalculator over a stream is accepted by
 * SignatureVerifier for the same bytes and rejected for other bytes, and that the verifier reports
 * the signing time and the certificates carried in the signature. One signer certificate and a
 * fixed signing instant are built once in the static initializer, and calculator() gives each test
 * a new calculator bound to them. Other tests cover a timestamp from a local service, bytes that
 * are not a signature, and swapping the certificate stored in a signature through
 * CertificateTest.BC.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Signer;
import com.e1c.g5rt.bytes.ByteString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.threeten.bp.Instant;

import tsa.TimestampServer;

public class SignatureTest {

    private static final DigitalCertificateGenerator SIGNER = CertificateTest.issued("CN=Signer");
    private static final Instant INSTANT = Instant.parse("2021-02-03T04:05:06Z");
    private static final DigitalCertificate CERTIFICATE;

    static {
        // Validity starts at 04:04:06, a minute before the fixed signing instant, and is set
        // before the certificate is created from the generator.
        SIGNER.setValidFrom(INSTANT.minusSeconds(60));
        CERTIFICATE = SIGNER.createCertificate();
    }

    private static InputStream data(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static SignatureCalculator calculator() {
        SignatureCalculator calculator = new SignatureCalculator(CertificateTest.BC, CERTIFICATE, SIGNER.getPrivateKey(), null);
        // A fixed instant lets the tests compare getSignatureInstant with INSTANT exactly.
        calculator.setSignatureInstant(INSTANT);
        return calculator;
    }

    @Test
    public void signAndVerify() {
        SignatureVerifier verifier = new SignatureVerifier(CertificateTest.BC, calculator().sign(data("data")));
        assertTrue(verifier.verify(data("data")));
        assertFalse(verifier.verify(data("changed data")));
        assertEquals(INSTANT, verifier.getSignatureInstant());
        assertEquals(1, verifier.getCertificates().size());
        // The certificate read back from the signature has a chain of the same length as the
        // signer's own.
        assertEquals(CERTIFICATE.getCertificateChain().size(), verifier.getCertificates().get(0).getCertificateChain().size());
    }

    @Test
    public void timestamp() throws Exception {
        SignatureCalculator calculator = calculator();
        // The token time may be cut to whole seconds, so the lower bound is taken a second before
        // now.
        Instant before = Instant.now().minusSeconds(1);
        ByteString signature;
        // Port 0 takes a free port; the server stops when the try block ends, which the failing
        // sign below needs.
        try (TimestampServer server = new TimestampServer(0)) {
            calculator.setTimestampService(new IPkcs7Signer.TimestampServiceInfo(server.getUrl()));
            signature = calculator.sign(data("data"));
        }
        SignatureVerifier verifier = new SignatureVerifier(CertificateTest.BC, signature);
        assertTrue(verifier.verify(data("data")));
        // Once a timestamp is present, the reported instant comes from it rather than from the
        // 2021 instant set on the calculator.
        assertFalse(verifier.getSignatureInstant().isBefore(before));

        // The calculator still points at the stopped server, so signing fails; the expected text
        // is built with an empty detail and compared as a prefix because the failure detail
        // varies.
        CryptoException e = assertThrows(CryptoException.class, () -> calculator.sign(data("data")));
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.timestamp_service_request_error("")));
    }

    @Test
    public void notASignature() {
        CryptoException e = assertThrows(CryptoException.class,
                () -> new SignatureVerifier(CertificateTest.BC, ByteString.wrap(new byte[] {1, 2, 3})));
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.pkcs7_store_read_error("")));
    }

    @Test
    public void replaceCertificate() {
        ByteString signature = calculator().sign(data("data"));
        DigitalCertificate other = CertificateTest.issued("CN=Other").createCertificate().breakChain();
        ByteString replaced = CertificateTest.BC.replaceCertificate(signature, other);

        SignatureVerifier verifier = new SignatureVerifier(CertificateTest.BC, replaced);
        assertEquals(1, verifier.getCertificates().size());
        assertEquals(other.getCertificate(), verifier.getCertificates().get(0).getCertificate());
        // Replacing the certificate keeps the signing instant.
        assertEquals(INSTANT, verifier.getSignatureInstant());
        // With only an unrelated certificate inside, verification throws instead of returning
        // false.
        CryptoException e = assertThrows(CryptoException.class, () -> verifier.verify(data("data")));
        assertEquals(IMessageList.Messages.signature_not_contain_certificate(), e.getMessage());

        // Putting the signer's certificate back makes the same signature verify again.
        assertTrue(new SignatureVerifier(CertificateTest.BC, CertificateTest.BC.replaceCertificate(replaced, CERTIFICATE)).verify(data("data")));
    }

}
