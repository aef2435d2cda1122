package com.obdavia.smartauthentication;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main module object. It represents the highest-level handle for the module, allowing for generating
 * OTP or token data. It attempts to act as a wrapper around all internal components, grouping all
 * logic in a single interface for external usage.
 */
public class SmartAuthenticator {
    static {
        // The native library must be loaded before any native method in this package is called,
        // including NativeStrings' static initializers.
        try {
            System.loadLibrary("xsalib");
        } catch (Exception e) {
            Log.e("SA", "Unable to load native library");
        }
    }

    /**
     * This is the singleton, assigned only inside the class lock in the getInstance methods.
     */
    public static SmartAuthenticator instance = null;
    /**
     * Only the synchronous constructor writes this value. It stays 0 if the instance was created
     * another way.
     */
    public static int initError = 0;
    /**
     * Holds an offline path to internal storage.
     */
    public String storagePath;
    public URL serverUrl = null;
    /**
     * Holds context information for the current application.
     */
    public SdkContext sdkContext;

    /**
     * Constructor, automatically initializes all internal components necessary for normal module
     * operation.
     *
     * @param act Current main activity. Used to extract context information.
     */
    public SmartAuthenticator(Activity act, URL url, ICertificateResponse response) {
        // Order matters here. The SDK context is attached and started first, then the storage path
        // is resolved, then the token database is initialized, and the executor is ready before
        // the certificate request runs.
        serverUrl = url;
        sdkContext = SdkContext.getInstance();

        //attach and start the SDK context
        sdkContext.attach(act);
        sdkContext.start();

        //get our offline path and store it
        File dir = act.getFilesDir();
        storagePath = dir.getAbsolutePath();

        // The return value is discarded here. The same call is repeated wherever the device ID is
        // needed.
        DeviceInfo.decodeValue(storagePath);

        //start storage
        TokenDatabase.getInstance().initialize(storagePath);

        //start and pass activity context to the background executor service
        BackgroundExecutor.init(act.getApplicationContext());

        fetchCertificate(response);
    }

    /**
     * Unlike the other constructor, this one does not call BackgroundExecutor.init. It refreshes
     * the certificate on the calling thread and keeps the result in initError.
     */
    public SmartAuthenticator(Activity act, URL url) {
        serverUrl = url;
        sdkContext = SdkContext.getInstance();

        //attach and start the SDK context
        sdkContext.attach(act);
        sdkContext.start();

        //get our offline path and store it
        File dir = act.getFilesDir();
        storagePath = dir.getAbsolutePath();

        DeviceInfo.decodeValue(storagePath);

        //start storage
        TokenDatabase.getInstance().initialize(storagePath);

        //refresh server certificate
        AuthClient serverClient = new AuthClient(serverUrl);
        initError = serverClient.refreshCertificate();
    }

