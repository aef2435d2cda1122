/*
 * Connects a Cordova web app to fingerprint authentication and to an encrypted key-value store.
 * initialize picks one backend: the platform FingerprintManager when fingerprint hardware is
 * detected, otherwise the Spass library. execute sets up storage on first use and then dispatches
 * the named action. Storage setup creates an RSA key pair under an alias derived from the package
 * name and opens a SharedPreferencesHandler. On either backend, a successful identification ends
 * in getKeyFromSecureStorage, which decrypts the stored entry and returns the clear text through
 * the callback. The Android path keeps the pending callback and arguments in static fields so the
 * dialog fragment's callbacks can reach that request.
 */
package com.veldetra.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;

public class SamsungPassPlugin extends CordovaPlugin {

    private static final String TAG = "SamsungPassPlugin";

    /**
     * Set only when the Android check in initialize fails, so this flag and
     * isFingerprintAndroidEnabled are never both true.
     */
    private boolean isFingerprintSpassEnabled = false;
    private String mLangCode = "it_IT";
    private boolean isFingerprintAndroidEnabled = false;
    private Spass mSpass;
    private SpassFingerprint mSpassFingerprint;
    private FingerprintManager mFingerPrintManager;
    /**
     * Holds the most recent Android identify request; a second request made before the first
     * finishes replaces it, so onAuthenticated, onCancelled and onError answer the later one.
     */
    public static CallbackContext mCallbackContext;
    public static JSONArray mArgsAuth;
    private static final String DIALOG_FRAGMENT_TAG = "FpAuthDialog";
    private static final int PERMISSIONS_REQUEST_FINGERPRINT = 346437;
    public FingerprintAuthenticationDialogFragment mFragment;
    public static String packageName;

    public static boolean mDisableBackup = true;
    public static int mMaxAttempts = 3;
    /**
     * The Spass path passes this title to setDialogTitle before showing its dialog.
     */
    public static String mDialogTitle = "Accedi con la tua Impronta Digitale";
    public static String mDialogHint;
    public static String mDialogMessage;

    private volatile CallbackContext initContext;
    /**
     * Static, so one successful setup in execute covers every instance of the plugin in the
     * process.
     */
    private static boolean storageInitialized;
    private SharedPreferencesHandler PREFS;
    /**
     * Package name plus ".MIB"; for package com.example.app the RSA entry is "com.example.app.MIB"
     * and the preferences store is "com.example.app.MIB_SS".
     */
    private String ALIAS;
    private String SUPPORTS_NATIVE_AES;

