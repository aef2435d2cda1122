package it.iks.xmoresdk.android;

import android.app.Activity;
import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The library direct access class<BR />
 * Use this class if you need a direct, no-boilerplate or no-context call on SDK
 * functions.<BR />
 * If you already have a class inheriting from Activity or other native Android
 * component, use the static abstract wrapper classes
 */
public class CFSecurityLibraryRawChecks
{

    /**
     * The native library must be loaded before any native method below is called; if loading
     * fails, UnsatisfiedLinkError is thrown the first time this class is initialised.
     */
    static
    {
        System.loadLibrary("xloader");
    }

    /**
     * Starts the security engine, same as {@link #XMalwareEngineStart(Context, boolean)}
     * with prefetching false
     *
     * @param context the calling activity
     * @throws CFSecurityLibraryException if something goes wrong
     * @see #XMalwareEngineStart(Context, boolean) if you want prefetching
     */
    public void XMalwareEngineStart(Context context) throws CFSecurityLibraryException
    {

        // Same as calling the two-argument overload with prefetch false, so no network prefetch is
        // done.
        XMalwareEngineStart(context, false);
    }

    /**
     * Delegates entirely to the platform default verifier, which is captured once when the class
     * is loaded; a later setDefaultHostnameVerifier call has no effect on it.
     */
    private static final class XMoreHostnameVerifier
            implements HostnameVerifier
    {

        /**
         * Captured once, when this nested class is initialised.
         */
        private static final HostnameVerifier PLATFORM_VERIFIER =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session)
        {

            return PLATFORM_VERIFIER.verify(hostname, session);
        }

    }

    /**
     * Gives the SDK a context in which it can operate
     *
     * @param context the calling activity
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XGeolocalizationStart(Context context)
            throws CFSecurityLibraryException;

    /**
     * Disables the geolocalized events.
     *
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XGeolocalizationStop()
            throws CFSecurityLibraryException;

    /**
     * Starts the security engine. You are responsible for input validation if
     * you set <code>prefetch</code> to true.
     * If <code>prefetch</code> is true, Security Engine will perform a network
     * prefetch step that will install a diploid signature. Use with care
     * outside of demo where connectivity can be assured
     *
     * @param context   the calling activity
     * @param prefetch  whether we should perform a prefetch begin as soon as
     *                  we're started or not
     * @throws CFSecurityLibraryException if something goes wrong
     * @see #XMalwareEngineStart(Context) for further info
     */
    native
            public void XMalwareEngineStart(Context context, boolean prefetch)
            throws CFSecurityLibraryException;


    /**
     * Stops the security engine
     *
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XMalwareEngineStop()
            throws CFSecurityLibraryException;


    /**
     * Gives the SDK a context in which it can operate
     *
     * @param context the calling activity
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XMemoryAnalysisStart(Context context)
            throws CFSecurityLibraryException;

    /**
     * Disables the memory analysis.
     *
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XMemoryAnalysisStop()
            throws CFSecurityLibraryException;

    private static final class XMoreTrustManager
            implements X509TrustManager
    {

        /**
         * Resolved once per instance; a null result means every check below fails.
         */
        private final X509TrustManager platformTrustManager = platformTrustManager();

        private static X509TrustManager platformTrustManager()
        {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                // Returns the first X509TrustManager found; if none is found, or the factory
                // throws, the result is null.
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                // no platform trust manager available
            }
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            // When no platform manager exists, every chain is rejected instead of accepted.
            if (platformTrustManager == null) {
                throw new CertificateException("No platform trust manager available");
            }
            platformTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            if (platformTrustManager == null) {
                throw new CertificateException("No platform trust manager available");
            }
            platformTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // Returns an empty array, never null, so callers can iterate it without a check.
            return platformTrustManager == null ? new X509Certificate[0] : platformTrustManager.getAcceptedIssuers();
        }

    }

    native
            public XMoreToken XSecCreateMorePkt(Context context, String sTag)
            throws CFSecurityLibraryException;

    /**
     * Like XSecCreateMorePkt, but also takes transaction data and string key/value metadata.
     */
    native public XMoreToken XSecCreateMorePktWithTagAndMetadata(Context context, String sTag, String transactionData, HashMap<String, String> metadataMap)
            throws CFSecurityLibraryException;


    /**
     * Api for starting facade instance in case of MiTM protection customer expect to be warned about.
     *
     * @throws CFSecurityLibraryException
     */
    native
            public void XSecMitmFacadeStart()
            throws CFSecurityLibraryException;

    /**
     * Stops facade instance
     *
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XSecMitmFacadeStop()
            throws CFSecurityLibraryException;

    /**
     * Gives the SDK a context in which it can operate
     *
     * @param context the calling activity
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XSecUdiFacadeStart(Context context)
            throws CFSecurityLibraryException;

    /**
     * Gives the SDK a context in which it can operate
     *
     * @param activity the calling activity
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XStartSampling(Activity activity)
            throws CFSecurityLibraryException;

    /**
     * Disables the lifecycle sampling.
     *
     * @throws CFSecurityLibraryException if something goes wrong
     */
    native
            public void XStopSampling()
            throws CFSecurityLibraryException;

}
