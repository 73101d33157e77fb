package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Signer;
import com.e1c.g5rt.bytes.ByteString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the part of the runtime's scripts: generates a CA and a certificate that it issues, keeps
 * the key with its chain in a PKCS#12 store, then signs the file named by the first argument and
 * verifies that signature. A second argument is the URL of a timestamp service.
 */
public final class Example {

    public static void main(String[] args) throws IOException {
        CryptoProvider provider = CryptoManager.getInstance().getBouncyCastle();

        DigitalCertificateGenerator caGenerator = new DigitalCertificateGenerator(provider, "RSA", null);
        caGenerator.setSubject("CN=Example CA,O=Example");
        DigitalCertificate ca = caGenerator.createCertificate();

        DigitalCertificateGenerator generator = new DigitalCertificateGenerator(provider, "RSA", "SHA256");
        generator.setSubjectAttribute("CN", "Example signer");
        generator.setSubjectAttribute("O", "Example");
        generator.setCertificateSignaturePrivateKey(caGenerator.getPrivateKey(), ca);
        DigitalCertificate certificate = generator.createCertificate();

        Pkcs12KeyStore store = new Pkcs12KeyStore();
        store.setPrivateKey("signer", generator.getPrivateKey(), "secret", certificate);
        DigitalCertificate stored = store.findCertificate("signer");
        System.out.println("Certificate: " + stored);
        for (DigitalCertificate link : stored.getCertificateChain()) {
            System.out.println("  chain: " + link.getSubject());
        }
        if (args.length == 0) {
            return;
        }

        SignatureCalculator calculator = new SignatureCalculator(provider, stored, store.findPrivateKey("signer", "secret"), null);
        if (args.length > 1) {
            calculator.setTimestampService(new IPkcs7Signer.TimestampServiceInfo(args[1]));
        }
        ByteString signature;
        try (InputStream data = new FileInputStream(args[0])) {
            signature = calculator.sign(data);
        }
        SignatureVerifier verifier = new SignatureVerifier(provider, signature);
        try (InputStream data = new FileInputStream(args[0])) {
            System.out.println("Signature of " + args[0] + " verified: " + verifier.verify(data));
        }
        for (DigitalCertificate signer : verifier.getCertificates()) {
            System.out.println("Signer: " + signer.getSubject());
        }
        System.out.println("Signature instant: " + verifier.getSignatureInstant());
    }

}
