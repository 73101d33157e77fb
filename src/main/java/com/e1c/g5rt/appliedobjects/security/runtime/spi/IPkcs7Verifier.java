package com.e1c.g5rt.appliedobjects.security.runtime.spi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.runtime.DigitalCertificate;

import java.io.InputStream;
import java.util.List;

import org.threeten.bp.Instant;

/**
 * Checks one PKCS#7 signature; a crypto provider makes it.
 */
public interface IPkcs7Verifier {

    boolean verify(InputStream data);

    List<DigitalCertificate> getCertificates();

    @Nullable
    Instant getSignatureInstant();

}
