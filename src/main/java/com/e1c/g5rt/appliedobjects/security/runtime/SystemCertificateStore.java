/*
 * Read-only certificate store over the platform's system certificates, shared as one singleton.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.g5rt.appliedobjects.security.common.SystemCertificateStoreType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.xbsl.api.exceptions.NotSupportedBslException;

import java.security.KeyStore;

public final class SystemCertificateStore extends CertificateStore {

    public static final SystemCertificateStore INSTANCE = new SystemCertificateStore();

    private final KeyStore systemCertificates;

    /**
     * The constructor is private, so the system key store is read once when INSTANCE is
     * initialized, and every caller shares that same KeyStore.
     */
    private SystemCertificateStore() {
        systemCertificates = SystemCertificatesReader.INSTANCE.getSystemCertificates();
    }

    @Override
    public KeyStore getKeyStore() {
        return systemCertificates;
    }

    /**
     * Both mutators throw NotSupportedBslException with the same message, so the loaded system
     * certificates can never be changed through this store.
     */
    @Override
    public void setCertificate(String alias, DigitalCertificate certificate) {
        throw new NotSupportedBslException(IMessageList.Messages.editing_system_certificate_store_not_supported());
    }

    @Override
    public void delete(String alias) {
        throw new NotSupportedBslException(IMessageList.Messages.editing_system_certificate_store_not_supported());
    }

    @Override
    public IG5Type getG5Type() {
        return SystemCertificateStoreType.INSTANCE;
    }
}
