/*
 * Wraps a JCA PublicKey as a runtime value, as created by DigitalCertificate from its certificate;
 * toString shows only the algorithm name.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.security.common.PublicKeyType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.security.PublicKey;

public final class G5PublicKey implements IG5TypeHolder {

    private final PublicKey key;

    public G5PublicKey(PublicKey key) {
        this.key = key;
    }

    @Override
    public IG5Type getG5Type() {
        return PublicKeyType.INSTANCE;
    }

    @Override
    public String toString() {
        // Used by the certificate toString methods through getAlgorithm to show the key type.
        return getAlgorithm();
    }

    @Nonnull
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Nonnull
    public PublicKey getKey() {
        return key;
    }

}
