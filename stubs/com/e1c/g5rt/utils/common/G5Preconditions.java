// Stand-in for the runtime's argument checks.
package com.e1c.g5rt.utils.common;

import com.e1c.g5rt.xbsl.api.exceptions.IllegalArgumentBslException;

public final class G5Preconditions {

    private G5Preconditions() {
    }

    public static <T> T checkArgumentNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentBslException(message);
        }
        return value;
    }

}
