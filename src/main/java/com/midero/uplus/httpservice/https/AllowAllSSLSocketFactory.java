/*
 * Supplies TLS sockets to the Apache HTTP client that check server certificates against the given
 * truststore. The constructor builds a TLS context whose only trust manager wraps the first
 * X509TrustManager the platform factory returns for that store, and it rejects null or empty
 * chains before delegating. Both createSocket overrides take sockets from this context instead of
 * the parent's, and the layered one also runs the parent's hostname verifier.
 */
package com.midero.uplus.httpservice.https;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Title :基于给定信任库校验服务器证书的SSL工厂<br/>
 */
public class AllowAllSSLSocketFactory extends SSLSocketFactory {
    /**
     * Initialized after super(truststore) returns but before the constructor body, which must call
     * init before any socket is created from it.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public AllowAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // a null truststore falls back to the system's trusted certificates
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        X509TrustManager foundTrustManager = null;
        // The first X509 manager is used; if there is none, server checks have nothing to delegate
        // to, so construction fails.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                foundTrustManager = (X509TrustManager) manager;
                break;
            }
        }
        if (foundTrustManager == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        final X509TrustManager defaultTrustManager = foundTrustManager;

        TrustManager checkTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Both guards throw the unchecked IllegalArgumentException rather than
                // CertificateException, so a missing chain surfaces differently from a rejected
                // one.
                if (chain == null) {
                    throw new IllegalArgumentException("Check Server X509Certificate is null");
                }
                if (chain.length == 0) {
                    throw new IllegalArgumentException("Check Server X509Certificate is empty");
                }
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        };

        // Null key managers and a null SecureRandom select the provider defaults; the wrapping
        // manager is the only trust manager installed.
        sslContext.init(null, new TrustManager[]{checkTrustManager}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
            UnknownHostException {
        Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // layered sockets skip the hostname check done in connectSocket
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected sockets come from the same context, so connections made through them also
        // pass the wrapped trust check.
        return sslContext.getSocketFactory().createSocket();
    }
}
