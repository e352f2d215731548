/*
 * Builds ApiClient's HTTP client, once, as the initializer of its lazy holder (code 0): an OkHttp
 * client with 15-second timeouts whose TLS checks servers through PlatformTrustManager, handed out
 * as the OkHttpClient itself.
 */
package app.servers;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

public final class HttpClientFactory implements ValueSupplier {
    public final int code;

    public HttpClientFactory(int code) {
        this.code = code;
    }

    public Object invoke() {
        PlatformTrustManager trustManager = new PlatformTrustManager();
        SSLContext tls;
        try {
            tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{trustManager}, null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .sslSocketFactory(tls.getSocketFactory(), trustManager)
                .build();
        return client;
    }
}
