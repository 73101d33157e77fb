// Stand-in for the runtime's script exception: the operation is not supported.
package com.e1c.g5rt.xbsl.api.exceptions;

public class NotSupportedBslException extends RuntimeException {

    public NotSupportedBslException(String message) {
        super(message);
    }

}
