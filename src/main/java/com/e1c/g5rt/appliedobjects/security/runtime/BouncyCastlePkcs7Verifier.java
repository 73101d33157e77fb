/*
 * Parses a CMS SignedData from the signature bytes once, at construction, and then answers three
 * questions from that parsed value: does a data stream match every signer, which certificates does
 * it carry (grouped into chains), and when was it signed. verify builds a second SignedData that
 * pairs the data, read fully into memory, with the stored encoding, so one verifier can check
 * several streams. Parse and library failures become CryptoException with an IMessageList message.
 * A digest mismatch is reported as false instead.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IPkcs7Verifier;
import com.e1c.g5rt.bytes.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.io.Streams;
import org.threeten.bp.Instant;

/**
 * Checks a detached CMS SignedData with the signers' certificates that it carries.
 */
final class BouncyCastlePkcs7Verifier implements IPkcs7Verifier {

    /**
     * Holds the signature without its content. verify re-encodes it beside the data;
     * getCertificates and getSignatureInstant read it directly.
     */
    private final CMSSignedData signedData;

    BouncyCastlePkcs7Verifier(ByteString signature) {
        // Parsing here makes a malformed signature fail when the verifier is created, with
        // pkcs7_store_read_error, rather than on first use.
        signedData = read(signature);
    }

    static CMSSignedData read(ByteString signature) {
        try {
            // Only CMSException is wrapped, for example for bytes that do not form a SignedData;
            // the library's message is carried into the CryptoException text.
            return new CMSSignedData(signature.toByteArray());
        } catch (CMSException e) {
            throw new CryptoException(IMessageList.Messages.pkcs7_store_read_error(e.getMessage()), e);
        }
    }

    /**
     * False when a signer's signature does not match the data.
     */
    @Override
    public boolean verify(InputStream data) {
        try {
            // A detached signature needs its content to compute the message digest. The whole
            // stream is buffered in memory, and getEncoded may throw the IOException caught below.
            CMSSignedData content = new CMSSignedData(new CMSProcessableByteArray(Streams.readAll(data)), signedData.getEncoded());
            for (SignerInformation signer : content.getSignerInfos()) {
                // Selects the carried certificates whose issuer and serial number, or subject key
                // identifier, match this signer's ID.
                Collection<X509CertificateHolder> certificates = content.getCertificates().getMatches(signer.getSID());
                if (certificates.isEmpty()) {
                    // A signer without its certificate cannot be checked with any key, so this
                    // throws rather than returning false.
                    throw new CryptoException(IMessageList.Messages.signature_not_contain_certificate(), null);
                }
                // Only the first matching certificate is used. Any signer that fails ends the loop
                // with false, so true needs every signer to pass.
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates.iterator().next()))) {
                    return false;
                }
            }
            return true;
        } catch (CMSSignerDigestMismatchException e) {
            // The library throws this when the content digest differs from the signed
            // messageDigest attribute, that is, when the data was altered; it gives the same false
            // as a bad signature.
            return false;
        } catch (CMSException | OperatorCreationException | CertificateException | IOException e) {
            throw new CryptoException(IMessageList.Messages.signature_verify_error(e.getMessage()), e);
        }
    }

    @Override
    public List<DigitalCertificate> getCertificates() {
        try {
            List<Certificate> certificates = new ArrayList<>();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            // A null selector matches every certificate in the SignedData, not only the signers'.
            for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
                certificates.add(converter.getCertificate(holder));
            }
            // false means chains are linked without checking issuer signatures. The resulting set
            // is copied into a list in its iteration order.
            return new ArrayList<>(DigitalCertificate.createChains(StreamSupport.stream(certificates), false));
        } catch (CertificateException e) {
            throw new CryptoException(IMessageList.Messages.pkcs7_store_read_error(e.getMessage()), e);
        }
    }

    /**
     * The time of the signer's timestamp token, else its signing time, else null.
     */
    @Nullable
    @Override
    public Instant getSignatureInstant() {
        // Only the first signer's attributes are read; times of other signers are never
        // considered.
        SignerInformation signer = signedData.getSignerInfos().iterator().next();
        Attribute timestamp = get(signer.getUnsignedAttributes(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (timestamp != null) {
            try {
                // Only the first value of the attribute is decoded, as a ContentInfo that holds
                // the RFC 3161 token.
                TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(timestamp.getAttrValues().getObjectAt(0)));
                // Converting through epoch milliseconds drops any precision finer than a
                // millisecond in genTime.
                return Instant.ofEpochMilli(token.getTimeStampInfo().getGenTime().getTime());
            } catch (TSPException | IOException e) {
                throw new CryptoException(IMessageList.Messages.pkcs7_store_read_error(e.getMessage()), e);
            }
        }
        Attribute signingTime = get(signer.getSignedAttributes(), CMSAttributes.signingTime);
        // Time.getInstance accepts either UTCTime or GeneralizedTime encoding of signingTime.
        return signingTime == null ? null
                : Instant.ofEpochMilli(Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate().getTime());
    }

    /**
     * A signer may have no signed or no unsigned attributes, and its table is then null.
     * AttributeTable.get returns the first attribute of the type, or null.
     */
    private static Attribute get(@Nullable AttributeTable table, ASN1ObjectIdentifier type) {
        return table == null ? null : table.get(type);
    }

}
