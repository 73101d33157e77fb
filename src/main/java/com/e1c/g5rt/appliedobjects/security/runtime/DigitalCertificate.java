/*
 * Represents one X.509 certificate plus an optional link to the certificate that issued it;
 * following the links gives a chain ending at a certificate with no issuer. fromStream parses
 * every certificate in a stream. createChains then links each certificate to the one whose subject
 * matches its issuer name, optionally checking the signature. It returns only the certificates
 * that no other certificate in the input points to as issuer. makeChain and breakChain return new
 * instances instead of changing this one. The attribute getters read the wrapped certificate, and
 * subject and issuer names are also offered as maps keyed by X500Attribute.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.DigitalCertificateType;
import com.e1c.g5rt.appliedobjects.security.common.X500Attribute;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;
import com.e1c.g5rt.xbsl.api.exceptions.IllegalArgumentBslException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

public final class DigitalCertificate implements IG5TypeHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigitalCertificate.class);

    private final X509Certificate certificate;
    private final G5PublicKey publicKey;
    /**
     * Not final only so createChains can link the instances it has just created; every other way
     * of changing the link builds a new object.
     */
    private DigitalCertificate issuerCertificate;

    @Nullable
    public static DigitalCertificate fromStream(InputStream stream) {
        try {
            // generateCertificates reads every certificate in the stream, not just the first.
            // Chains are built here without signature checks.
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificates = fact.generateCertificates(stream);
            // With unrelated certificates in the stream, several chains result and the one
            // returned depends on HashSet iteration order.
            return createChain(StreamSupport.stream(certificates), false);
        } catch (CertificateException e) {
            throw new CryptoException(IMessageList.Messages.x509_certificate_read_error(e.getMessage()), e);
        }
    }

    @Nullable
    public static DigitalCertificate createChain(Stream<Certificate> certificates, boolean checkSignature) {
        for (DigitalCertificate certificate : createChains(certificates, checkSignature)) {
            return certificate;
        }
        // Reached only when the input held no certificates.
        return null;
    }

    @Nonnull
    public static Set<DigitalCertificate> createChains(Stream<Certificate> sourceCertificates, boolean checkSignature) {
        // DigitalCertificate does not override equals, so each input certificate, even a
        // duplicate, becomes its own element.
        Set<DigitalCertificate> result = sourceCertificates
                .map(X509Certificate.class::cast)
                .map(cert -> new DigitalCertificate(cert, null))
                .collect(Collectors.toSet());

        Map<X500Principal, DigitalCertificate> bySubject = new HashMap<>();
        // Keyed by subject. If two certificates share a subject, the later put wins, and the
        // overwritten one is never linked or used as an issuer.
        result.forEach(digitalCertificate -> bySubject.put(digitalCertificate.getCertificate().getSubjectX500Principal(), digitalCertificate));
        for (DigitalCertificate certificate : bySubject.values()) {
            DigitalCertificate issuerCertificate = bySubject.get(certificate.getCertificate().getIssuerX500Principal());
            // A self-signed certificate finds itself by its issuer name; the identity check stops
            // it from becoming its own issuer.
            if (issuerCertificate != null && issuerCertificate != certificate) {
                try {
                    // A null provider makes checkSignature use the default JCA provider selection.
                    if (!checkSignature || certificate.checkSignature(issuerCertificate, null)) {
                        certificate.issuerCertificate = issuerCertificate;
                        result.remove(issuerCertificate);
                    }
                } catch (Exception e) {
                    // Any failure, including the CryptoException from checkSignature, only leaves
                    // this certificate unlinked.
                    LOGGER.debug("Chain creation error", e);
                }
            }
        }
        return result;
    }

    public DigitalCertificate(X509Certificate certificate, @Nullable DigitalCertificate issuerCertificate) {
        this.certificate = certificate;
        this.issuerCertificate = issuerCertificate;
        // The public key wrapper is built once here and shared by getPublicKey and toString.
        this.publicKey = new G5PublicKey(certificate.getPublicKey());
    }

    @Override
    public IG5Type getG5Type() {
        return DigitalCertificateType.INSTANCE;
    }

    public boolean checkValidity(@Nullable Instant instant) {
        try {
            if (instant == null) {
                // A null instant checks against the current time.
                certificate.checkValidity();
            } else {
                certificate.checkValidity(new Date(instant.toEpochMilli()));
            }
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            // Expired or not-yet-valid is reported as false. Other failures of checkValidity are
            // not caught here.
            return false;
        }
    }

    public boolean checkSignature(DigitalCertificate issuerCertificate, @Nullable CryptoProvider provider) {
        try {
            if (provider == null) {
                certificate.verify(issuerCertificate.certificate.getPublicKey());
            } else {
                certificate.verify(issuerCertificate.certificate.getPublicKey(), provider.getProvider());
            }
            return true;
        } catch (SignatureException e) {
            // Only a signature mismatch yields false. A malformed certificate, unknown algorithm,
            // bad key or missing provider becomes CryptoException.
            return false;
        } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }

    public DigitalCertificate makeChain(DigitalCertificate issuerCertificate, @Nullable CryptoProvider provider) {
        // A certificate whose issuer name equals its subject name is treated as self-signed and
        // gets no separate issuer.
        if (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            throw new IllegalArgumentBslException(IMessageList.Messages.chain_for_self_signed_certificate_error());
        }

        if (!checkSignature(issuerCertificate, provider)) {
            throw new IllegalArgumentBslException(IMessageList.Messages.certificate_signature_not_match_issuer_certificate_public_key());
        }

        // Returns a linked copy; this instance keeps its previous issuer link.
        return new DigitalCertificate(certificate, issuerCertificate);
    }

    public DigitalCertificate breakChain() {
        // An unlinked certificate is returned as is rather than copied.
        return issuerCertificate == null ? this : new DigitalCertificate(certificate, null);
    }

    @Nonnull
    public ByteString serialize() {
        try {
            return ByteString.wrap(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new CryptoException(IMessageList.Messages.x509_certificate_encode_error(e.getMessage()), e);
        }
    }

    public void writeTo(OutputStream stream) {
        try {
            stream.write(certificate.getEncoded());
        } catch (IOException e) {
            throw new G5InputOutputException(e);
        } catch (CertificateEncodingException e) {
            throw new CryptoException(IMessageList.Messages.x509_certificate_encode_error(e.getMessage()), e);
        }
    }

    @Override
    public String toString() {
        return IMessageList.Messages.certificate_info(publicKey.getAlgorithm(), getSubject(), getIssuer(), getValidTo());
    }

    // region Attributes
    public int getVersion() {
        return certificate.getVersion();
    }

    @Nonnull
    public ByteString getSerialNumber() {
        // BigInteger.toByteArray is two's-complement big-endian, so a serial with its top bit set
        // gains a leading zero byte; for example, 128 gives 00 80.
        return ByteString.wrap(certificate.getSerialNumber().toByteArray());
    }

    @Nonnull
    public String getIssuer() {
        // X500Principal.getName() gives the RFC 2253 string form, which getX500AttributeMap parses
        // back.
        return certificate.getIssuerX500Principal().getName();
    }

    @Nonnull
    public Map<X500Attribute, String> getIssuerAttributes() {
        return getX500AttributeMap(getIssuer());
    }

    @Nonnull
    public String getSubject() {
        return certificate.getSubjectX500Principal().getName();
    }

    @Nonnull
    public Map<X500Attribute, String> getSubjectAttributes() {
        return getX500AttributeMap(getSubject());
    }

    @Nonnull
    public Instant getValidFrom() {
        return Instant.ofEpochMilli(certificate.getNotBefore().getTime());
    }

    @Nonnull
    public Instant getValidTo() {
        return Instant.ofEpochMilli(certificate.getNotAfter().getTime());
    }

    @Nonnull
    public G5PublicKey getPublicKey() {
        return publicKey;
    }

    @Nullable
    public DigitalCertificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public List<DigitalCertificate> getCertificateChain() {
        List<DigitalCertificate> result = new ArrayList<>();
        // Walks issuer links starting from this, so the list runs from this certificate towards
        // the root.
        for (DigitalCertificate cert = this; cert != null; cert = cert.getIssuerCertificate()) {
            result.add(cert);
        }
        return result;
    }

    @Nonnull
    public X509Certificate getCertificate() {
        return certificate;
    }

    // endregion

    private Map<X500Attribute, String> getX500AttributeMap(String value) {
        LdapName ldapName;
        try {
            ldapName = new LdapName(value);
        } catch (InvalidNameException e) {
            throw new CryptoException(IMessageList.Messages.x509_certificate_read_error(e.getMessage()), e);
        }

        Map<X500Attribute, String> result = new HashMap<>(X500Attribute.getValues().size());
        for (Rdn rdn : ldapName.getRdns()) {
            // Attribute types with no X500Attribute match are skipped. If a type repeats, the RDN
            // later in getRdns order overwrites the earlier one.
            X500Attribute attribute = X500Attribute.fromKeyword(rdn.getType());
            if (attribute != null) {
                result.put(attribute, rdn.getValue().toString());
            }
        }

        for (X500Attribute attr : X500Attribute.getValues()) {
            // Every known attribute is present in the result; absent ones map to an empty string,
            // never to null.
            result.putIfAbsent(attr, "");
        }

        return result;
    }

}
