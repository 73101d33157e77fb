/*
 * Makes a fresh key pair at construction and builds X.509 v3 certificates from settings held in
 * mutable fields. Until setCertificateSignaturePrivateKey is called, the certificate is signed
 * with its own private key and its issuer name is its subject; after it, the issuer name comes
 * from the given issuer certificate, which is also passed on to the resulting DigitalCertificate.
 * The signature algorithm name is the hash name joined by "with" to the signing key's algorithm,
 * and BouncyCastleCryptoProvider.createContentSigner does the signing. Setters can be called in
 * any order, and each createCertificate call builds from the state at that moment.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.AsymmetricCryptoAlgorithm;
import com.e1c.g5rt.appliedobjects.security.common.X500Attribute;
import com.e1c.g5rt.appliedobjects.security.runtime.spi.IDigitalCertificateGenerator;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.xbsl.api.exceptions.IllegalArgumentBslException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

/**
 * Generates an X.509 v3 certificate for a key pair of the algorithm provider. It is self-signed
 * until an issuer's key and certificate are set.
 */
final class BouncyCastleCertificateGenerator implements IDigitalCertificateGenerator {

    /**
     * One SecureRandom shared by every instance supplies the default serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CryptoProvider algorithmProvider;
    private final G5PublicKey publicKey;
    private final G5PrivateKey privateKey;
    private G5PrivateKey signaturePrivateKey;
    private DigitalCertificate issuerCertificate;
    private String hashAlgorithm;
    /**
     * Empty distinguished name by default, so without setSubject or setSubjectAttribute the
     * subject, and the issuer of a self-signed certificate, is empty.
     */
    private X500Principal subject = new X500Principal("");
    /**
     * new BigInteger(64, RANDOM) lies in 0 to 2^64-1; adding one keeps the default serial above
     * zero, so a draw of 0 becomes 1.
     */
    private BigInteger serialNumber = new BigInteger(64, RANDOM).add(BigInteger.ONE);
    private Instant validFrom = Instant.now();
    /**
     * Computed in UTC so plusYears works on calendar fields, giving one calendar year after the
     * construction instant.
     */
    private Instant validTo = validFrom.atZone(ZoneOffset.UTC).plusYears(1).toInstant();
    /**
     * Kept in insertion order; each URL becomes one distribution point of the CRL distribution
     * points extension.
     */
    private final List<String> crlEndpoints = new ArrayList<>();
    private String issuerCertificateUrl;
    private String ocspUrl;

