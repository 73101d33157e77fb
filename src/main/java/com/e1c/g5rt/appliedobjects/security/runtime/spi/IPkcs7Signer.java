package com.e1c.g5rt.appliedobjects.security.runtime.spi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import java.io.InputStream;

import org.threeten.bp.Instant;

/**
 * Makes detached PKCS#7 signatures; a crypto provider makes it.
 */
public interface IPkcs7Signer {

    ByteString sign(InputStream data, @Nullable Instant signatureInstant, @Nullable TimestampServiceInfo timestampService);

    /**
     * The RFC 3161 timestamp service a signature asks for its timestamp.
     */
    final class TimestampServiceInfo {

        private final String url;

        public TimestampServiceInfo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

    }

}
