package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.g5rt.appliedobjects.security.common.SecureConnectionParamsType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

/**
 * Parameters for secure connection.
 */
public final class SecureConnectionParams
    implements IG5TypeHolder
{
    /**
     * The store is fixed at construction; only the check flag can change later.
     */
    private final CertificateStore certificateStore;
    private boolean withoutCertificateCheck;

    public SecureConnectionParams(CertificateStore certificateStore)
    {
        // Certificate checking stays on unless it is switched off explicitly.
        withoutCertificateCheck = false;
        this.certificateStore = certificateStore;
    }

    @Override
    public IG5Type getG5Type()
    {
        return SecureConnectionParamsType.INSTANCE;
    }

    /**
     * Returns whether the certificate check is skipped.
     *
     * @return {@code true} if the certificate check is skipped
     */
    public boolean getWithoutCertificateCheck()
    {
        return withoutCertificateCheck;
    }

    /**
     * Sets whether the certificate check is skipped.
     *
     * @param withoutCheck {@code true} to skip the certificate check
     */
    public void setWithoutCertificateCheck(boolean withoutCheck)
    {
        this.withoutCertificateCheck = withoutCheck;
    }

    /**
     * Returns the certificate store.
     *
     * @return the certificate store
     */
    public CertificateStore getStore()
    {
        return certificateStore;
    }
}