    BouncyCastleCertificateGenerator(CryptoProvider algorithmProvider, String algorithmName, @Nullable String hashAlgorithm) {
        this.algorithmProvider = algorithmProvider;
        try {
            // algorithmName must match an AsymmetricCryptoAlgorithm constant exactly, case
            // included, so "RSA" works and "rsa" makes valueOf throw IllegalArgumentException,
            // which the catch below turns into a CryptoException.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    algorithmProvider.getNameForKeyPair(AsymmetricCryptoAlgorithm.valueOf(algorithmName)),
                    algorithmProvider.getProvider());
            algorithmProvider.initializeKeyPairGenerator(generator);
            KeyPair keyPair = generator.generateKeyPair();
            // The pair is made once here; every certificate this generator creates certifies the
            // same public key.
            publicKey = new G5PublicKey(keyPair.getPublic());
            privateKey = new G5PrivateKey(keyPair.getPrivate());
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            throw new CryptoException(IMessageList.Messages.key_create_error(e.getMessage()), e);
        }
        // Self-signed by default: the certificate's own key signs it until
        // setCertificateSignaturePrivateKey replaces this.
        signaturePrivateKey = privateKey;
        // A null hash algorithm is replaced by the provider's default for the key algorithm, so
        // the field is set before createCertificate ever reads it.
        this.hashAlgorithm = hashAlgorithm == null ? algorithmProvider.getDefaultSignatureHashAlgorithm(algorithmName) : hashAlgorithm;
    }

    @Override
    public DigitalCertificate createCertificate() {
        try {
            // Taking the issuer name from the issuer certificate's subject makes the new
            // certificate's issuer match the certificate above it in the chain.
            X500Principal issuer = issuerCertificate == null ? subject : issuerCertificate.getCertificate().getSubjectX500Principal();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serialNumber,
                    new Date(validFrom.toEpochMilli()), new Date(validTo.toEpochMilli()), subject, publicKey.getKey());
            if (!crlEndpoints.isEmpty()) {
                DistributionPoint[] points = new DistributionPoint[crlEndpoints.size()];
                for (int i = 0; i < points.length; i++) {
                    // Each URL is wrapped as a URI general name in a full-name distribution point;
                    // the reasons and CRL issuer fields stay null.
                    points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(uri(crlEndpoints.get(i)))), null, null);
                }
                // Both extensions written here are marked non-critical.
                builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
            }
            // The caIssuers entry precedes the OCSP entry, and the extension is added only when at
            // least one of the two URLs is set.
            List<AccessDescription> access = new ArrayList<>();
            if (issuerCertificateUrl != null) {
                access.add(new AccessDescription(AccessDescription.id_ad_caIssuers, uri(issuerCertificateUrl)));
            }
            if (ocspUrl != null) {
                access.add(new AccessDescription(AccessDescription.id_ad_ocsp, uri(ocspUrl)));
            }
            if (!access.isEmpty()) {
                builder.addExtension(Extension.authorityInfoAccess, false,
                        new AuthorityInformationAccess(access.toArray(new AccessDescription[0])));
            }
            // Uses the signing key's algorithm, not this generator's own key, so a CA with an RSA
            // key signs with RSA whatever key the subject has; hash "SHA256" with an RSA signing
            // key gives "SHA256withRSA".
            String algorithm = hashAlgorithm + "with" + signaturePrivateKey.getAlgorithm();
            return new DigitalCertificate(new JcaX509CertificateConverter().getCertificate(builder.build(
                    BouncyCastleCryptoProvider.createContentSigner(algorithmProvider, algorithm, signaturePrivateKey.getKey()))),
                    issuerCertificate);
        } catch (CryptoException e) {
            // A CryptoException from createContentSigner already carries its message and passes
            // through instead of being wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as extension encoding or certificate conversion, is reported
            // as a certificate creation error.
            throw new CryptoException(IMessageList.Messages.certificate_creation_error_occurred(e.getMessage()), e);
        }
    }

    private static GeneralName uri(String url) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    /**
     * Sets one attribute of the subject: a new one is added after the others, an existing one keeps
     * its place and takes the new value.
     */
    @Override
    public void setSubjectAttribute(String attribute, String value) {
        // Blank or null attribute names and values are rejected before any parsing.
        if (attribute == null || attribute.trim().isEmpty()) {
            throw new IllegalArgumentBslException(IMessageList.Messages.attribute_must_be_not_blank());
        }
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentBslException(IMessageList.Messages.attribute_value_must_be_not_blank());
        }
        // Keyword lookup ignores case, so "cn" works; a keyword outside X500Attribute is rejected
        // with the value and the attribute in the message.
        X500Attribute x500Attribute = X500Attribute.fromKeyword(attribute);
        if (x500Attribute == null) {
            throw new IllegalArgumentBslException(IMessageList.Messages.x500_attribute_parse_error(value, attribute));
        }
        try {
            // LdapName keeps RDNs in reverse of string order, index 0 being the rightmost one,
            // which is why index 0 below means the end of the subject string.
            LdapName name = new LdapName(getSubject());
            Rdn rdn = new Rdn(x500Attribute.getKeyword(), value);
            int index = 0;
            // Finds the first RDN whose type equals the keyword, ignoring case.
            while (index < name.size() && !name.getRdn(index).getType().equalsIgnoreCase(rdn.getType())) {
                index++;
            }
            // An existing attribute is removed and re-added at the same index, keeping its place;
            // otherwise index 0 appends it after the others, e.g. subject "CN=Example signer" plus
            // O=Example becomes "CN=Example signer,O=Example".
            if (index < name.size()) {
                name.remove(index);
            } else {
                index = 0;
            }
            name.add(index, rdn);
            // Going through setSubject parses the result again as an X500Principal, so the stored
            // subject is always one that X500Principal accepts.
            setSubject(name.toString());
        } catch (InvalidNameException e) {
            throw new IllegalArgumentBslException(IMessageList.Messages.x500_attribute_parse_error(value, e.getMessage()));
        }
    }

    @Override
    public ByteString getSerialNumber() {
        // toByteArray gives the minimal big-endian two's-complement form, e.g. serial 255 becomes
        // the two bytes 00 FF.
        return ByteString.wrap(serialNumber.toByteArray());
    }

    @Override
    public void setSerialNumber(ByteString serialNumber) {
        // The bytes are read as two's complement, so FF gives -1 and 00 FF gives 255; an empty
        // array makes BigInteger throw NumberFormatException.
        this.serialNumber = new BigInteger(serialNumber.toByteArray());
    }

    @Override
    public String getSubject() {
        // getName() returns the RFC 2253 form, which setSubjectAttribute parses back with
        // LdapName.
        return subject.getName();
    }

    @Override
    public void setSubject(String subject) {
        try {
            this.subject = new X500Principal(subject);
        } catch (IllegalArgumentException e) {
            // X500Principal rejects a malformed name with IllegalArgumentException, reported here
            // with the offending string.
            throw new IllegalArgumentBslException(IMessageList.Messages.x500_attribute_parse_error(subject, e.getMessage()));
        }
    }

    @Override
    public Instant getValidFrom() {
        return validFrom;
    }

    @Override
    public void setValidFrom(Instant instant) {
        validFrom = instant;
    }

    @Override
    public Instant getValidTo() {
        return validTo;
    }

    @Override
    public void setValidTo(Instant instant) {
        validTo = instant;
    }

    @Override
    public G5PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public G5PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public G5PrivateKey getCertificateSignaturePrivateKey() {
        return signaturePrivateKey;
    }

    @Override
    public DigitalCertificate getIssuerCertificate() {
        return issuerCertificate;
    }

    @Override
    public void setCertificateSignaturePrivateKey(G5PrivateKey key, DigitalCertificate issuerCertificate) {
        // Key and issuer certificate are set together; with a null issuer certificate the issuer
        // name falls back to the subject while the given key still signs.
        signaturePrivateKey = key;
        this.issuerCertificate = issuerCertificate;
    }

    @Override
    public String getCertificateSignatureHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public void setCertificateSignatureHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    @Override
    public void addCertificateRevocationListEndpoint(String url) {
        crlEndpoints.add(url);
    }

    @Override
    public List<String> getCertificateRevocationListEndpoints() {
        // Returns the live list, so changes made through it are used by the next
        // createCertificate.
        return crlEndpoints;
    }

    @Override
    public String getIssuerCertificateUrl() {
        return issuerCertificateUrl;
    }

    @Override
    public void setIssuerCertificateUrl(String value) {
        issuerCertificateUrl = value;
    }

    @Override
    public String getOcspUrl() {
        return ocspUrl;
    }

    @Override
    public void setOcspUrl(String value) {
        ocspUrl = value;
    }

}