    /**
     * Returns true only on API 23 or later, when Spass initializes and reports the
     * DEVICE_FINGERPRINT feature; only then is mSpassFingerprint created. Registered fingers are
     * not checked here.
     */
    private boolean isSpassFingerprintSupported() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "Fingerprint Service is not supported in the device (SDK lower than 23).");
            return false;
        }

        this.mSpass = new Spass();
        try {
            this.mSpass.initialize(getContext());
            Log.d(TAG, "Spass was Initialized");
        } catch (SsdkUnsupportedException e) {
            Log.d(TAG, "Spass could not initialize" + e);
            return false;
        }

        if (this.mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
            this.mSpassFingerprint = new SpassFingerprint(getContext());
        } else {
            return false;
        }

        return true;
    }

    private boolean isAndroidFingerprintSupported() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(TAG, "Fingerprint Service is not supported in the device (SDK lower than 23).");
            return false;
        }
        // getSystemService(Class) exists only from API 23, which the version check above
        // guarantees.
        this.mFingerPrintManager = this.cordova.getActivity().getApplicationContext()
                .getSystemService(FingerprintManager.class);
        Log.d(TAG, "Android Fingerprint was Initialized");
        // Stored in a static field, so the last instance initialized sets the value for all
        // instances.
        this.packageName = this.cordova.getActivity().getApplicationContext().getPackageName();

        // Only hardware presence is checked here. Enrolled fingers are checked later, in
        // checkForRegisteredFingersAndroid. A device without the fingerprint feature has no
        // FingerprintManager.
        return this.mFingerPrintManager != null && this.mFingerPrintManager.isHardwareDetected();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The platform API is tried first; Spass is probed only as a fallback.
        this.isFingerprintAndroidEnabled = this.isAndroidFingerprintSupported();

        if(!this.isFingerprintAndroidEnabled) {
          this.isFingerprintSpassEnabled = this.isSpassFingerprintSupported();
        }

        if(!this.isFingerprintAndroidEnabled && !this.isFingerprintSpassEnabled) {
            Log.d(TAG, "Fingerprint not supported.");
        } else {
            Log.d(TAG, "Fingerprint supported.");
        }
    }
    @Override
    public void onResume(boolean multitasking){

    }
    /**
     * Returns false for an unknown action so Cordova reports it as invalid. Otherwise it returns
     * true, and the result arrives through the callback, often later from a worker thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Plugin Method Called: " + action);

        // The flag is static, so the first call on any instance sets up storage for all instances.
        // If setup fails, the error callback fires and the action is not run.
        if (!this.storageInitialized) {
            this.storageInitialized = this.initSecureStorage();

            if (!this.storageInitialized) {
                callbackContext.error("Unable to initialize secure storage.");
                return true;
            } else {
                Log.d(TAG, "Fingerprint storage was Initialized(secureStorage: )");
            }
        }

        // Routes to whichever backend initialize selected.
        if (action.equals("checkSamsungPassSupport")) {
            checkFingerprintSupport(args, callbackContext);
        } else if (action.equals("checkForRegisteredFingers")) {
            this.checkForSpassRegisteredFingers(args, callbackContext);
        } else if (action.equals("startIdentifyWithDialog")) {
            if(this.isFingerprintSpassEnabled) {
                startIdentifyWithDialogSpass(args, callbackContext);
            } else if(this.isFingerprintAndroidEnabled) {
                startIdentifyWithDialogAndroid(args, callbackContext);
            } else {
                callbackContext.error("No Fingerprint available on device.");
            }
        }else if (action.equals("setKeySS")) {
            this.setKeyIntoSecureStorage(args, callbackContext);
        } else if (action.equals("removeKeySS")) {
            this.removeKeyFromSecureStorage(args, callbackContext);
		}
        else {
            return false;
        }
        return true;
    }

    private void checkFingerprintSupport(JSONArray argsAuth, final CallbackContext callbackContext) {
        Log.d(TAG, "checkFingerprintSupport");

        if(this.isFingerprintSpassEnabled) {
            this.checkForSpassRegisteredFingers(argsAuth, callbackContext);
        } else if(this.isFingerprintAndroidEnabled) {
            this.checkAndroidFingerprintSupport(argsAuth, callbackContext);
        } else {
            callbackContext.error("No Fingerprint available on device.");
        }
    }

    /**
     * If permission is missing and no rationale is needed, the system permission request is
     * started and the callback is not completed on that branch. The caller must call again once
     * permission is granted.
     */
    private void checkAndroidFingerprintSupport(JSONArray argsAuth, final CallbackContext callbackContext) {
        // Confirm we have access to fingerprint hardware
        if (ContextCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this.cordova.getActivity(), android.Manifest.permission.USE_FINGERPRINT)) {
                Log.e(TAG, "Fingerprint permission denied. Show request permission rationale.");
                callbackContext.error("Android 6 FINGERPRINT_PERMISSION_DENIED_SHOW_REQUEST");
                return;
            } else {
                ActivityCompat.requestPermissions(this.cordova.getActivity(),
                        new String[]{android.Manifest.permission.USE_FINGERPRINT},
                        this.PERMISSIONS_REQUEST_FINGERPRINT);

                return;
            }
        }

        // Reached only with the permission granted, which hasEnrolledFingerprints needs to avoid a
        // SecurityException.
        boolean hasRegisteredFingers = this.checkForRegisteredFingersAndroid();

        if(hasRegisteredFingers) {
            callbackContext.success();
        } else {
            callbackContext.error("No fingers registered");
        }
    }

    /**
     * Calls mFingerPrintManager without a null check. It is reached only through
     * checkFingerprintSupport when isFingerprintAndroidEnabled is true, and that flag implies a
     * non-null manager.
     */
    private boolean checkForRegisteredFingersAndroid() throws SecurityException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean hasRegisteredFinger = false;
        if (this.mFingerPrintManager.isHardwareDetected()) {
            if (this.mFingerPrintManager.hasEnrolledFingerprints()) {
                hasRegisteredFinger = true;
            }
        }

        return hasRegisteredFinger;
    }

    private void checkForSpassRegisteredFingers(JSONArray argsAuth, final CallbackContext callbackContext) {
        Log.d(TAG, "checkForRegisteredFingers");
        // Without Spass (the Android path, or no fingerprint at all) there are no Spass fingers.
        if(mSpassFingerprint != null && mSpassFingerprint.hasRegisteredFinger()) {
            callbackContext.success();
        } else {
            callbackContext.error("Error");
        }
    }

    /**
     * Any status other than STATUS_AUTHENTIFICATION_SUCCESS, including cancellation, is reported
     * as the plain error "Error". On success, args[0] names the entry to decrypt.
     */
    private void startIdentifyWithDialogSpass(final JSONArray argsFinal, final CallbackContext callbackContextFinal) {
        SpassFingerprint.IdentifyListener mListener = new SpassFingerprint.IdentifyListener() {
            @Override
            public void onFinished(int eventStatus) {
                Log.d(TAG, "identify finished : reason=" + eventStatus);

                if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                    Log.d(TAG, "onFinished() : Identify authentification Success");
                    try {
                        SamsungPassPlugin.this.getKeyFromSecureStorage(argsFinal, callbackContextFinal);
                    } catch (JSONException e) {
                        callbackContextFinal.error("Error get credentials" + e.getMessage());
                    }
                } else {
                    Log.d(TAG, "onFinished() : Authentification Fail for identify");

                    callbackContextFinal.error("Error");
                }

            }

            @Override
            public void onReady() {
            }

            @Override
            public void onStarted() {
            }
        };

        mSpassFingerprint.setDialogTitle(mDialogTitle, 0);
        mSpassFingerprint.startIdentifyWithDialog(getContext(), mListener, false);
    }

    /**
     * The statics must be set before the dialog is shown, because the fragment reports back
     * through onAuthenticated, onCancelled or onError, and those read only these statics.
     */
    private void startIdentifyWithDialogAndroid(final JSONArray argsAuth, final CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        mArgsAuth = argsAuth;
        // Dialog fragments must be created and shown on the UI thread; execute is not called on
        // it.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragment = new FingerprintAuthenticationDialogFragment();
                mFragment.setCancelable(true);
                // Looks the plugin up under its registered name so the fragment calls back into
                // the instance Cordova manages.
                mFragment.myPlugin = (SamsungPassPlugin) webView.getPluginManager().getPlugin("SamsungPassPlugin");
                mFragment.show(cordova.getActivity().getFragmentManager(), DIALOG_FRAGMENT_TAG);
            }
        });
    }

    /**
     * withPassword and result are not used; success always leads to decrypting the entry named by
     * mArgsAuth[0].
     */
    public void onAuthenticated(boolean withPassword,
                                FingerprintManager.AuthenticationResult result) {
        Log.d(TAG, "onFinished() : Identify authentification Success");
        try {
            getKeyFromSecureStorage(mArgsAuth, mCallbackContext);
        } catch (JSONException e) {
            mCallbackContext.error("Error get credentials" + e.getMessage());
        }
    }

    public void onCancelled() {
        mCallbackContext.error("FINGERPRINT_CANCELLED");
    }

    public void onError(CharSequence message) {
        mCallbackContext.error("PluginError.FINGERPRINT_ERROR");
        Log.e(TAG, message.toString());
    }

    /**
     * Returns false only if creating the key pair throws. An existing key pair is kept, so entries
     * written in earlier runs can still be decrypted.
     */
    private boolean initSecureStorage() {
        this.SUPPORTS_NATIVE_AES = (Build.VERSION.SDK_INT >= 21 ? "OK_NATIVE_AES" :
                "OK_NOT_NATIVE_AES");
        this.ALIAS = this.getContext().getPackageName() + ".MIB";
        this.PREFS = new SharedPreferencesHandler(this.ALIAS + "_SS", getContext());

        // Create the RSA key pair on first use
        if (!RSA.isEntryAvailable(this.ALIAS)) {
            try {
                RSA.createKeyPair(this.getContext(), this.ALIAS);
            } catch (Exception e) {
                Log.e(TAG, "Init failed :", e);
                return false;
            }
        }

        return true;
    }
    /**
     * The arguments are read on the calling thread, so a missing key or value throws JSONException
     * back to execute. The encryption runs on Cordova's thread pool.
     */
    public void setKeyIntoSecureStorage(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String key = args.getString(0);
        final String value = args.getString(1);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Create the Cipher
                    Cipher aesCipher = RSA.createCipher(Cipher.ENCRYPT_MODE, ALIAS);

                    // Encrypt
                    JSONObject result = AES.encrypt(aesCipher, value.getBytes(), "MIB".getBytes());

                    // Store the encrypted item
                    PREFS.store(key, result.toString());

                    // Callback
                    callbackContext.success();
                } catch (Exception e) {
                    Log.e(TAG, "Encrypt (RSA/AES) failed :", e);

                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Parsing and Base64 decoding happen on the calling thread, so malformed stored JSON throws
     * JSONException to the caller. Both fingerprint paths turn that into "Error get credentials"
     * plus the message. Only the RSA and AES work runs on the thread pool.
     */
    public void getKeyFromSecureStorage(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String temp;
        final String key = args.getString(0);

        // The static flag can be true while this instance's PREFS is still null, for example after
        // another instance set up storage. In that case setup runs again here, and its result is
        // not checked.
        if (this.PREFS==null || !this.storageInitialized) {
            this.initSecureStorage();
        }

        if ((temp = PREFS.fetch(key)) != null) {
            final JSONObject data = new JSONObject(temp);
            final byte[] encKey = Base64.decode(data.getString("key"), Base64.DEFAULT);
            final JSONObject value = data.getJSONObject("value");
            final byte[] cipherText = Base64.decode(value.getString("ct"), Base64.DEFAULT);
            final byte[] iv = Base64.decode(value.getString("iv"), Base64.DEFAULT);
            final byte[] additionalData = Base64.decode(value.getString("adata"), Base64.DEFAULT);

            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // Decrypt
                        byte[] decrypted = RSA.decrypt(encKey, ALIAS);

                        // Convert to string && callback
                        String clearText = new String(AES.decrypt(cipherText, decrypted, iv, additionalData));
                        callbackContext.success(clearText);
                    } catch (Exception e) {
                        Log.e(TAG, "Decrypt (RSA/AES) failed :", e);

                        callbackContext.error(e.getMessage());
                    }
                }
            });
        } else {
            // For key "token" the message is "Key [token] not found."
            callbackContext.error("Key [" + key + "] not found.");
        }
    }

    // Decrypts data using RSA
    public void decryptrsa(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Takes raw bytes from an ArrayBuffer argument and returns the decrypted bytes as a
        // default-charset string.
        final byte[] decryptMe = args.getArrayBuffer(0);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Decrypt
                    byte[] decrypted = RSA.decrypt(decryptMe, ALIAS);

                    // Convert to string && callback
                    callbackContext.success(new String(decrypted));
                } catch (Exception e) {
                    Log.e(TAG, "Decrypt (RSA) failed :", e);

                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    public void encryptrsa(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        final String encryptMe = args.getString(0);

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Encrypt
                    byte[] result = RSA.encrypt(encryptMe.getBytes(), ALIAS);

                    // Base64.DEFAULT inserts line breaks in long output, so the returned string
                    // can span several lines.
                    callbackContext.success(Base64.encodeToString(result, Base64.DEFAULT));
                } catch (Exception e) {
                    Log.e(TAG, "Encrypt (RSA) failed :", e);

                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    public void removeKeyFromSecureStorage(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Runs on the calling thread, unlike the encrypting store.
        String key = args.getString(0);
        this.PREFS.remove(key);

        callbackContext.success();
    }

    /**
     * Stores the value exactly as given, with no encryption, unlike setKeyIntoSecureStorage.
     */
    public void storeKeyFromSecureStorage(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        String value = args.getString(1);

        this.PREFS.store(key, value);

        callbackContext.success();
    }

    public void fetchKeyFromSecureStorage(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String temp;
        String key = args.getString(0);

        // Returns the raw stored string; for entries written by setKeyIntoSecureStorage, that is
        // the encrypted JSON and not the clear text.
        if ((temp = this.PREFS.fetch(key)) != null) {
            callbackContext.success(temp);
        } else {
            callbackContext.error("Key [" + key + "] not found.");
        }
    }

    public void keysFromSecureStorage(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Wraps PREFS.keys() in a JSONArray so the keys reach JavaScript as an array.
        callbackContext.success(new JSONArray(this.PREFS.keys()));
    }

    public void clearSecureStorage(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        this.PREFS.clear();

        callbackContext.success();
    }

    /*************************Utility methods*************************/
    private Context getContext() {
        // Uses the application context, so callers such as Spass and SharedPreferencesHandler are
        // not tied to the activity's lifecycle.
        return this.cordova.getActivity().getApplicationContext();
    }
}
