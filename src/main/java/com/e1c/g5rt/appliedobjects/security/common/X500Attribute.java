/*
 * Maps a fixed set of X.500 attribute keywords to constants and finds a constant by keyword,
 * ignoring case. Lookup walks the shared VALUES list in declaration order and yields null when
 * nothing matches.
 */
package com.e1c.g5rt.appliedobjects.security.common;

import java.util.Arrays;
import java.util.List;

/**
 * X.500 name attributes that X500Principal.getName() writes by keyword.
 */
public enum X500Attribute {
    COMMON_NAME("CN"),
    COUNTRY("C"),
    LOCALITY("L"),
    STATE_OR_PROVINCE("ST"),
    ORGANIZATION("O"),
    ORGANIZATIONAL_UNIT("OU"),
    STREET("STREET"),
    DOMAIN_COMPONENT("DC"),
    USER_ID("UID");

    /**
     * Built once from values() and handed out as-is by getValues; Arrays.asList makes it
     * fixed-size, so entries can't be added or removed.
     */
    private static final List<X500Attribute> VALUES = Arrays.asList(values());

    private final String keyword;

    X500Attribute(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public static List<X500Attribute> getValues() {
        return VALUES;
    }

    /**
     * Returns null for an unknown keyword.
     */
    public static X500Attribute fromKeyword(String keyword) {
        for (X500Attribute attribute : VALUES) {
            // equalsIgnoreCase is false for a null argument, so fromKeyword(null) returns null,
            // while "cn" or "Cn" both return COMMON_NAME.
            if (attribute.keyword.equalsIgnoreCase(keyword)) {
                return attribute;
            }
        }
        return null;
    }
}
