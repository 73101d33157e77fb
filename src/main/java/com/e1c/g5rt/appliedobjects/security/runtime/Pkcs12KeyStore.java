/*
 * Wraps a JCA keystore of type PKCS12. One constructor creates an empty store, the other loads one
 * from a stream with an optional password, and serialize or writeTo save it back under a password.
 * Both constructors call load before returning, which the JCA KeyStore requires before any other
 * use. Checked security exceptions become CryptoException with a localized text, and I/O failures
 * become G5InputOutputException, except while loading from a stream.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.security.common.Pkcs12KeyStoreType;
import com.e1c.g5rt.appliedobjects.stream.runtime.G5InputOutputException;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * {@code Pkcs12KeyStore} provides handling operations set for PKCS12 keystore.
 */
public final class Pkcs12KeyStore
    extends G5KeyStore
{
    private static final String STORE_TYPE_NAME = "PKCS12";

    public Pkcs12KeyStore()
    {
        super(STORE_TYPE_NAME, null);

        try
        {
            // Loading with a null stream initializes an empty keystore; without this, later store
            // or entry calls would fail with KeyStoreException.
            getKeyStore().load(null, null);
        }
        catch(NoSuchAlgorithmException | CertificateException e)
        {
            throw new CryptoException(
                IMessageList.Messages.key_store_create_error(e.getMessage()),
                e);
        }
        catch(IOException e)
        {
            throw new G5InputOutputException(e);
        }
    }

    public Pkcs12KeyStore(@Nonnull InputStream stream, @Nullable String password)
    {
        super(STORE_TYPE_NAME, null);

        G5Preconditions.checkArgumentNotNull(stream, "stream must be not null");
        try
        {
            // A null password becomes an empty char array. A wrong password or damaged data
            // typically surfaces from PKCS12 loading as an IOException, so here it is reported as
            // a key store creation error rather than an I/O error.
            getKeyStore().load(stream, password == null ? new char[0] : password.toCharArray());
        }
        catch(NoSuchAlgorithmException | CertificateException
            | IOException e)
        {
            throw new CryptoException(
                IMessageList.Messages.key_store_create_error(e.getMessage()),
                e);
        }
    }

    @Override
    public IG5Type getG5Type()
    {
        return Pkcs12KeyStoreType.INSTANCE;
    }

    @Override
    protected boolean checkSignatureForCertificateChain()
    {
        return true;
    }

    /**
     * Returns a data set from P12 keystore, as bytes.
     *
     * @param password Storage password as {@code String}
     * @return Particular storage data {@code ByteString}
     */
    @Nonnull
    public ByteString serialize(@Nonnull String password)
    {
        // Buffers the whole store in memory and wraps the bytes; any failure propagates from
        // writeTo.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(baos, password);
        return ByteString.wrap(baos.toByteArray());
    }

    /**
     * Write P12 storage data to output stream.
     *
     * @param stream Output stream
     * @param password Storage password
     */
    public void writeTo(@Nonnull OutputStream stream, @Nonnull String password)
    {
        try
        {
            // password must be non-null because toCharArray is called on it directly, and the same
            // password is needed to load these bytes again through the stream constructor.
            getKeyStore().store(stream, password.toCharArray());
        }
        catch(KeyStoreException | NoSuchAlgorithmException
            | CertificateException e)
        {
            throw new CryptoException(
                IMessageList.Messages.key_store_request_error(e.getMessage()),
                e);
        }
        catch(IOException e)
        {
            throw new G5InputOutputException(e);
        }
    }
}
