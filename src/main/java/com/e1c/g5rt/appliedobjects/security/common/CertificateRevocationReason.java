package com.e1c.g5rt.appliedobjects.security.common;

import java.security.cert.CRLReason;

/**
 * Revocation reasons of RFC 5280, named as java.security.cert.CRLReason names them.
 */
public enum CertificateRevocationReason {
    UNSPECIFIED,
    KEY_COMPROMISE,
    CA_COMPROMISE,
    AFFILIATION_CHANGED,
    SUPERSEDED,
    CESSATION_OF_OPERATION,
    CERTIFICATE_HOLD,
    REMOVE_FROM_CRL,
    PRIVILEGE_WITHDRAWN,
    AA_COMPROMISE;

    /**
     * An entry with no reason code (null) is UNSPECIFIED.
     */
    public static CertificateRevocationReason of(CRLReason reason) {
        return reason == null ? UNSPECIFIED : valueOf(reason.name());
    }
}
