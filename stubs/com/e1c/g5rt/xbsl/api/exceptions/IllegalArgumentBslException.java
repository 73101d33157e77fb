// Stand-in for the runtime's script exception: an argument a script passed is wrong.
package com.e1c.g5rt.xbsl.api.exceptions;

public class IllegalArgumentBslException extends RuntimeException {

    public IllegalArgumentBslException(String message) {
        super(message);
    }

}
