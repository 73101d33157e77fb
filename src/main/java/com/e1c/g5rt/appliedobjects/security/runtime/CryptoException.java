package com.e1c.g5rt.appliedobjects.security.runtime;

/**
 * A failure of a cryptographic operation, with a message from IMessageList.
 */
public class CryptoException extends RuntimeException {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

}
