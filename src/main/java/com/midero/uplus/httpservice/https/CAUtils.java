/*
 * Turns PEM text or app asset files into X.509 Certificate objects for the HTTPS code. Both the
 * String-based and asset-based loaders hand their stream to getCertificate(InputStream), which
 * does the parsing. The wrappers own the stream and close it in finally, and they turn every
 * failure into a logged error plus a null result. getCertificates builds the list of certificates
 * to trust: the CA_DST_Root_CA_X3 entry always, and the CA_231 entry only when AppConfig.DEBUG is
 * set. Nothing is cached, so each call parses the text again.
 */
package com.midero.uplus.httpservice.https;

import com.midero.teaching.activity.AppContext;
import com.midero.uplus.util.AppConfig;
import com.midero.uplus.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * CA证书创建
 */
public class CAUtils {
    /**
     * 测试环境证书
     */
    public final static String CA_231="-----BEGIN CERTIFICATE-----\n" +
            "MIIDhzCCAm+gAwIBAgIJAPHhNrtgYnZDMA0GCSqGSIb3DQEBCwUAMFoxCzAJBgNV\n" +
            "BAYTAmNuMQswCQYDVQQIDAJnZDELMAkGA1UEBwwCc3oxCzAJBgNVBAoMAmx4MQww\n" +
            "CgYDVQQLDANkZXYxFjAUBgNVBAMMDTE5Mi4xNjguMC4yMzEwHhcNMTYxMjE2MTE0\n" +
            "NTU4WhcNMTcxMjE2MTE0NTU4WjBaMQswCQYDVQQGEwJjbjELMAkGA1UECAwCZ2Qx\n" +
            "CzAJBgNVBAcMAnN6MQswCQYDVQQKDAJseDEMMAoGA1UECwwDZGV2MRYwFAYDVQQD\n" +
            "DA0xOTIuMTY4LjAuMjMxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA\n" +
            "tvac2fBjnfhl5Fe0cyO8ae+Ef0uOexeVhLRg6NaMOVLcgyRi1AFYkoFSHkJCqbeg\n" +
            "LpKmxY4kZw8dtM2qwFqC/5GtZlIMFzuOQ7HjWd1SDWCflSlEnROdXzduRC0BEKxs\n" +
            "v2JwhrlOWzvqACB0JGVXmS20EqTLAi4NsNpFdCUpw6Wy28IJg4mSo5z7j94iGODd\n" +
            "MNaLuNozWrLNft1yXZAeYxDYuRU/dOEuIeQCDATDoB3TJ7wWF40XtXa/QHE0MpxE\n" +
            "wYG+F2vKJ3mz6eczM53y4HyhRZ2F8cUG9F2L/+qpgpttwkxXtLxHsVnsCDQmcY7I\n" +
            "/UUyVn8sDVREaN35UvwQtwIDAQABo1AwTjAdBgNVHQ4EFgQU2Asu+a4zEiodINbU\n" +
            "w6PuR3pUDlkwHwYDVR0jBBgwFoAU2Asu+a4zEiodINbUw6PuR3pUDlkwDAYDVR0T\n" +
            "BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAaAHU6Cmctq207H+mH9/hpJVMJM8d\n" +
            "zbo/KK0ddKBsgO3wsftpFnloN5PtvFEf/DKwYWI0YxkaTJ3geshnW5K0O/msOg7O\n" +
            "poCHPa8z+svy7mEPMv1xP4hNzZaVonRpFEEDVfcCt2tLFndpBvUOWDFOpcoFxPyU\n" +
            "MiR9Gy8utOzTlYiWzztm7U1zrPmvwq4zAnLIF2P7Z/75Myv+P7Ec55Cvlgk0toHZ\n" +
            "YyWwQQ5IUndKycT6uhb7LNEhKZB3+3SZdPXQZTVER7rungkPH8thwJa4IlMKPB+z\n" +
            "ThVoPsLJUxwOf+mCY5HPvUpY7Ln9tBQmvH6MeKHD9qSjpVl47oh+v8Svyg==\n" +
            "-----END CERTIFICATE-----\n";
    /**
     * 正式环境证书
     */
    public final static String CA_DST_Root_CA_X3="-----BEGIN CERTIFICATE-----\n" +
            "MIIDSjCCAjKgAwIBAgIQRK+wgNajJ7qJMDmGLvhAazANBgkqhkiG9w0BAQUFADA/\n" +
            "MSQwIgYDVQQKExtEaWdpdGFsIFNpZ25hdHVyZSBUcnVzdCBDby4xFzAVBgNVBAMT\n" +
            "DkRTVCBSb290IENBIFgzMB4XDTAwMDkzMDIxMTIxOVoXDTIxMDkzMDE0MDExNVow\n" +
            "PzEkMCIGA1UEChMbRGlnaXRhbCBTaWduYXR1cmUgVHJ1c3QgQ28uMRcwFQYDVQQD\n" +
            "Ew5EU1QgUm9vdCBDQSBYMzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB\n" +
            "AN+v6ZdQCINXtMxiZfaQguzH0yxrMMpb7NnDfcdAwRgUi+DoM3ZJKuM/IUmTrE4O\n" +
            "rz5Iy2Xu/NMhD2XSKtkyj4zl93ewEnu1lcCJo6m67XMuegwGMoOifooUMM0RoOEq\n" +
            "OLl5CjH9UL2AZd+3UWODyOKIYepLYYHsUmu5ouJLGiifSKOeDNoJjj4XLh7dIN9b\n" +
            "xiqKqy69cK3FCxolkHRyxXtqqzTWMIn/5WgTe1QLyNau7Fqckh49ZLOMxt+/yUFw\n" +
            "7BZy1SbsOFU5Q9D8/RhcQPGX69Wam40dutolucbY38EVAjqr2m7xPi71XAicPNaD\n" +
            "aeQQmxkqtilX4+U9m5/wAl0CAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNV\n" +
            "HQ8BAf8EBAMCAQYwHQYDVR0OBBYEFMSnsaR7LHH62+FLkHX/xBVghYkQMA0GCSqG\n" +
            "SIb3DQEBBQUAA4IBAQCjGiybFwBcqR7uKGY3Or+Dxz9LwwmglSBd49lZRNI+DT69\n" +
            "ikugdB/OEIKcdBodfpga3csTS7MgROSR6cz8faXbauX+5v3gTt23ADq1cEmv8uXr\n" +
            "AvHRAosZy5Q6XkjEGB5YGV8eAlrwDPGxrancWYaLbumR9YbK+rlmM6pZW87ipxZz\n" +
            "R8srzJmwN0jP41ZL9c8PDHIyh8bwRLtTcm1D9SZImlJnt1ir/md2cXjbDaJWFBM5\n" +
            "JDGFoqgCWjBH4d1QB7wCCZAA62RjYJsWvIjJEubSfZGL+T0yjWW06XyxV3bqxbYo\n" +
            "Ob8VZRzI9neWagqNdwvYkQsEjgfbKbYK7p2CNTUQ\n" +
            "-----END CERTIFICATE-----\n";
    /**
     * Parses exactly one certificate with the standard X.509 CertificateFactory, which accepts
     * either Base64 text between BEGIN/END CERTIFICATE markers or raw DER bytes. Malformed input
     * throws CertificateException to the caller instead of being swallowed, and the caller keeps
     * ownership of the stream and must close it.
     */
    public static Certificate getCertificate(InputStream is) throws CertificateException{
		// A null stream yields null rather than an exception, so the wrappers can pass on whatever
		// they opened.
		if(is == null){
			return null;
		}
		CertificateFactory fact =CertificateFactory.getInstance("X.509");
		Certificate certificate = fact.generateCertificate(is);
		return certificate;
	}
	/**
	 * Reads a certificate file from the application's assets through the AppContext singleton, so
	 * it only works once that context exists.
	 */
	public static Certificate getCertificate(String fileName){
		Certificate certificate = null;
        InputStream is = null;
        try {
            is = AppContext.getInstance().getAssets().open(fileName);
            certificate = getCertificate(is);
        } catch (Exception e) {
            AppLogger.error(null, "getCertificate", e);
        }finally{
            // is stays null when open itself failed, so closing is skipped in that case.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    AppLogger.error(null, "getCertificate", e);
                }
            }
        }
        return certificate;
	}
	/**
	 * Parses PEM text held in memory, such as the two constants above, through the same stream
	 * parser as the asset loader.
	 */
	public static Certificate getCertificateFromString(String data){
		Certificate certificate = null;
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(data.getBytes("UTF-8"));
			certificate = getCertificate(is);
		} catch (Exception e) {
			AppLogger.error(null, "getCertificateFromString", e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					AppLogger.error(null, "getCertificateFromString", e);
				}
			}
		}
		return certificate;
	}
	/**
	 * Each call parses the constant again and returns a new Certificate, or null if parsing fails.
	 */
	public static Certificate getCertificateProduce(){
		return getCertificateFromString(CA_DST_Root_CA_X3);
	}
	public static Certificate getCertificateTest(){
		return getCertificateFromString(CA_231);
	}
	/**
	 * The production entry is always at index 0; with AppConfig.DEBUG the test entry follows at
	 * index 1, giving two elements, otherwise the list has one.
	 */
	public static List<Certificate> getCertificates(){
		List<Certificate> certificates = new ArrayList<Certificate>();
		// add runs even when parsing returned null, so the list can contain null entries that
		// callers must handle.
		certificates.add(getCertificateFromString(CA_DST_Root_CA_X3));
		if(AppConfig.DEBUG){
			certificates.add(getCertificateFromString(CA_231));
		}
		return certificates;
	}
}
