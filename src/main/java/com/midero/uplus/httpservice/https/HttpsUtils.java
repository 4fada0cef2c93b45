/*
 * Builds Apache HttpClient SSLSocketFactory instances for HTTPS connections. Certificates go into
 * a fresh empty KeyStore through getKeyStore, and that store is passed to the factory as its trust
 * store. One builder wraps an empty store in AllowAllSSLSocketFactory, and another takes the
 * library's default factory. Every builder except getSystemSSLSocketFactory logs failures and
 * returns null, so callers must check for null.
 */
package com.midero.uplus.httpservice.https;

import com.midero.uplus.util.AppLogger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * <b>类名称</b>：HttpsUtils<br>
 * <b>类描述</b>：https请求<br>
 */
public class HttpsUtils {
	/**
	 * 创建KeyStore
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and password initialises an empty store; without load,
        // setCertificateEntry would throw KeyStoreException because the store is uninitialised.
        keyStore.load(null, null);
        return keyStore;
	}
	/**
	 * 创建keystore
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static KeyStore getKeyStore(Certificate... certificates) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException{
	    KeyStore keyStore = getKeyStore();
	    // A null or empty argument returns the empty store unchanged.
	    if(certificates != null && certificates.length > 0){
        	for(int i = 0;i < certificates.length;i ++){
        		// Aliases follow array position, so three certificates become ca0, ca1 and ca2;
        		// passing the same certificate twice stores it under two aliases.
        		keyStore.setCertificateEntry("ca"+i, certificates[i]);
        	}
        }
	    return keyStore;
	}
    /**
     * 创建SSLSocketFactory
     */
    public static SSLSocketFactory getSSLSocketFactory(KeyStore keyStore){
    	SSLSocketFactory sf = null;
		try {
			// This constructor takes the KeyStore as its trust store, so only server chains that
			// lead to an entry in it are accepted.
			sf = new SSLSocketFactory(keyStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
            AppLogger.error(null, "getSSLSocketFactory Exception:" + e);
		}
        return sf;
    }
	/**
     * 创建自定义证书工厂
     */
    public static SSLSocketFactory getSSLSocketFactory(Certificate... certificates){
    	SSLSocketFactory sf = null;
		try {
			KeyStore keyStore = getKeyStore(certificates);
			sf = getSSLSocketFactory(keyStore);
		} catch (Exception e) {
            AppLogger.error(null, "getSSLSocketFactory Exception:" + e);
		}
        return sf;
    }

    /**
     * 创建允许所有证书访问的证书工厂
     */
    public static SSLSocketFactory getAllowAllSSLSocketFactory(){
    	SSLSocketFactory sf = null;
		try {
			KeyStore keyStore = getKeyStore();
			sf = new AllowAllSSLSocketFactory(keyStore);
		} catch (Exception e) {
            AppLogger.error(null, "getAllowAllSSLSocketFactory Exception:" + e);
		}
        return sf;
    }

    /** 
     * 获取这个系统的SSLSocketFactory 
     */  
    public static SSLSocketFactory getSystemSSLSocketFactory() {  
    	// The hostname verifier is set on whatever instance the library returns here.
    	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
    	sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        return sf;  
    }  
    /**  
     * 判断是否是https请求方法
     */ 
    public static boolean isHttps(String url){
    	return url != null && url.startsWith("https://");
    }
}
