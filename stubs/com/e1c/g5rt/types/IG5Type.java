// Stand-in for the runtime's type system: a type descriptor of a script-visible value.
package com.e1c.g5rt.types;

public interface IG5Type {
}
