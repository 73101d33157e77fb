/*
 * Base for certificate stores backed by a java.security.KeyStore, which subclasses supply through
 * getKeyStore; it is called afresh for each operation. Writes go straight to the key store. Reads
 * gather the certificates of one alias or of every alias and pass them to DigitalCertificate's
 * chain builders, so results come back as certificates linked to their issuers. Overriding
 * checkSignatureForCertificateChain makes that linking verify signatures. KeyStoreException
 * becomes CryptoException with key_store_request_error.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import java8.util.stream.StreamSupport;

/**
 * Certificates of a java.security.KeyStore, linked into chains.
 */
public abstract class CertificateStore implements IG5TypeHolder {

    public abstract KeyStore getKeyStore();

    /**
     * Whether chains are linked only where the issuer's key checks the certificate's signature.
     */
    protected boolean checkSignatureForCertificateChain() {
        // Defaults to no signature check when linking; a subclass must override this to require
        // one.
        return false;
    }

    public void setCertificate(String alias, DigitalCertificate certificate) {
        try {
            // KeyStore replaces an existing trusted-certificate entry under the same alias, and
            // throws when the alias names a key entry.
            getKeyStore().setCertificateEntry(alias, certificate.getCertificate());
        } catch (KeyStoreException e) {
            throw new CryptoException(IMessageList.Messages.key_store_request_error(e.getMessage()), e);
        }
    }

    public void delete(String alias) {
        try {
            getKeyStore().deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new CryptoException(IMessageList.Messages.key_store_request_error(e.getMessage()), e);
        }
    }

    @Nullable
    public DigitalCertificate findCertificate(String alias) {
        // An unknown alias gives an empty stream, which is what the @Nullable result allows for.
        return DigitalCertificate.createChain(StreamSupport.stream(getEntryCertificates(alias)),
                checkSignatureForCertificateChain());
    }

    @Nonnull
    public Set<DigitalCertificate> getCertificates() {
        try {
            List<Certificate> certificates = new ArrayList<>();
            // Collections.list copies the alias enumeration into a list before any certificates
            // are read.
            for (String alias : Collections.list(getKeyStore().aliases())) {
                // A CA found in several key entries' chains is added once for each alias that
                // holds it.
                certificates.addAll(getEntryCertificates(alias));
            }
            return DigitalCertificate.createChains(StreamSupport.stream(certificates),
                    checkSignatureForCertificateChain());
        } catch (KeyStoreException e) {
            throw new CryptoException(IMessageList.Messages.key_store_request_error(e.getMessage()), e);
        }
    }

    /**
     * A key entry gives its chain, a certificate entry its certificate, an absent alias nothing.
     */
    private List<Certificate> getEntryCertificates(String alias) {
        try {
            KeyStore keyStore = getKeyStore();
            // The chain exists only for a key entry. For a trusted-certificate entry or an absent
            // alias it is null, and the code falls through to getCertificate.
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain != null) {
                return Arrays.asList(chain);
            }
            Certificate certificate = keyStore.getCertificate(alias);
            // getCertificate returns null only for an absent alias, which maps to an empty list.
            return certificate == null ? Collections.<Certificate>emptyList() : Collections.singletonList(certificate);
        } catch (KeyStoreException e) {
            throw new CryptoException(IMessageList.Messages.key_store_request_error(e.getMessage()), e);
        }
    }

}
