/*
 * Plays a Cordova app inside Robolectric: it builds an activity, reads plugin entries and
 * preferences from config.xml, and builds PluginManager on a dynamic-proxy CordovaWebView whose
 * sendPluginResult records every answer under its callback id. run splits a calls-file line into a
 * call, which execs an action under a new id and waits for it to finish, or a device line, which
 * changes Robolectric shadows or the Samsung SDK stub fields and then waits on the call still
 * open. await drives the main looper while plugins answer from other threads, which is why the
 * answer collections are concurrent.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Xml;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The app around the plugins, as the Cordova host example plays it: an activity, the plugins
 * registered from the project's config.xml, and a WebView whose JS bridge hands each call to
 * PluginManager.exec and receives the answers. It also plays the user and the device.
 */
public class Host {

    /**
     * A relative path, so the test must run with the project root as working directory.
     */
    private static final String CONFIG = "src/main/res/xml/config.xml";
    /**
     * A call gets three seconds to finish; a device line waits one second for the answer it may
     * release.
     */
    private static final long CALL_WAIT_MS = 3000;
    private static final long DEVICE_WAIT_MS = 1000;

    public final Activity activity;
    public final CordovaWebView webView;
    public final PluginManager pluginManager;
    private final CordovaPreferences preferences;
    private final PrintStream out;
    /**
     * Written from plugin threads and read by await on the test thread, hence a concurrent map of
     * copy-on-write lists.
     */
    private final Map<String, List<String>> answers = new ConcurrentHashMap<>();
    /** Calls whose callback is closed: their last answer did not keep it open. */
    private final Set<String> finished = ConcurrentHashMap.newKeySet();
    /**
     * The call that a later device line may release.
     */
    private String lastCallId;
    private int calls = 0;

