// Stand-in for the runtime's stream library: an I/O failure seen by a script.
package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.IOException;

public class G5InputOutputException extends RuntimeException {

    public G5InputOutputException(IOException cause) {
        super(cause);
    }

}