    /**
     * Hashes the given input.
     *
     * @return Hex representation of the digest.
     */
    public static String hashingHelper(String str) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance(NativeStrings.decode(4));
        byte[] dgst = instance.digest(str.getBytes());
        return SignedMessage.toHex(dgst);
    }

    /**
     * Obtains a single instance of the {@link SmartAuthenticator} object. If this object is not initialized,
     * then it will be.
     *
     * @param act Current main activity, if any. Used to extract necessary context information.
     * @return Single instance of the {@link SmartAuthenticator} object.
     */
    public static SmartAuthenticator getInstance(Activity act, URL url) {
        // act and url are used only on the first call. Later calls return the existing instance
        // and ignore their arguments, including a different URL.
        synchronized (SmartAuthenticator.class) {
            if (instance == null) {
                instance = new SmartAuthenticator(act, url, null);
            }
        }

        return instance;
    }

    /**
     * Obtains a single instance of the {@link SmartAuthenticator} object. If this object is not initialized,
     * then it will be, passing the given callback to the certificate request.
     *
     * @param act      Current main activity, if any. Used to extract necessary context information.
     * @param response Callback for the certificate request.
     * @return Single instance of the {@link SmartAuthenticator} object.
     */
    public static SmartAuthenticator getInstance(Activity act, URL url, ICertificateResponse response) {
        synchronized (SmartAuthenticator.class) {
            if (instance == null) {
                instance = new SmartAuthenticator(act, url, response);
            }
        }

        return instance;
    }

    /**
     * Obtains a single instance of the {@link SmartAuthenticator} object. If this object is not initialized,
     * then it will be, refreshing the server certificate in the calling thread.
     *
     * @param act Current main activity, if any. Used to extract necessary context information.
     * @return Single instance of the {@link SmartAuthenticator} object along with the initialization error.
     */
    public static SmartAuthenticatorResponse getInstanceSync(Activity act, URL url) {
        // initError reflects the synchronous construction, or 0 if the instance was first built by
        // another getInstance.
        synchronized (SmartAuthenticator.class) {
            if (instance == null) {
                instance = new SmartAuthenticator(act, url);
            }
        }

        return new SmartAuthenticatorResponse(instance, initError);
    }

    /**
     * Requests a server certificate from the server.
     */
    public final void fetchCertificate(ICertificateResponse response) {
        //request a certificate from the server
        AuthClient serverClient = new AuthClient(serverUrl);
        serverClient.requestCertificate(response);
    }

    /**
     * Decrypts the given message with the key pair of the selected software token and extracts a
     * nested field from its JSON payload.
     *
     * @param tknID Software token ID to use.
     * @param usrID Unique user ID used to make it easier to find a specific software token.
     * @param msg   Message to be decrypted.
     */
    public String extractChallenge(String tknID, String usrID, String msg) {
        // Returns null in each of these cases: no server public key, a missing or empty key pair,
        // a storage exception, a failed decrypt, or a payload without the expected fields.
        TokenDatabase tokenDb = TokenDatabase.getInstance();
        String pbk = AuthClient.getPublicKey();
        if (pbk.equals("")) {
            return null;
        }

        String keyPair;
        try {
            keyPair = tokenDb.fetchKeyPair(tknID, usrID);
            if (keyPair == null) {
                return null;
            }

            if (keyPair.equals("")) {
                return null;
            }
        } catch (SAInternalComponentException e) {
            return null;
        }

        //decrypt the message with the token's private key
        SignedMessage signer = new SignedMessage(pbk, TokenDatabase.extractPrivateKey(keyPair), null, true);
        String dec = signer.decrypt(msg);
        if (dec != null && !dec.equals("")) {
            try {
                // The decrypted payload is nested. The outer field holds JSON text, which is
                // parsed again to read the inner field.
                JSONObject json = new JSONObject(dec);
                dec = json.getString(NativeStrings.decode(40));
                json = new JSONObject(dec);
                dec = json.getString(NativeStrings.decode(41));

                return dec;
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Calls {@link #generateOTPWithMetadata(String, String, String, String, String, String, JSONObject, IOTPResponse)}
     * with no additional metadata in the request data.
     *
     * @param tokenID     ID of the software token to be used in the OTP generation.
     * @param userID      User ID associated with the given software token.
     * @param txType      Transaction type for the given software token use.
     * @param txID        Transaction ID.
     * @param txDetails   Transaction details.
     * @param txChallenge Transaction challenge.
     * @param callback    Callback object to call once the OTP has been generated.
     */
    public void generateOTP(String tokenID, String userID, String txType, String txID, String txDetails, String txChallenge, IOTPResponse callback) {
        generateOTPWithMetadata(tokenID, userID, txType, txID, txDetails, txChallenge, null, callback);
    }

    /**
     * The token is set only when generateOtp returns 0. Otherwise the response carries no token.
     */
    public OTPResponse generateOTPSync(String tokenID, String userID, String txType, String txID, String txDetails, String txChallenge) {
        return generateOTPWithMetadataSync(tokenID, userID, txType, txID, txDetails, txChallenge, null);
    }

    /**
     * Generates a new OTP value as a request to the server. A new AuthToken will be the result
     * of this call if no errors were detected. This method runs in the background, and the result
     * will be returned to the caller using their {@link IOTPResponse} object.
     *
     * @param tokenID     ID of the software token to be used in the OTP generation.
     * @param userID      User ID associated with the given software token.
     * @param txType      Transaction type for the given software token use.
     * @param txID        Transaction ID.
     * @param txDetails   Transaction details.
     * @param challenge   Transaction challenge.
     * @param jsonRequest Optional request metadata, JSON-formatted, attached to the request.
     * @param callback    Callback object to call once the OTP has been generated.
     */
    public void generateOTPWithMetadata(String tokenID, String userID, String txType, String txID, String txDetails, String challenge, JSONObject jsonRequest, IOTPResponse callback) {
        // Metadata must be attached before submission, because the task may start running as soon
        // as it is submitted.
        OtpRequest task = new OtpRequest(tokenID, userID, txType, txID, txDetails, challenge, callback);

        //attach metadata, if we have any
        if (jsonRequest != null) {
            task.setRequestData(jsonRequest);
        }

        //send task to the background executor
        BackgroundExecutor.submit(task);
    }

    public OTPResponse generateOTPWithMetadataSync(String tokenID, String userID, String txType, String txID, String txDetails, String challenge, JSONObject jsonRequest) {
        OtpRequest task = new OtpRequest(tokenID, userID, txType, txID, txDetails, challenge, null);

        //attach metadata, if we have any
        if (jsonRequest != null) {
            task.setRequestData(jsonRequest);
        }

        int err = task.generateOtp();
        OTPResponse resp = new OTPResponse();

        if (err == 0) {
            resp.token = task.getAuthToken();
        }

        return resp;
    }

    /**
     * Fetches a list of all software tokens installed on the given user, and of an optional type.
     *
     * @param usrID   User ID to which the software tokens belongs.
     * @param tknType Optional software token type to discriminate from the result. May be null.
     * @return Array of software token identifiers installed on the given user.
     */
    public SoftwareToken[] getInstalledSoftwareToken(String usrID, String tknType) {
        TokenDatabase tokenDatabase = TokenDatabase.getInstance();
        return tokenDatabase.getInstalledTokens(usrID, tknType);
    }

    /**
     * Creates a new software token in the background; the result is passed to the given callback.
     */
    public void newTokenWithData(String actToken, String password, String usrID, String cryptoAlg, ITokenResponse callback) {
        //send task to the background executor
        String deviceID = DeviceInfo.decodeValue(storagePath);
        // The device ID is recomputed from the storage path on every call.
        BackgroundExecutor.submit(new TokenRequest(actToken, password, usrID, cryptoAlg, deviceID, serverUrl, callback));
    }

    public TokenResponse newTokenWithDataSync(String actToken, String password, String usrID, String cryptoAlg) {
        String deviceID = DeviceInfo.decodeValue(storagePath);
        TokenRequest task = new TokenRequest(actToken, password, usrID, cryptoAlg, deviceID, serverUrl, null);

        // txi and token are filled only when execute returns 0.
        int err = task.execute();
        TokenResponse resp = new TokenResponse();

        if (err == 0) {
            resp.txi = task.getSessionTicket();
            resp.token = task.getToken();
        }

        return resp;
    }

    /**
     * Revokes the selected software token.
     *
     * @param tokenId Software token ID to be revoked.
     * @return True if software token was revoked, false otherwise.
     */
    public boolean revokeSoftwareToken(String tokenId) {
        TokenDatabase tokenDatabase = TokenDatabase.getInstance();
        return tokenDatabase.revokeToken(tokenId);
    }

    /**
     * Revokes all software tokens associated with the given user.
     *
     * @param id ID associated with the user.
     * @return True if any software tokens were revoked, false otherwise.
     */
    public boolean revokeAllSoftwareTokens(String id) {
        TokenDatabase tokenDatabase = TokenDatabase.getInstance();
        return tokenDatabase.revokeAllTokens(id);
    }

    public boolean updateKeyForUser(String usrID, String oldKeyCrypt, String newKeyCrypt) {
        TokenDatabase tokenDatabase = TokenDatabase.getInstance();
        return tokenDatabase.updateKey(usrID, oldKeyCrypt, newKeyCrypt);
    }

    /**
     * Resets the current token database and initializes it again on the stored path.
     */
    public void wipeDatabase() {
        // reset drops the singleton and clears native state. This class keeps no database
        // reference, so later getInstance calls see the new object initialized on the same path.
        TokenDatabase.reset();
        TokenDatabase.getInstance().initialize(storagePath);
    }

    /**
     * Attempts to delete a user's secure storage entry.
     *
     * @param usrID User to wipe from storage.
     * @return True if user was wiped from secure storage, false otherwise.
     */
    public boolean wipeSecureStorageForUser(String usrID) {
        return TokenDatabase.getInstance().deleteSecureStorage(usrID);
    }
}
