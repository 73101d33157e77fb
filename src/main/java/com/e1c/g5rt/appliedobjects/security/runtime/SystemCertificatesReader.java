/*
 * Finds and loads the JRE trust store, following the same system properties JSSE uses, into a new
 * KeyStore of the default type on every call. INSTANCE keeps no state. File and key store errors
 * become CryptoException with key_store_create_error.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Reads the certificates the JRE trusts: the javax.net.ssl.trustStore file when set, else
 * java.home's lib/security/jssecacerts or cacerts.
 */
public final class SystemCertificatesReader {

    public static final SystemCertificatesReader INSTANCE = new SystemCertificatesReader();

    private SystemCertificatesReader() {
    }

    public KeyStore getSystemCertificates() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        File file;
        if (trustStore != null) {
            // An explicit property wins even if the file is missing; FileInputStream then throws
            // FileNotFoundException, which is wrapped below.
            file = new File(trustStore);
        } else {
            File directory = new File(System.getProperty("java.home"), "lib" + File.separator + "security");
            file = new File(directory, "jssecacerts");
            // jssecacerts is preferred over cacerts whenever it exists as a regular file.
            if (!file.isFile()) {
                file = new File(directory, "cacerts");
            }
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        try (InputStream stream = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // When the password property is unset, null is passed to load.
            keyStore.load(stream, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException(IMessageList.Messages.key_store_create_error(e.getMessage()), e);
        }
    }

}
