package com.e1c.g5rt.appliedobjects.security.common;

import com.e1c.g5rt.types.IG5Type;

/**
 * Type descriptor of the runtime's SecureConnectionParams values.
 */
public enum SecureConnectionParamsType implements IG5Type {
    INSTANCE
}
