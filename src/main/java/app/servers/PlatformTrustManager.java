/*
 * X509 trust manager that hands server chain checks to the platform's default trust manager and
 * reports an empty accepted-issuer list. platformTrustManager builds a fresh TrustManagerFactory
 * for each check and returns its first X509TrustManager, so checkServerTrusted has no cached state
 * and nothing to order.
 */
package app.servers;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PlatformTrustManager implements X509TrustManager {
    public final void checkClientTrusted(X509Certificate[] certificates, String authType)  {
    }

    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        if (certificates == null || certificates.length == 0 || authType == null || authType.isEmpty()) {
            throw new IllegalArgumentException("Empty server certificate chain or auth type");
        }
        // Validate the server chain against the platform's trusted CAs.
        platformTrustManager().checkServerTrusted(certificates, authType);
    }

    public final X509Certificate[] getAcceptedIssuers() {
        // A new zero-length array on every call; no issuers are offered.
        return new X509Certificate[0];
    }

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Any factory error is wrapped so callers see only CertificateException, the type
            // checkServerTrusted declares.
            throw new CertificateException(e);
        }
        // Reached only when the factory yields no X509 manager at all.
        throw new CertificateException("No platform X509TrustManager available");
    }
}
