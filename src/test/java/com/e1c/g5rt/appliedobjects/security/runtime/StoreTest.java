/*
 * Exercises the certificate stores: a PKCS#12 store kept in memory, written out with a password
 * and read back, the system store, which can be listed but not edited, and SecureConnectionParams,
 * which holds a store and a flag to skip certificate checks.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.e1c.g5rt.xbsl.api.exceptions.NotSupportedBslException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StoreTest {

    @Test
    public void pkcs12() {
        DigitalCertificateGenerator generator = CertificateTest.issued("CN=Key owner");
        DigitalCertificate issued = generator.createCertificate();
        DigitalCertificate other = CertificateTest.issued("CN=Other").createCertificate().breakChain();

        Pkcs12KeyStore store = new Pkcs12KeyStore();
        // The key entry has its own password, separate from the store password, and keeps the
        // issued certificate with its issuer, which findCertificate later returns.
        store.setPrivateKey("key", generator.getPrivateKey(), "key password", issued);
        store.setCertificate("other", other);
        DigitalCertificate found = store.findCertificate("key");
        assertEquals(issued.getIssuerCertificate().getCertificate(), found.getIssuerCertificate().getCertificate());
        // That certificate's chain was broken before storing, so it comes back without an issuer.
        assertNull(store.findCertificate("other").getIssuerCertificate());
        assertNull(store.findCertificate("absent"));
        // A certificate-only entry has no private key, and the lookup gives null rather than
        // throwing.
        assertNull(store.findPrivateKey("other", "key password"));
        // Two entries: the key entry and the certificate entry.
        assertEquals(2, store.getCertificates().size());

        Pkcs12KeyStore loaded = new Pkcs12KeyStore(new ByteArrayInputStream(store.serialize("store password").toByteArray()), "store password");
        // After a round trip the key bytes compare equal through getKey.
        assertEquals(generator.getPrivateKey().getKey(), loaded.findPrivateKey("key", "key password").getKey());
        loaded.delete("other");
        assertNull(loaded.findCertificate("other"));

        CryptoException e = assertThrows(CryptoException.class,
                () -> new Pkcs12KeyStore(new ByteArrayInputStream(store.serialize("store password").toByteArray()), "wrong"));
        assertTrue(e.getMessage().startsWith(IMessageList.Messages.key_store_create_error("")));
    }

    @Test
    public void systemStore() {
        // Relies on the machine having at least one certificate in its system store.
        assertFalse(SystemCertificateStore.INSTANCE.getCertificates().isEmpty());
        NotSupportedBslException e = assertThrows(NotSupportedBslException.class,
                () -> SystemCertificateStore.INSTANCE.delete("any"));
        assertEquals(IMessageList.Messages.editing_system_certificate_store_not_supported(), e.getMessage());
    }

    @Test
    public void secureConnectionParams() {
        SecureConnectionParams params = new SecureConnectionParams(SystemCertificateStore.INSTANCE);
        assertSame(SystemCertificateStore.INSTANCE, params.getStore());
        // Certificate checking is on until the flag is set.
        assertFalse(params.getWithoutCertificateCheck());
        params.setWithoutCertificateCheck(true);
        assertTrue(params.getWithoutCertificateCheck());
    }

}