    /** A fresh app process: static state from an earlier host is dropped. */
    public Host(PrintStream out) throws Exception {
        this.out = out;
        // Must run before pluginManager.init builds the plugins, or their static singletons would
        // carry over from an earlier host in the same JVM.
        resetProcessState();
        AndroidKeyStoreProvider.install();
        // setup() takes the activity through create, start and resume, so dialogs and permission
        // requests have a live activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader(CONFIG));
        parser.parse(xml);
        preferences = parser.getPreferences();

        // Only the methods named in onWebViewCall's switch do anything; every other CordovaWebView
        // method is a no-op.
        webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> onWebViewCall(method, args));
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
        pluginManager.init();
    }

    private Object onWebViewCall(Method method, Object[] args) {
        switch (method.getName()) {
            case "sendPluginResult":
                PluginResult result = (PluginResult) args[0];
                // getStatus gives the ordinal, turned back into the enum name; a result of status
                // OK and message "12345" is recorded as OK "12345", since getMessage gives the
                // JSON form.
                String answer = PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
                out.println("  <- " + args[1] + " " + answer);
                answers.computeIfAbsent((String) args[1], id -> new CopyOnWriteArrayList<>()).add(answer);
                // A result with keepCallback set leaves the call open, so await keeps waiting; a
                // call that answers three times counts as finished only after its last answer.
                if (!result.getKeepCallback()) {
                    finished.add((String) args[1]);
                }
                return null;
            case "getPluginManager":
                return pluginManager;
            case "getPreferences":
                return preferences;
            case "getContext":
                return activity;
            default:
                // Unhandled methods returning boolean must get false, because returning null for a
                // primitive return type would throw.
                return method.getReturnType() == boolean.class ? false : null;
        }
    }

    /** A host that prints nothing, for the tests. */
    public static Host quiet() throws Exception {
        return new Host(new PrintStream(OutputStream.nullOutputStream()));
    }

    /** One line of a calls file: "service action [args]" or "device what [value]". */
    public void run(String line) throws Exception {
        line = line.trim();
        // Blank lines and lines starting with # are skipped without being printed.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        // The limit of 3 keeps a JSON argument with spaces whole: SamsungPassPlugin setKeySS
        // ["pin", "1"] splits into service, action and the full array.
        String[] words = line.split("\\s+", 3);
        // rest is empty without a third word; the call below then sends [] as the argument list.
        String rest = words.length > 2 ? words[2] : "";
        if (words[0].equals("device")) {
            // A bad device line is printed and the run goes on with the next line instead of
            // failing the test.
            try {
                device(words[1], rest);
            } catch (RuntimeException e) {
                out.println("  (" + e.getMessage() + ")");
            }
        } else if (call(words[0], words[1], rest.isEmpty() ? "[]" : rest) == null) {
            // Null means the call was still open after CALL_WAIT_MS, for example waiting on a
            // touch; a later device line can still release it.
            out.println("  (no answer yet from " + lastCallId + ")");
        }
    }

    /**
     * Sends a call as the JS bridge does and returns its first answer once the call is finished, or
     * null when it did not finish in time.
     */
    public String call(String service, String action, String args) throws InterruptedException {
        // The counter is shared by all services, so an id such as More3 means the third call of
        // this host overall, not the third to More.
        lastCallId = service + (++calls);
        pluginManager.exec(service, action, lastCallId, args);
        return await(lastCallId, CALL_WAIT_MS);
    }

    /**
     * What the user or the device does; returns the answer that the last call then gets, if any.
     */
    public String device(String what, String value) throws InterruptedException {
        // Taken before the device change, since the change may finish the call; with no call or a
        // finished one, nothing is awaited and null is returned.
        String pending = lastCallId != null && !finished.contains(lastCallId) ? lastCallId : null;
        // Only "true" in any case and "match" count as yes; every other value, the empty one
        // included, is no.
        boolean yes = Boolean.parseBoolean(value) || value.equals("match");
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        switch (what) {
            case "fingerprint-hardware":
                fingerprints.setIsHardwareDetected(yes);
                break;
            case "fingerprints-enrolled":
                fingerprints.setHasEnrolledFingerprints(yes);
                break;
            case "permission":
                if (yes) {
                    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
                } else {
                    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
                    // Denied with the rationale flag set is the state the plugin reports as
                    // FINGERPRINT_PERMISSION_DENIED_SHOW_REQUEST.
                    shadowOf(activity.getPackageManager())
                            .setShouldShowRequestPermissionRationale(Manifest.permission.USE_FINGERPRINT, true);
                }
                break;
            case "touch":
                if (yes) {
                    // Reaches the plugin only if a dialog is resumed and has registered its
                    // authenticate callback.
                    fingerprints.authenticationSucceeds();
                } else {
                    fingerprints.authenticationFails();
                }
                break;
            // Clicks the negative button of the latest dialog; the cast fails if the latest dialog
            // is not an AlertDialog.
            case "dialog-cancel":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "samsung":
                Spass.samsungDevice = yes;
                break;
            case "samsung-fingers":
                SpassFingerprint.registeredFinger = yes;
                break;
            case "samsung-touch":
                SpassFingerprint.nextIdentifyStatus = yes ? SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS
                        : SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED;
                break;
            default:
                throw new IllegalArgumentException("unknown device line: " + what);
        }
        return pending == null ? null : await(pending, DEVICE_WAIT_MS);
    }

    /** Keeps the main looper going while the thread pools work, until the call is finished. */
    public String await(String callId, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        do {
            // Idling runs work posted to the main thread, such as dialog callbacks, which
            // Robolectric's paused looper would otherwise never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (finished.contains(callId)) {
                // Returns the first answer even when later ones exist; answers(callId) gives the
                // whole list.
                return answers.get(callId).get(0);
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Every answer that a finished call has had, in order. */
    public List<String> answers(String callId) {
        // Null for an id that has had no answer yet.
        return answers.get(callId);
    }

    private static void resetProcessState() {
        // Private static fields are cleared by reflection, public ones directly; this runs before
        // pluginManager.init creates the plugins.
        ReflectionHelpers.setStaticField(com.obdavia.more.cordova.More.class, "mChecks", null);
        ReflectionHelpers.setStaticField(com.obdavia.smartauthentication.cordova.SmartAuthentication.class,
                "mSmartAuthenticator", null);
        com.obdavia.smartauthentication.SmartAuthenticator.instance = null;
        com.obdavia.smartauthentication.SdkContext.instance = null;
        com.obdavia.smartauthentication.TokenDatabase.reset();
        ReflectionHelpers.setStaticField(com.veldetra.plugin.SamsungPassPlugin.class, "storageInitialized", false);
        // The Samsung stubs start as a non-Samsung device with no fingers and a failing next
        // touch, so tests opt in through device lines.
        Spass.samsungDevice = false;
        SpassFingerprint.registeredFinger = false;
        SpassFingerprint.nextIdentifyStatus = SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED;
    }
}
