/*
 * Stand-in for libxloader, the More security library's native engine, which cannot be had: a
 * Robolectric shadow of CFSecurityLibraryRawChecks' natives. It keeps which facilities are
 * started and creates packets from their inputs; it does no malware, MITM or memory analysis.
 */
package stubs.xloader;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import it.iks.xmoresdk.android.CFSecurityLibraryException;
import it.iks.xmoresdk.android.CFSecurityLibraryRawChecks;
import it.iks.xmoresdk.android.XMoreToken;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CFSecurityLibraryRawChecks.class)
public class ShadowCFSecurityLibraryRawChecks {

    private final Set<String> started = new HashSet<>();
    /** The key this library instance signs its packets with. */
    private final byte[] signingKey = new byte[32];

    public ShadowCFSecurityLibraryRawChecks() {
        new SecureRandom().nextBytes(signingKey);
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected void XMalwareEngineStart(Context context, boolean prefetch) throws CFSecurityLibraryException {
        start("malware engine", context);
    }

    @Implementation
    protected void XMalwareEngineStop() throws CFSecurityLibraryException {
        stop("malware engine");
    }

    @Implementation
    protected void XMemoryAnalysisStart(Context context) throws CFSecurityLibraryException {
        start("memory analysis", context);
    }

    @Implementation
    protected void XMemoryAnalysisStop() throws CFSecurityLibraryException {
        stop("memory analysis");
    }

    @Implementation
    protected void XSecMitmFacadeStart() throws CFSecurityLibraryException {
        started.add("MITM facade");
    }

    @Implementation
    protected void XSecMitmFacadeStop() throws CFSecurityLibraryException {
        stop("MITM facade");
    }

    @Implementation
    protected void XSecUdiFacadeStart(Context context) throws CFSecurityLibraryException {
        start("UDI facade", context);
    }

    @Implementation
    protected void XStartSampling(Activity activity) throws CFSecurityLibraryException {
        start("lifecycle sampling", activity);
    }

    @Implementation
    protected void XStopSampling() throws CFSecurityLibraryException {
        stop("lifecycle sampling");
    }

    @Implementation
    protected XMoreToken XSecCreateMorePkt(Context context, String sTag) throws CFSecurityLibraryException {
        return XSecCreateMorePktWithTagAndMetadata(context, sTag, "", new HashMap<>());
    }

    /**
     * The token is a digest of the transaction id, tag, data and metadata; the signature is an
     * HMAC of the transaction id and token under this instance's key.
     */
    @Implementation
    protected XMoreToken XSecCreateMorePktWithTagAndMetadata(Context context, String sTag, String transactionData,
            HashMap<String, String> metadataMap) throws CFSecurityLibraryException {
        requireContext(context, "packet creation");
        String txi = UUID.randomUUID().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : new String[]{txi, sTag, transactionData}) {
                digest.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            for (Map.Entry<String, String> entry : new TreeMap<>(metadataMap).entrySet()) {
                digest.update((entry.getKey() + "=" + entry.getValue()).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            String tkn = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            String sig = Base64.encodeToString(mac.doFinal((txi + tkn).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return new XMoreToken(txi, tkn, sig);
        } catch (GeneralSecurityException e) {
            throw new CFSecurityLibraryException("packet creation failed", e);
        }
    }

    private void start(String facility, Context context) throws CFSecurityLibraryException {
        requireContext(context, facility);
        started.add(facility);
    }

    private void stop(String facility) throws CFSecurityLibraryException {
        if (!started.remove(facility)) {
            throw new CFSecurityLibraryException(facility + " is not started");
        }
    }

    private static void requireContext(Context context, String facility) throws CFSecurityLibraryException {
        if (context == null) {
            throw new CFSecurityLibraryException(facility + " needs a context");
        }
    }
}
