/*
 * Builds a CRL with the Bouncy Castle provider's generator, round-trips it through its DER
 * encoding, and checks every field read back. It also checks the signature against the right key
 * and a wrong one, an unknown signature algorithm, and the rejection of bytes that are not a CRL.
 * Issuer keys come from CertificateTest's test CA.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.appliedobjects.security.common.CertificateRevocationReason;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.ICertificateRevocationListGenerator;
import com.e1c.g5rt.bytes.ByteString;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.threeten.bp.Instant;

public class CertificateRevocationListTest {

    @Test
    public void generateAndRead() {
        // The issuer is signed by CertificateTest's CA, so its getIssuerCertificate is that CA.
        // That gives the wrong key used at the second signature check.
        DigitalCertificateGenerator issuer = CertificateTest.issued("CN=CRL issuer,O=Test");
        DigitalCertificate issuerCertificate = issuer.createCertificate();
        Instant validFrom = Instant.parse("2026-01-01T00:00:00Z");
        ICertificateRevocationListGenerator generator = CertificateTest.BC.certificateRevocationListGenerator("CN=CRL issuer,O=Test", validFrom);
        generator.setNextUpdate(Instant.parse("2026-02-01T00:00:00Z"));
        // The leading zero byte keeps 0x80 a positive DER INTEGER. The same two bytes must be read
        // back.
        generator.addRevokedCertificate(ByteString.wrap(new byte[] {0, (byte) 0x80}), Instant.parse("2025-12-01T00:00:00Z"),
                CertificateRevocationReason.KEY_COMPROMISE);
        // A null reason is read back as UNSPECIFIED.
        generator.addRevokedCertificate(ByteString.wrap(new byte[] {5}), Instant.parse("2025-12-02T00:00:00Z"), null);
        CertificateRevocationList generated = generator.createCertificateRevocationList(issuer.getPrivateKey(), "SHA256withRSA");

        // Decoding the serialized bytes checks that the DER encoding carries everything, not just
        // the generated object.
        CertificateRevocationList crl = CertificateRevocationList.fromStream(new ByteArrayInputStream(generated.serialize().toByteArray()));
        assertEquals("CN=CRL issuer,O=Test", crl.getIssuer());
        assertEquals(validFrom, crl.getValidFrom());
        assertEquals(Instant.parse("2026-02-01T00:00:00Z"), crl.getNextUpdate());
        List<RevokedCertificate> revoked = crl.getRevokedCertificates();
        assertEquals(2, revoked.size());
        // The list does not keep the order of its entries.
        int compromised = revoked.get(0).getRevocationReason() == CertificateRevocationReason.KEY_COMPROMISE ? 0 : 1;
        assertEquals(ByteString.wrap(new byte[] {0, (byte) 0x80}), revoked.get(compromised).getSerialNumber());
        assertEquals(Instant.parse("2025-12-01T00:00:00Z"), revoked.get(compromised).getRevocationDate());
        assertEquals(ByteString.wrap(new byte[] {5}), revoked.get(1 - compromised).getSerialNumber());
        assertEquals(CertificateRevocationReason.UNSPECIFIED, revoked.get(1 - compromised).getRevocationReason());

        // The issuer's own key verifies the list.
        assertTrue(crl.checkSignature(issuerCertificate));
        // The CA's key did not sign the list, so the result is false rather than an exception.
        assertFalse(crl.checkSignature(issuerCertificate.getIssuerCertificate()));

        // An unknown algorithm name fails at creation with signature_algorithm_not_found, echoing
        // the given name.
        CryptoException e = assertThrows(CryptoException.class, () -> generator.createCertificateRevocationList(issuer.getPrivateKey(), "SHA256withNOPE"));
        assertEquals(IMessageList.Messages.signature_algorithm_not_found("SHA256withNOPE"), e.getMessage());
    }

    @Test
    public void notAList() {
        CryptoException e = assertThrows(CryptoException.class,
                () -> CertificateRevocationList.fromStream(new ByteArrayInputStream(new byte[] {1, 2, 3})));
        // Only a prefix is compared, because the library's own message is appended to the text.
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.crl_read_error("")));
    }

}
