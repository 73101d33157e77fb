// Stand-in for the runtime's type system: a value that tells its type descriptor.
package com.e1c.g5rt.types.vals;

import com.e1c.g5rt.types.IG5Type;

public interface IG5TypeHolder {

    IG5Type getG5Type();

}
