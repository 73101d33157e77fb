/*
 * Holds a JCA KeyStore of a chosen type and exposes private-key lookup and storage as a runtime
 * certificate store. The constructor obtains the KeyStore by type, optionally from a named
 * provider. It does not load it, and JCA throws KeyStoreException from queries until load has been
 * called. findPrivateKey returns null for any entry that is not a private key and turns JCA errors
 * into CryptoException. setPrivateKey stores a key together with the full issuer chain of its
 * certificate.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.KeyStoreType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import java8.util.stream.StreamSupport;

public abstract class G5KeyStore extends CertificateStore {

    private final KeyStore keyStore;

    protected G5KeyStore(String storeType, @Nullable String storeProvider) {
        try {
            // A null provider name lets JCA choose by its provider preference order.
            if (storeProvider == null) {
                keyStore = KeyStore.getInstance(storeType);
            } else {
                keyStore = KeyStore.getInstance(storeType, storeProvider);
            }
        } catch (KeyStoreException | NoSuchProviderException | ProviderException e) {
            throw new CryptoException(IMessageList.Messages.key_store_create_error(e.getMessage()), e);
        }
    }

    @Override
    public IG5Type getG5Type() {
        return KeyStoreType.INSTANCE;
    }

    @Nullable
    public G5PrivateKey findPrivateKey(String alias, String password) {
        // A null alias yields null instead of a JCA exception.
        if (alias == null) {
            return null;
        }
        try {
            // Certificate-only entries are not key entries, so they give null too.
            if (!keyStore.isKeyEntry(alias)) {
                return null;
            }
            // A null password is read as an empty password.
            Key key = keyStore.getKey(alias, password == null ? new char[0] : password.toCharArray());
            // Secret keys stored under the alias are filtered out; only private keys are wrapped.
            if (!(key instanceof PrivateKey)) {
                return null;
            }

            return new G5PrivateKey((PrivateKey) key);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | ProviderException e) {
            throw new CryptoException(IMessageList.Messages.key_store_request_error(e.getMessage()), e);
        }
    }

    public void setPrivateKey(String alias, G5PrivateKey privateKey, String password, DigitalCertificate certificate) {
        G5Preconditions.checkArgumentNotNull(alias, "alias must be not null");
        G5Preconditions.checkArgumentNotNull(privateKey, "privateKey must be not null");
        // Unlike findPrivateKey, a password is required here.
        G5Preconditions.checkArgumentNotNull(password, "password must be not null");
        G5Preconditions.checkArgumentNotNull(certificate, "certificate must be not null");

        try {
            keyStore.setKeyEntry(
                    alias,
                    privateKey.getKey(),
                    password.toCharArray(),
                    StreamSupport.stream(certificate.getCertificateChain())
                            .map(DigitalCertificate::getCertificate)
                            .toArray(Certificate[]::new)
            );
        } catch (KeyStoreException | ProviderException e) {
            throw new CryptoException(IMessageList.Messages.key_store_request_error(e.getMessage()), e);
        }
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

}
