/*
 * Builds, once per process, a TLS SSLContext whose trust store holds just the one X.509
 * certificate bundled as a raw resource, and hands out sockets and a hostname check based on it.
 * getInstance creates the single instance lazily under a lock, and the constructor runs
 * initializeSSLContext, which goes from resource stream to certificate, key store, trust manager
 * factory and finally SSLContext. The constructor records whether that last step succeeded.
 * getSSLContext and initializeNewSSLSocket throw IllegalStateException unless it did.
 * verifyHostname is a separate call a caller makes on an established session to confirm the peer
 * certificate matches DOMAIN_NAME.
 */
package com.solmelor.bubblechat.connection;

import android.content.Context;
import android.content.res.Resources;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class SSLContextManager {

    private static final String CLASSTAG = SSLContextManager.class.getSimpleName();

    private static final String CERTIFICATE_TYPE_X_509 = "X.509";
    /**
     * Alias for the bundled certificate inside the key store; it only has to be unique there, and
     * the store holds no other entry.
     */
    private static final String KEY_STORE_CERTIFICATE_ALIAS = "MP_X_509";
    private static final String SSL_PROTOCOL_TLS = "TLS";

    private static final int CERTIFICATE_RESOURCE = R.raw.mpcert;
    /**
     * Host name that verifyHostname requires the peer certificate to match.
     */
    private static final String DOMAIN_NAME = "chat-server.example";

    /**
     * Passed to the Logger info and verbose calls; warning calls pass true instead of this flag.
     */
    private static final boolean DEBUG = false;

    private static SSLContextManager mInstance;
    /**
     * Guards creation of mInstance so concurrent first calls to getInstance build only one
     * manager.
     */
    private static Object mLock = new Object();

    /**
     * Set once by the constructor; true only when SSLContext.init returned without an exception.
     */
    private boolean isSSLContextInitialized = false;
    private final Context mAppContext;
    private SSLContext mSSLContext;

    private SSLContextManager(Context context) {
        // Keeping the application context means the singleton does not hold on to whichever
        // context, such as an Activity, the first caller passed.
        mAppContext = context.getApplicationContext();
        isSSLContextInitialized = initializeSSLContext();
    }

    /**
     * Only the first caller's context is used; on later calls the context argument is ignored and
     * the existing instance is returned.
     */
    public static SSLContextManager getInstance(Context context) {
        synchronized (mLock) {
            if (mInstance == null) {
                Logger.i(DEBUG, CLASSTAG, "Initializing@" + System.currentTimeMillis());
                mInstance = new SSLContextManager(context);
            }
            return mInstance;
        }
    }

    /**
     * Each step catches and logs its own checked exceptions and carries on, and only reaching the
     * end of SSLContext.init makes the method return true.
     */
    private boolean initializeSSLContext() {
        InputStream inStream = null;
        try {
            Logger.i(DEBUG, CLASSTAG, "Opening InputStream to Certificate...");
            inStream = mAppContext.getResources().openRawResource(CERTIFICATE_RESOURCE);
        } catch (Resources.NotFoundException rnfe) {
            Logger.w(true, CLASSTAG, rnfe);
        }
        CertificateFactory certFactory = null;
        try {
            Logger.i(DEBUG, CLASSTAG, "Instantiating CertificateFactory...");
            certFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE_X_509);
        } catch (CertificateException ce) {
            Logger.w(true, CLASSTAG, ce);
        }
        Certificate cert = null;
        try {
            Logger.i(DEBUG, CLASSTAG, "Generating Certificate from InputStream...");
            cert = certFactory.generateCertificate(inStream);
        } catch (CertificateException ce) {
            Logger.w(true, CLASSTAG, ce);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        KeyStore keyStore = null;
        try {
            String keyStoreType = KeyStore.getDefaultType();
            Logger.i(DEBUG, CLASSTAG, "Instantiating KeyStore with the " + keyStoreType + " Type...");
            keyStore = KeyStore.getInstance(keyStoreType);
            Logger.i(DEBUG, CLASSTAG, "Loading KeyStore...");
            // Loading with a null stream creates an empty store, which a KeyStore needs before
            // setCertificateEntry will accept an entry.
            keyStore.load(null, null);
            Logger.i(DEBUG, CLASSTAG, "Adding CertificateEntry to KeyStore...");
            keyStore.setCertificateEntry(KEY_STORE_CERTIFICATE_ALIAS, cert);
        } catch (KeyStoreException kse) {
            Logger.w(true, CLASSTAG, kse);
        } catch (NoSuchAlgorithmException nsae) {
            Logger.w(true, CLASSTAG, nsae);
        } catch (CertificateException ce) {
            Logger.w(true, CLASSTAG, ce);
        } catch (IOException ioe) {
            Logger.w(true, CLASSTAG, ioe);
        }
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = null;
        try {
            Logger.i(DEBUG, CLASSTAG, "Instantiating TrustManagerFactory With the " + tmfAlgorithm + " Algorithm...");
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            Logger.i(DEBUG, CLASSTAG, "initializing TrustManagerFactory With KeyStore...");
            // Seeding the factory with this store makes the bundled certificate the only trust
            // anchor, so the platform's default certificate authorities are not consulted.
            tmf.init(keyStore);
        } catch (NoSuchAlgorithmException nsae) {
            Logger.w(true, CLASSTAG, nsae);
        } catch (KeyStoreException kse) {
            Logger.w(true, CLASSTAG, kse);
        }
        boolean result = false;
        try {
            Logger.i(DEBUG, CLASSTAG, "Instantiating SSLContext With the " + SSL_PROTOCOL_TLS + " Protocol...");
            mSSLContext = SSLContext.getInstance(SSL_PROTOCOL_TLS);
            Logger.i(DEBUG, CLASSTAG, "initializing SSLContext With TrustManager...");
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the provider pick its default source.
            mSSLContext.init(null, tmf.getTrustManagers(), null);
            result = true;
        } catch (NoSuchAlgorithmException nsae) {
            Logger.w(true, CLASSTAG, nsae);
        } catch (KeyManagementException kme) {
            Logger.w(true, CLASSTAG, kme);
        }
        return result;
    }

    /**
     * 
     * @return Returns the SSLContext.
     * @throws IllegalStateException - if SSLContextManager could not initialize the SSLContext.
     */
    public SSLContext getSSLContext() throws IllegalStateException {
        if (!isSSLContextInitialized) throw new IllegalStateException("SSLContext has not been initialized.");
        return mSSLContext;
    }

    /**
     * Returns an unconnected socket from the context's factory; the caller connects it and then
     * can pass its session to verifyHostname.
     */
    public SSLSocket initializeNewSSLSocket() throws IllegalStateException, IOException {
        SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket();
        // The enabled cipher suites and protocols are read and written back unchanged, so the
        // socket keeps the factory's defaults.
        String[] defaultCipherSuites = sslSocket.getEnabledCipherSuites();
        sslSocket.setEnabledCipherSuites(defaultCipherSuites);
        String[] defaultProtocols = sslSocket.getEnabledProtocols();
        sslSocket.setEnabledProtocols(defaultProtocols);
        return sslSocket;
    }

    /**
     * Uses the platform's default HostnameVerifier, so the check applies the standard certificate
     * name matching against DOMAIN_NAME.
     */
    public void verifyHostname(SSLSession session) throws IllegalArgumentException, SSLHandshakeException {
        if (session == null) throw new IllegalArgumentException("SSLSession is Null.");
        if (!session.isValid()) throw new IllegalArgumentException("SSLSession is Invalid.");
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        if (!hv.verify(DOMAIN_NAME, session)) {
            // getPeerPrincipal throws SSLPeerUnverifiedException when the peer has no verified
            // identity. The catch turns that into an SSLHandshakeException as well, so callers
            // handle a single exception type.
            try {
                throw new SSLHandshakeException("Expected " + DOMAIN_NAME + ", found " + session.getPeerPrincipal());
            } catch (SSLPeerUnverifiedException e) {
                // peer could not be identified at all, which must fail too
                throw new SSLHandshakeException("Expected " + DOMAIN_NAME + ", found an unverified peer");
            }
        }
    }
}
