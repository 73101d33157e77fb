/*
 * A static initializer shared by all tests builds a self-signed RSA test CA and a leaf it issues,
 * with a fixed serial, validity, CRL endpoint and issuer and OCSP URLs. The tests then check
 * provider setup, generation under a provider other than Bouncy Castle, DER and PEM reading, chain
 * linking, field inspection, signature checks and writing. issued() lets the CRL test get
 * certificates from the same CA.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.appliedobjects.security.common.X500Attribute;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.xbsl.api.exceptions.IllegalArgumentBslException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import java8.util.stream.StreamSupport;

import org.junit.Test;
import org.threeten.bp.Instant;

public class CertificateTest {

    /**
     * Package-visible so CertificateRevocationListTest uses the same provider instance.
     */
    static final CryptoProvider BC = CryptoManager.getInstance().getBouncyCastle();

    /**
     * The CA generator is kept because issued() needs its private key to sign further
     * certificates.
     */
    private static DigitalCertificateGenerator caGenerator;
    private static DigitalCertificate ca;
    private static DigitalCertificate leaf;

    static {
        // A null hash algorithm leaves the choice to the generator; under SunRsaSign it gave
        // SHA256withRSA.
        caGenerator = new DigitalCertificateGenerator(BC, "RSA", null);
        caGenerator.setSubject("CN=Test CA,O=Test,C=RU");
        // No signing key has been set, so the CA is self-signed; ca.checkSignature(ca, null)
        // depends on this.
        ca = caGenerator.createCertificate();

        // "SHA384" with an RSA key gives SHA384withRSA, which the generated test asserts.
        DigitalCertificateGenerator generator = new DigitalCertificateGenerator(BC, "RSA", "SHA384");
        generator.setSubjectAttribute("CN", "Old name");
        generator.setSubjectAttribute("O", "Test");
        // "cn" replaces the earlier "CN" value in place: the subject becomes "CN=Leaf,O=Test", not
        // "Old name" and not a duplicate CN.
        generator.setSubjectAttribute("cn", "Leaf");
        // The leading zero byte keeps 0x80 positive, and getSerialNumber must return both bytes.
        generator.setSerialNumber(ByteString.wrap(new byte[] {0, (byte) 0x80}));
        generator.setValidFrom(Instant.parse("2020-01-01T00:00:00Z"));
        generator.setValidTo(Instant.parse("2040-01-01T00:00:00Z"));
        generator.addCertificateRevocationListEndpoint("http://ca.test/ca.crl");
        generator.setIssuerCertificateUrl("http://ca.test/ca.cer");
        generator.setOcspUrl("http://ca.test/ocsp");
        // From here the generator's issuer is the CA's subject, as the next assertions check.
        generator.setCertificateSignaturePrivateKey(caGenerator.getPrivateKey(), ca);
        assertEquals("CN=Leaf,O=Test", generator.getSubject());
        assertEquals("CN=Test CA,O=Test,C=RU", generator.getIssuer());
        leaf = generator.createCertificate();
    }

    /**
     * A generator of a certificate that the test CA issues.
     */
    static DigitalCertificateGenerator issued(String subject) {
        // Uses RSA with the default hash and the CA as signer; the caller sets only the subject.
        DigitalCertificateGenerator generator = new DigitalCertificateGenerator(BC, "RSA", null);
        generator.setSubject(subject);
        generator.setCertificateSignaturePrivateKey(caGenerator.getPrivateKey(), ca);
        return generator;
    }

    @Test
    public void providers() {
        // Bouncy Castle gets its own CryptoProvider subclass, one shared instance whose JCA
        // provider is named "BC".
        assertTrue(BC instanceof BouncyCastleCryptoProvider);
        assertSame(BC, CryptoManager.getInstance().getBouncyCastle());
        assertEquals("BC", BC.getProvider().getName());

        // Any other JCA provider is wrapped in the base class, and that class rejects PKCS#7
        // verification with a message naming the provider.
        CryptoProvider sun = CryptoProvider.getInstance(Security.getProvider("SunRsaSign"));
        assertEquals(CryptoProvider.class, sun.getClass());
        CryptoException e = assertThrows(CryptoException.class, () -> new SignatureVerifier(sun, ByteString.wrap(new byte[1])));
        assertEquals(IMessageList.Messages.pkcs7_verification_not_supported_for_crypto_provider("SunRsaSign"), e.getMessage());
    }

    @Test
    public void generateWithAnotherAlgorithmProvider() {
        CryptoProvider sun = CryptoProvider.getInstance(Security.getProvider("SunRsaSign"));
        DigitalCertificateGenerator generator = new DigitalCertificateGenerator(sun, "RSA", null);
        // Without a subject, creation fails, and the message is compared only by prefix.
        CryptoException e = assertThrows(CryptoException.class, generator::createCertificate);
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.certificate_creation_error_occurred("")));
        generator.setSubject("CN=Sun");
        DigitalCertificate certificate = generator.createCertificate();
        assertEquals("SHA256withRSA", certificate.getCertificate().getSigAlgName());
        // When no serial number is set, the generator's own value is the one written into the
        // certificate.
        assertEquals(generator.getSerialNumber(), certificate.getSerialNumber());
        // The certificate is self-signed, so it verifies with its own key; null selects no
        // explicit provider.
        assertTrue(certificate.checkSignature(certificate, null));

        // SunRsaSign cannot make ECDSA keys, so the constructor fails with key_create_error.
        e = assertThrows(CryptoException.class, () -> new DigitalCertificateGenerator(sun, "ECDSA", null));
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.key_create_error("")));
        generator.setCertificateSignatureHashAlgorithm("NONE");
        e = assertThrows(CryptoException.class, generator::createCertificate);
        // The algorithm name is the hash name, "with", then the key algorithm: "NONE" and RSA give
        // NONEwithRSA.
        assertEquals(IMessageList.Messages.signature_algorithm_not_found("NONEwithRSA"), e.getMessage());
    }

    @Test
    public void generated() throws Exception {
        X509Certificate x509 = leaf.getCertificate();
        assertEquals("SHA384withRSA", x509.getSigAlgName());
        assertEquals(ByteString.wrap(new byte[] {0, (byte) 0x80}), leaf.getSerialNumber());
        // The CRL distribution points extension must be present.
        assertNotNull(x509.getExtensionValue("2.5.29.31"));
        // ISO-8859-1 maps every byte to one char, so the ASCII URLs inside the DER bytes appear
        // verbatim and can be searched.
        String access = new String(x509.getExtensionValue("1.3.6.1.5.5.7.1.1"), StandardCharsets.ISO_8859_1);
        assertTrue(access.contains("http://ca.test/ca.cer") && access.contains("http://ca.test/ocsp"));
        // The leaf keeps the very CA object passed to setCertificateSignaturePrivateKey.
        assertSame(ca, leaf.getIssuerCertificate());
        assertTrue(leaf.checkSignature(ca, BC));
        assertEquals("CN=Test CA,O=Test,C=RU", ca.getIssuer());
        assertTrue(ca.checkSignature(ca, null));
    }

    @Test
    public void subjectAttributeErrors() {
        // Each rejected call below must leave the subject unchanged.
        DigitalCertificateGenerator generator = new DigitalCertificateGenerator(BC, "ECDSA", null);
        IllegalArgumentBslException e = assertThrows(IllegalArgumentBslException.class, () -> generator.setSubjectAttribute(" ", "x"));
        assertEquals(IMessageList.Messages.attribute_must_be_not_blank(), e.getMessage());
        e = assertThrows(IllegalArgumentBslException.class, () -> generator.setSubjectAttribute("CN", ""));
        assertEquals(IMessageList.Messages.attribute_value_must_be_not_blank(), e.getMessage());
        // The message takes the value first, then the attribute name.
        e = assertThrows(IllegalArgumentBslException.class, () -> generator.setSubjectAttribute("XYZ", "x"));
        assertEquals(IMessageList.Messages.x500_attribute_parse_error("x", "XYZ"), e.getMessage());
        e = assertThrows(IllegalArgumentBslException.class, () -> generator.setSubject("not a name"));
        // The localized message quotes the rejected input.
        assertTrue(e.getMessage().startsWith("Не удалось преобразовать значение \"not a name\""));
        assertEquals("", generator.getSubject());
    }

    @Test
    public void readDerAndPem() {
        // A single DER certificate has no issuer to link to.
        DigitalCertificate der = DigitalCertificate.fromStream(new ByteArrayInputStream(leaf.serialize().toByteArray()));
        assertEquals(leaf.getCertificate(), der.getCertificate());
        assertNull(der.getIssuerCertificate());

        // The CA comes first in the stream, yet fromStream returns the leaf with the CA linked as
        // its issuer.
        String pem = pem(ca) + pem(leaf);
        DigitalCertificate chain = DigitalCertificate.fromStream(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        assertEquals(leaf.getCertificate(), chain.getCertificate());
        assertEquals(ca.getCertificate(), chain.getIssuerCertificate().getCertificate());

        DigitalCertificate other = issued("CN=Other").createCertificate();
        // true turns on signature checks, so a certificate is linked only where the CA's key
        // verifies it.
        Set<DigitalCertificate> chains = DigitalCertificate.createChains(StreamSupport.stream(Arrays.<Certificate>asList(
                leaf.getCertificate(), ca.getCertificate(), other.getCertificate())), true);
        assertEquals(2, chains.size());

        // This CA has the same subject name as the test CA but its own key.
        DigitalCertificateGenerator otherCa = new DigitalCertificateGenerator(BC, "RSA", null);
        otherCa.setSubject("CN=Test CA,O=Test,C=RU");
        chains = DigitalCertificate.createChains(StreamSupport.stream(Arrays.<Certificate>asList(
                leaf.getCertificate(), otherCa.createCertificate().getCertificate())), true);
        // The name matches but the key does not, so the leaf is not linked to it and the two stay
        // separate.
        assertEquals(2, chains.size());

        CryptoException e = assertThrows(CryptoException.class,
                () -> DigitalCertificate.fromStream(new ByteArrayInputStream("junk".getBytes(StandardCharsets.US_ASCII))));
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.x509_certificate_read_error("")));
    }

    private static String pem(DigitalCertificate certificate) {
        // The MIME encoder breaks Base64 into 76-character lines, as the PEM format uses.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.serialize().toByteArray())
                + "\n-----END CERTIFICATE-----\n";
    }

    @Test
    public void inspect() {
        assertEquals("CN=Leaf,O=Test", leaf.getSubject());
        assertEquals("Leaf", leaf.getSubjectAttributes().get(X500Attribute.COMMON_NAME));
        // A subject attribute the certificate lacks reads as an empty string, not null.
        assertEquals("", leaf.getSubjectAttributes().get(X500Attribute.LOCALITY));
        assertEquals("RU", leaf.getIssuerAttributes().get(X500Attribute.COUNTRY));
        // Version 3 is the X.509 version that carries extensions.
        assertEquals(3, leaf.getVersion());
        assertEquals(Instant.parse("2020-01-01T00:00:00Z"), leaf.getValidFrom());
        assertEquals(Instant.parse("2040-01-01T00:00:00Z"), leaf.getValidTo());
        // A null instant is accepted, and this leaf passes with it.
        assertTrue(leaf.checkValidity(null));
        assertFalse(leaf.checkValidity(Instant.parse("2019-01-01T00:00:00Z")));
        assertEquals("RSA", leaf.getPublicKey().getAlgorithm());
        assertEquals(IMessageList.Messages.certificate_info("RSA", "CN=Leaf,O=Test", "CN=Test CA,O=Test,C=RU",
                Instant.parse("2040-01-01T00:00:00Z")), leaf.toString());
        // The chain runs from the leaf up to the self-signed CA.
        assertEquals(Arrays.asList(leaf, ca), leaf.getCertificateChain());
    }

    @Test
    public void checkSignatureAndChains() {
        DigitalCertificate other = issued("CN=Other").createCertificate();
        // Other's key did not sign the leaf, so this is false rather than an exception.
        assertFalse(leaf.checkSignature(other, null));

        // breakChain gives a copy without an issuer; on a certificate that already has none, it
        // returns the same object.
        DigitalCertificate unlinked = leaf.breakChain();
        assertNull(unlinked.getIssuerCertificate());
        assertSame(unlinked, unlinked.breakChain());
        // makeChain verifies the leaf's signature against the given issuer before linking, here
        // with no explicit provider.
        assertSame(ca, unlinked.makeChain(ca, null).getIssuerCertificate());

        // A wrong issuer throws IllegalArgumentBslException instead of returning an unlinked
        // result.
        IllegalArgumentBslException e = assertThrows(IllegalArgumentBslException.class, () -> unlinked.makeChain(other, null));
        assertEquals(IMessageList.Messages.certificate_signature_not_match_issuer_certificate_public_key(), e.getMessage());
        // A self-signed certificate cannot be given an issuer, even itself.
        e = assertThrows(IllegalArgumentBslException.class, () -> ca.makeChain(ca, null));
        assertEquals(IMessageList.Messages.chain_for_self_signed_certificate_error(), e.getMessage());
    }

    @Test
    public void write() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        leaf.writeTo(stream);
        // writeTo must emit exactly the serialize bytes, and they must decode back to the same
        // certificate.
        assertArrayEquals(stream.toByteArray(), leaf.serialize().toByteArray());
        assertEquals(leaf.getCertificate(), DigitalCertificate.fromStream(new ByteArrayInputStream(stream.toByteArray())).getCertificate());
    }

}
