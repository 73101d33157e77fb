/*
 * Signs the whole input stream as detached CMS SignedData: it reads all bytes into memory, signs
 * them with the algorithm name fixed in the constructor through createContentSigner, and adds the
 * certificate chain of the signer certificate. An optional signing instant becomes the signed
 * signingTime attribute. When a timestamp service is given, the signature value of the single
 * signer is hashed with SHA-256 and sent to the service by HTTP POST, and the returned token is
 * stored as an unsigned attribute before the result is encoded in DER.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Signer;
import com.e1c.g5rt.bytes.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.io.Streams;
import org.threeten.bp.Instant;

/**
 * Makes detached CMS SignedData carrying the signer certificate's chain, with an RFC 3161
 * timestamp of the signature value when a timestamp service is given.
 */
final class BouncyCastlePkcs7Signer implements IPkcs7Signer {

    /**
     * Supplies the random nonce of each timestamp request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CryptoProvider provider;
    private final DigitalCertificate certificate;
    private final G5PrivateKey privateKey;
    private final String algorithm;

    BouncyCastlePkcs7Signer(CryptoProvider provider, DigitalCertificate certificate, G5PrivateKey privateKey, @Nullable String hashAlgorithm) {
        this.provider = provider;
        this.certificate = certificate;
        this.privateKey = privateKey;
        // A null hash uses the provider's default for the key algorithm; hash "SHA256" with an RSA
        // key gives "SHA256withRSA".
        algorithm = (hashAlgorithm == null ? provider.getDefaultSignatureHashAlgorithm(privateKey.getAlgorithm()) : hashAlgorithm)
                + "with" + privateKey.getAlgorithm();
    }

    static JcaCertStore getCertificateChain(DigitalCertificate certificate) throws CertificateEncodingException {
        // Puts every certificate of getCertificateChain() into one store; replaceCertificate in
        // BouncyCastleCryptoProvider uses the same store.
        return new JcaCertStore(StreamSupport.stream(certificate.getCertificateChain())
                .map(DigitalCertificate::getCertificate)
                .collect(Collectors.toList()));
    }

    @Override
    public ByteString sign(InputStream data, @Nullable Instant signatureInstant, @Nullable TimestampServiceInfo timestampService) {
        CMSSignedData signedData;
        try {
            // Bouncy Castle's default generator adds the standard signed attributes, signing time
            // included; with an instant, signingTime is supplied up front and the defaults fill in
            // only what is missing.
            DefaultSignedAttributeTableGenerator attributes = signatureInstant == null
                    ? new DefaultSignedAttributeTableGenerator()
                    : new DefaultSignedAttributeTableGenerator(new AttributeTable(new Attribute(CMSAttributes.signingTime,
                            new DERSet(new Time(new Date(signatureInstant.toEpochMilli()))))));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The content digest comes from the default JCA providers, while the signature value
            // comes from this signer's provider via createContentSigner.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(attributes)
                    .build(BouncyCastleCryptoProvider.createContentSigner(provider, algorithm, privateKey.getKey()),
                            certificate.getCertificate()));
            generator.addCertificates(getCertificateChain(certificate));
            // Streams.readAll keeps the whole input in memory; false leaves the content out of the
            // SignedData, so a verifier needs the data again, as Example reopens the file.
            signedData = generator.generate(new CMSProcessableByteArray(Streams.readAll(data)), false);
        } catch (CMSException | OperatorCreationException | CertificateEncodingException | IOException e) {
            throw new CryptoException(IMessageList.Messages.sign_error_occurred(e.getMessage()), e);
        }
        if (timestampService != null) {
            // Exactly one signer information was added above, so the first one is the signature
            // just made.
            SignerInformation signer = signedData.getSignerInfos().iterator().next();
            // The token is requested over the signature value, so it dates the signature itself
            // rather than the content.
            TimeStampToken token = requestTimestamp(timestampService.getUrl(), signer.getSignature());
            // Only unsigned attributes change, so the signed attributes and the signature value,
            // and with them the signature's validity, stay the same.
            signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token.toCMSSignedData().toASN1Structure()))));
            // CMSSignedData is not changed in place; replaceSigners returns a new object carrying
            // the timestamped signer.
            signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
        }
        try {
            return ByteString.wrap(signedData.getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new CryptoException(IMessageList.Messages.sign_error_occurred(e.getMessage()), e);
        }
    }

    private TimeStampToken requestTimestamp(String url, byte[] signature) {
        // Runs before every request so that the connection opened below uses the provider's HTTP
        // system properties.
        provider.setHttpRequestSystemProperties();
        try {
            TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
            // Asks the service to include its signing certificate in the token; validate checks
            // the response against this request.
            requestGenerator.setCertReq(true);
            // The random nonce lets validate match the response to this very request.
            TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256,
                    MessageDigest.getInstance("SHA-256").digest(signature), BigInteger.valueOf(RANDOM.nextLong()));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(request.getEncoded());
            }
            TimeStampResponse response;
            try (InputStream stream = connection.getInputStream()) {
                response = new TimeStampResponse(stream);
            }
            // Throws TSPException when the response does not match the request, for example a
            // different message imprint or nonce.
            response.validate(request);
            // A response reporting rejection can pass validate yet carry no token; its status text
            // then becomes the error message.
            if (response.getTimeStampToken() == null) {
                throw new TSPException(response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (IOException | TSPException | GeneralSecurityException e) {
            // Connection errors, HTTP error statuses raised by getInputStream, malformed URLs and
            // response errors all become one timestamp service error.
            throw new CryptoException(IMessageList.Messages.timestamp_service_request_error(e.getMessage()), e);
        }
    }

}
