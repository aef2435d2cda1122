/*
 * Exercises SamsungPassPlugin through a fresh Host per test on two paths: Android fingerprint, set
 * up by androidDevice, and the stubbed Samsung Pass SDK, set up by samsungDevice. A call that
 * waits on the user returns null, and the device line that completes it returns the plugin's
 * answer. The last test calls the plugin's Java methods directly with its own callback ids and
 * reads their answers with await.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.veldetra.plugin.SamsungPassPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class SamsungPassPluginTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.quiet();
    }

    private String call(String action, String args) throws Exception {
        return host.call("SamsungPassPlugin", action, args);
    }

    /**
     * Hardware, enrolled fingers and permission are all needed for the Android path to reach the
     * dialog.
     */
    private void androidDevice(boolean enrolled) throws Exception {
        host.device("fingerprint-hardware", "true");
        host.device("fingerprints-enrolled", String.valueOf(enrolled));
        host.device("permission", "true");
    }

    /**
     * match makes the next Samsung identification succeed; any other word makes it fail.
     */
    private void samsungDevice(boolean fingers, boolean match) throws Exception {
        host.device("samsung", "true");
        host.device("samsung-fingers", String.valueOf(fingers));
        host.device("samsung-touch", match ? "match" : "other");
    }

    @Test
    public void androidSupportNeedsPermissionAndEnrolledFingers() throws Exception {
        host.device("fingerprint-hardware", "true");
        // With hardware but no permission, the plugin requests it and gives no answer, so call
        // returns null after its wait.
        assertNull(call("checkSamsungPassSupport", "[]"));
        assertEquals(Manifest.permission.USE_FINGERPRINT,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denied with rationale gives the SHOW_REQUEST error; granting then moves the check on to
        // enrolled fingers.
        host.device("permission", "false");
        assertEquals("ERROR \"Android 6 FINGERPRINT_PERMISSION_DENIED_SHOW_REQUEST\"", call("checkSamsungPassSupport", "[]"));
        host.device("permission", "true");
        assertEquals("ERROR \"No fingers registered\"", call("checkSamsungPassSupport", "[]"));
        host.device("fingerprints-enrolled", "true");
        assertEquals("OK \"OK\"", call("checkSamsungPassSupport", "[]"));
    }

    @Test
    public void samsungSupportNeedsRegisteredFingers() throws Exception {
        samsungDevice(false, true);
        // No Android hardware is set here, so both answers come from the Samsung stubs.
        assertEquals("ERROR \"Error\"", call("checkForRegisteredFingers", "[]"));
        host.device("samsung-fingers", "true");
        assertEquals("OK \"OK\"", call("checkSamsungPassSupport", "[]"));
    }

    @Test
    public void noFingerprintDeviceIsReported() throws Exception {
        ShadowContextImpl context = Shadow.extract(host.activity.getApplication().getBaseContext());
        // With the fingerprint service gone, both checks fail, each with its own message.
        context.removeSystemService(Context.FINGERPRINT_SERVICE);
        assertEquals("ERROR \"No Fingerprint available on device.\"", call("checkSamsungPassSupport", "[]"));
        assertEquals("ERROR \"Error\"", call("checkForRegisteredFingers", "[]"));
    }

    @Test
    public void storedValueComesBackAfterAMatchingTouch() throws Exception {
        androidDevice(true);
        assertEquals("OK \"OK\"", call("setKeySS", "[\"pin\", \"12345\"]"));
        // Showing the dialog leaves the call open, so null is expected; the matching touch then
        // releases it with the stored value.
        assertNull(call("startIdentifyWithDialog", "[\"pin\"]"));
        assertEquals("OK \"12345\"", host.device("touch", "match"));
    }

    @Test
    public void cancelAndFailedTouchesGiveErrors() throws Exception {
        androidDevice(true);
        call("setKeySS", "[\"pin\", \"12345\"]");
        assertNull(call("startIdentifyWithDialog", "[\"pin\"]"));
        // The cancel button reaches the plugin's onCancelled, which answers FINGERPRINT_CANCELLED.
        assertEquals("ERROR \"FINGERPRINT_CANCELLED\"", host.device("dialog-cancel", ""));

        assertNull(call("startIdentifyWithDialog", "[\"pin\"]"));
        // One fewer failed touch than mMaxAttempts keeps the dialog open; if mMaxAttempts were 3,
        // two touches give null and the third gives the error.
        for (int i = 1; i < SamsungPassPlugin.mMaxAttempts; i++) {
            assertNull(host.device("touch", "other"));
        }
        // The answer text is the plugin's own, not the "Too many failed attempts" that the dialog
        // passes to onError.
        assertEquals("ERROR \"PluginError.FINGERPRINT_ERROR\"", host.device("touch", "other"));
    }

    @Test
    public void samsungIdentifyAnswersTheStoredValueOrAnError() throws Exception {
        samsungDevice(true, true);
        call("setKeySS", "[\"pin\", \"12345\"]");
        // On the Samsung path identify answers within call, with no device line needed.
        assertEquals("OK \"12345\"", call("startIdentifyWithDialog", "[\"pin\"]"));
        // Only the next result changes and the stored value stays, so the failure comes from the
        // touch alone.
        host.device("samsung-touch", "other");
        assertEquals("ERROR \"Error\"", call("startIdentifyWithDialog", "[\"pin\"]"));
    }

    @Test
    public void removedOrUnknownKeysAreNotFound() throws Exception {
        samsungDevice(true, true);
        // A key never stored and one removed by removeKeySS give the same not-found error.
        assertEquals("ERROR \"Key [never] not found.\"", call("startIdentifyWithDialog", "[\"never\"]"));
        call("setKeySS", "[\"pin\", \"12345\"]");
        assertEquals("OK \"OK\"", call("removeKeySS", "[\"pin\"]"));
        assertEquals("ERROR \"Key [pin] not found.\"", call("startIdentifyWithDialog", "[\"pin\"]"));
        assertEquals("INVALID_ACTION \"Invalid action\"", call("unknown", "[]"));
    }

    @Test
    public void javaStorageCallsAndRsaRoundTrip() throws Exception {
        // One action goes through the bridge before the plugin's methods are called directly
        // below.
        call("removeKeySS", "[\"none\"]");
        SamsungPassPlugin plugin = (SamsungPassPlugin) host.pluginManager.getPlugin("SamsungPassPlugin");

        plugin.encryptrsa(args("[\"secret text\"]"), callback("enc"));
        // substring(3) drops "OK "; wrapping the rest in brackets lets JSONArray decode the JSON
        // string into the plain ciphertext text.
        String encrypted = new JSONArray("[" + host.await("enc", 3000).substring(3) + "]").getString(0);
        plugin.decryptrsa(args(new JSONArray().put(encrypted).toString()), callback("dec"));
        // Decryption must give back the exact text that was encrypted.
        assertEquals("OK \"secret text\"", host.await("dec", 3000));

        plugin.storeKeyFromSecureStorage(args("[\"k\", \"v\"]"), callback("store"));
        plugin.fetchKeyFromSecureStorage(args("[\"k\"]"), callback("fetch"));
        // A wait of 0 checks once, which relies on fetch having answered by the time its method
        // returns.
        assertEquals("OK \"v\"", host.await("fetch", 0));
        plugin.keysFromSecureStorage(args("[]"), callback("keys"));
        // Only k is listed, so the store holds nothing else from this test.
        assertEquals("OK [\"k\"]", host.await("keys", 0));
        plugin.clearSecureStorage(args("[]"), callback("clear"));
        plugin.fetchKeyFromSecureStorage(args("[\"k\"]"), callback("gone"));
        // After clear, the fetch fails with the same not-found error as an unknown key.
        assertEquals("ERROR \"Key [k] not found.\"", host.await("gone", 0));
    }

    private static CordovaArgs args(String json) throws Exception {
        return new CordovaArgs(new JSONArray(json));
    }

    private CallbackContext callback(String id) {
        // Uses the host's proxy webView, so answers are recorded under id just like bridge calls.
        return new CallbackContext(id, host.webView);
    }
}
