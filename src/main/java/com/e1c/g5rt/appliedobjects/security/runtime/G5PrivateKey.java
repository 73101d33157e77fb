/*
 * Wraps a JCA PrivateKey as a runtime value; toString shows only the algorithm name, never key
 * material.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appliedobjects.security.common.PrivateKeyType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.vals.IG5TypeHolder;

import java.security.PrivateKey;

public final class G5PrivateKey implements IG5TypeHolder {

    private final PrivateKey key;

    public G5PrivateKey(PrivateKey key) {
        this.key = key;
    }

    @Override
    public IG5Type getG5Type() {
        return PrivateKeyType.INSTANCE;
    }

    @Override
    public String toString() {
        // Only the algorithm name is printed, so logging this object reveals nothing about the
        // key.
        return getAlgorithm();
    }

    @Nonnull
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Nonnull
    public PrivateKey getKey() {
        return key;
    }

}
