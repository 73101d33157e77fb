package com.e1c.g5rt.appliedobjects.security.runtime;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Gives the crypto providers of the runtime. Bouncy Castle's provider is added to
 * java.security.Security once, when this class is initialized.
 */
public final class CryptoManager {

    private static final CryptoManager INSTANCE = new CryptoManager();

    private final CryptoProvider bouncyCastle;

    private CryptoManager() {
        Provider provider = Security.getProvider(CryptoProvider.BC_PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        bouncyCastle = CryptoProvider.getInstance(provider);
    }

    public static CryptoManager getInstance() {
        return INSTANCE;
    }

    public CryptoProvider getBouncyCastle() {
        return bouncyCastle;
    }

}
