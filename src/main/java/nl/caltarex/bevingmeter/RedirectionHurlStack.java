/*
 * Wraps Volley's HurlStack so that, after each request, the listener hears the final URL of the
 * HttpURLConnection, which differs from the request's URL when redirects were followed.
 * createConnection keeps the connection it builds in a thread-local slot, and executeRequest reads
 * it back once the response is in; for one request both run on the same network thread. The static
 * helper builds a socket factory for the constructor that trusts one certificate.
 */
package nl.caltarex.bevingmeter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A HurlStack that tells its listener the address a request finally reached after redirects.
 */
public class RedirectionHurlStack extends HurlStack {

    private final RequestListener mListener;
    /**
     * Per thread, because Volley can run several requests at once on different dispatcher threads
     * that share this stack; each thread sees only the connection it opened.
     */
    private final ThreadLocal<HttpURLConnection> mConnection = new ThreadLocal<>();

    public interface RequestListener {
        void onRequest(String url);
    }

    public RedirectionHurlStack(RequestListener listener, SSLSocketFactory sslSocketFactory) {
        // No URL rewriter is passed, so requests go to their own URL.
        super(null, sslSocketFactory);
        mListener = listener;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        mConnection.set(connection);
        return connection;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpResponse response = super.executeRequest(request, additionalHeaders);
        // The response code has been read, so the connection has followed every redirect.
        mListener.onRequest(mConnection.get().getURL().toString());
        return response;
    }

    /**
     * A socket factory that trusts the given certificate only.
     */
    public static SSLSocketFactory getSSLSocketFactory(InputStream certificate)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException,
            KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, and a KeyStore must be loaded before entries
        // can be set.
        keyStore.load(null, null);
        try {
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        } finally {
            // The stream is closed here even when parsing the certificate fails.
            certificate.close();
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; the trust managers
        // accept only servers whose chain leads to the stored certificate.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
