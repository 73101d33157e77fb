package com.e1c.g5rt.appliedobjects.security.common;

/**
 * Key pair algorithms of certificate generation.
 */
public enum AsymmetricCryptoAlgorithm {
    RSA,
    DSA,
    ECDSA
}
