/*
 * Bridges Cordova JavaScript calls to a SmartAuthenticator. execute lower-cases the action name,
 * rejects every action except initialise until the shared authenticator exists, and dispatches to
 * one handler per action. Each handler checks that the argument array has exactly the expected
 * length and reads its arguments on the calling thread. Most handlers then run the authenticator
 * call on Cordova's thread pool and report through the CallbackContext. Failures are JSON objects
 * built by the nested Error helper. The authenticator and endpoint are static, so every instance
 * of the plugin shares them.
 */
package com.obdavia.smartauthentication.cordova;

import com.obdavia.smartauthentication.IOTPResponse;
import com.obdavia.smartauthentication.ITokenResponse;
import com.obdavia.smartauthentication.AuthToken;
import com.obdavia.smartauthentication.SmartAuthenticator;
import com.obdavia.smartauthentication.SoftwareToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAuthentication extends CordovaPlugin {
    /**
     * Distinct codes sent as the "code" field of the plugin's own error objects; codes reported by
     * authenticator callbacks are passed through as they arrive instead.
     */
    private static final int PLUGIN_NOT_INITIALISED_ERR = 12587536;
    private static final int ACTION_NOT_FOUND_ERR       = 12587537;
    private static final int INVALID_ENDPOINT_ERR       = 12587539;
    private static final int REQUIRED_DATA_LEN_ERR      = 12587538;
    private static final int SINGLE_TOKEN_REVOKE_ERR    = 12587540;
    private static final int ALL_TOKEN_REVOKE_ERR       = 12587541;
    private static final int OTP_GENERATION_ERR         = 12587542;
    private static final int CHALLENGE_EXTRACTION_ERR   = 12587543;
    private static final int USERKEY_UPDATE_ERR         = 12587544;
    private static final int TOKEN_GENERATION_ERR       = 12587545;
    private static final int JSON_ARRAY_CONVERSION_ERR  = 12587546;
    private static final int USER_SECURE_STORAGE_DELETION_ERR = 12587547;
    private static final int NULL_TOKEN_ERR             = 12587548;


    /**
     * Set only by the thread-pool task in initialise and read by every other action; being static,
     * it outlives a single plugin instance, and a later initialise replaces it with whatever
     * getInstance returns for the new endpoint.
     */
    private static SmartAuthenticator mSmartAuthenticator;
    /**
     * Endpoint from the last initialise call whose URL parsed; it is assigned synchronously,
     * before the authenticator itself is created.
     */
    private static URL mSAEndpoint;

    /**
     * Returns true whenever the action was routed to a handler, even if that handler later reports
     * an error through the callback; false only for an uninitialised plugin or an unknown action,
     * and both of those also get an error callback.
     */
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Matching is case-insensitive, so "Generate_OTP" and "generate_otp" reach the same
        // handler.
        final String actionString = action.toLowerCase();
        // initialise is handled before the null check below because it is the call that creates
        // the authenticator.
        if (actionString.equals("initialise")) {
            this.initialise(data, callbackContext);
            return true; //EARLY RETURN
        }

        // Because initialise builds the authenticator on a background thread, an action sent
        // before initialise's success callback fires can still land here; callers should wait for
        // that callback.
        if (mSmartAuthenticator == null) {
            callbackContext.error(SmartAuthentication.Error.getJSONError("initialisation function not invoked", PLUGIN_NOT_INITIALISED_ERR));
            return false;
        }

        boolean valid = true;

        if (actionString.equals("new_software_token")) {
            this.newSoftwareToken(data, callbackContext);
        }
        else if (actionString.equals("get_user_software_token")) {
            this.getAllSoftwareTokens(data, callbackContext);
        }
        else if (actionString.equals("revoke_token")) {
            this.revokeSoftwareToken(data, callbackContext);
        }
        else if (actionString.equals("revoke_all_tokens")) {
            this.revokeAllSoftwareTokens(data, callbackContext);
        }
        else if (actionString.equals("wipe_database")) {
            this.wipeDatabase(callbackContext);
        }
        else if (actionString.equals("generate_otp")) {
            // Both OTP actions share one handler; the flag decides whether a seventh metadata
            // argument is required.
            this.generateOTP(data, callbackContext, false);
        }
        else if (actionString.equals("generate_otp_with_metadata")) {
            this.generateOTP(data, callbackContext, true);
        }
        else if (actionString.equals("extract_challenge")) {
            this.extractChallenge(data, callbackContext);
        }
        else if (actionString.equals("update_user_key")) {
            this.updateUserKey(data, callbackContext);
        }
        else if (actionString.equals("wipe_user_storage")) {
            this.wipeUserStorage(data, callbackContext);
        }
        else {
            callbackContext.error(SmartAuthentication.Error.getJSONError("invalid cordova action", ACTION_NOT_FOUND_ERR));
            valid = false;
        }

        return valid;
    }

    /**
     *
     *
     * @param data: 0 - sa endpoint
     * @param callbackContext
     * @throws JSONException
     */
    private void initialise(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Needs exactly one entry, the endpoint string; any other count fails with
        // REQUIRED_DATA_LEN_ERR before any state changes.
        if (!checkDataLength(data, 1, callbackContext)) { return; }

        //Get the data from the call
        URL saEndpoint;
        try {
            // Only URL syntax is checked here; a malformed string leaves both static fields
            // untouched.
            saEndpoint = new URL(data.getString(0));
        } catch (MalformedURLException e) {
            callbackContext.error(SmartAuthentication.Error.getJSONError("invalid endpoint URL provided", INVALID_ENDPOINT_ERR));
            return;
        }
        mSAEndpoint = saEndpoint;

        //provide data to the SA Singleton
        this.cordova.getThreadPool().execute(() -> {
            // getInstance runs off the calling thread, so mSmartAuthenticator stays null, or keeps
            // its previous value, until this task finishes; success is sent only after the
            // assignment.
            mSmartAuthenticator = SmartAuthenticator.getInstance(cordova.getActivity(), saEndpoint);
            callbackContext.success();
        });
    }

    /**
     * 4 strings: id, pwd, tag, userkey
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */
    private void newSoftwareToken(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Exactly four strings in the order id, password, tag, user key; they are read before
        // dispatch, so a JSONException surfaces synchronously from execute rather than on the pool
        // thread.
        if (!checkDataLength(data, 4, callbackContext)) { return; }

        //Get the data from the call
        final String id = data.getString(0);
        final String password = data.getString(1);
        final String tag = data.getString(2);
        final String userKey = data.getString(3);

        //generate the token
        this.cordova.getThreadPool().execute(() -> mSmartAuthenticator.newTokenWithData(id, password, tag, userKey, new ITokenResponse() {
            @Override
            public void onError(int iError) {
                // The authenticator's own error code is forwarded unchanged; if it is 0, the error
                // object carries only the message.
                callbackContext.error(Error.getJSONError("token initialisation failed", iError));
            }

            @Override
            public void onSuccess(String sInitializationTXI, SoftwareToken softwareToken) {
                // Success yields {"id": token id, "txi": the initialisation string from the
                // callback}.
                JSONObject jSoftwareToken = new JSONObject();
                try {
                    jSoftwareToken.put("id", softwareToken.id);
                    jSoftwareToken.put("txi", sInitializationTXI);
                } catch (JSONException e) {
                    //Should never happen
                    callbackContext.error(Error.getJSONError("failed response generation", TOKEN_GENERATION_ERR));
                    return;
                }
                callbackContext.success(jSoftwareToken);
            }
        }));
    }

    /**
     * 2 strings: tag, userkey
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */
    private void getAllSoftwareTokens(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Exactly two strings: tag, then user key.
        if (!checkDataLength(data, 2, callbackContext)) { return; }

        //Get the data from the call
        final String tag = data.getString(0);
        final String userKey = data.getString(1);

        //Get the tokens

        this.cordova.getThreadPool().execute(() -> {
            // The success payload is a JSON array of token ids in the order the authenticator
            // returned them; for example, two tokens give ["idA", "idB"] and an empty array gives
            // [].
            SoftwareToken[] tokens = mSmartAuthenticator.getInstalledSoftwareToken(tag, userKey);
            String[] ids = new String[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i] == null) {
                    callbackContext.error(Error.getJSONError("returned null software token", NULL_TOKEN_ERR));
                }
                else {
                    ids[i] = tokens[i].id;
                }
            }
            callbackContext.success(new JSONArray(Arrays.asList(ids)));
        });


    }

    /**
     * 2 entries expected, the first being the id
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */
    private void revokeSoftwareToken(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Exactly two entries are required, and the token id is taken from the first.
        if (!checkDataLength(data, 2, callbackContext)) { return; }

        //Get the data from the call
        final String id = data.getString(0);

        //revoke the token
        this.cordova.getThreadPool().execute(() -> {
            // revokeSoftwareToken returns a boolean rather than using a callback, so its result is
            // reported from this same pool task.
            final boolean bSuccess = mSmartAuthenticator.revokeSoftwareToken(id);
            if (!bSuccess) {
                callbackContext.error(SmartAuthentication.Error.getJSONError("revoke of token \"" + id + "\" failed", SINGLE_TOKEN_REVOKE_ERR));
            }
            callbackContext.success();
        });
    }

    /**
     * 1 string: user key
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */
    private void revokeAllSoftwareTokens(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // One string: the user key whose tokens are all revoked.
        if (!checkDataLength(data, 1, callbackContext)) { return; }

        //Get the data from the call
        final String userKey = data.getString(0);

        //revoke the tokens
        this.cordova.getThreadPool().execute(() -> {
            final boolean bSuccess = mSmartAuthenticator.revokeAllSoftwareTokens(userKey);
            if (!bSuccess) {
                callbackContext.error(Error.getJSONError("revoke of all tokens failed", ALL_TOKEN_REVOKE_ERR));
            }
            callbackContext.success();
        });
    }

    /**
     * Unlike most handlers, this runs directly on the thread that called execute, not on Cordova's
     * thread pool, and reports success as soon as wipeDatabase returns; it takes no arguments, so
     * entries in data are ignored.
     */
    private void wipeDatabase(final CallbackContext callbackContext) throws JSONException {
        mSmartAuthenticator.wipeDatabase();
        callbackContext.success();
    }

    /**
     * Also runs on the calling thread; needs one string, the user key, and reports
     * USER_SECURE_STORAGE_DELETION_ERR when the authenticator returns false.
     */
    private void wipeUserStorage(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (!checkDataLength(data, 1, callbackContext)) { return; }

        //Get the data from the call
        final String userKey = data.getString(0);

        if (!mSmartAuthenticator.wipeSecureStorageForUser(userKey)) {
            callbackContext.error(Error.getJSONError("Error during user secure storage deletion", USER_SECURE_STORAGE_DELETION_ERR));
            return;
        }
        callbackContext.success();
    }

    /**
     * Gets 6 strings for the base generateOTP (check Android library for params), and 7 for the overload (needed if metadata are sent):
     * transactionData, script, transactionId, userKey, languageTag, tag
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */

    private void generateOTP(final JSONArray data, final CallbackContext callbackContext, final boolean bWithMetadata) throws JSONException {
        // The length must match the flag exactly: generate_otp with 7 entries, or
        // generate_otp_with_metadata with 6, is rejected as a length error.
        if (!checkDataLength(data, bWithMetadata ? 7 : 6, callbackContext)) { return; }

        //Get the data from the call
        final String transactionData = data.getString(0);
        final String script = data.getString(1);
        final String transactionId = data.getString(2);
        final String userKey = data.getString(3);
        final String languageTag = data.getString(4);
        final String tag = data.getString(5);
        // Index 6 must hold a JSON object, not a string; otherwise getJSONObject throws
        // JSONException, which propagates out of execute.
        final JSONObject metadata = bWithMetadata? data.getJSONObject(6) : null;

        //Compute the OTP
        this.cordova.getThreadPool().execute(() -> {
            // One response object serves both generateOTP variants, so both report errors and
            // results the same way.
            IOTPResponse otpResponse = new IOTPResponse() {
                @Override
                public void onError(int iError) {
                    callbackContext.error(Error.getJSONError("OTP generation failed", iError));
                }

                @Override
                public void onSuccess(AuthToken authToken) {
                    // Success yields {"otp", "txi", "tkn"}, taken from the AuthToken's getters.
                    JSONObject jOTP = new JSONObject();
                    try {
                        jOTP.put("otp", authToken.getOtp());
                        jOTP.put("txi", authToken.getTxi());
                        jOTP.put("tkn", authToken.getToken());
                    } catch (JSONException e) {
                        //Should never happen
                        callbackContext.error(Error.getJSONError("failed OTP response generation", OTP_GENERATION_ERR));
                        return;
                    }
                    callbackContext.success(jOTP);
                }
            };
            // metadata is non-null whenever the flag is set, since getJSONObject would have thrown
            // otherwise, so the overload is chosen by the action alone.
            if (bWithMetadata && metadata != null) {
                mSmartAuthenticator.generateOTPWithMetadata(transactionData, script, transactionId, userKey, languageTag, tag, metadata, otpResponse);
            }
            else {
                mSmartAuthenticator.generateOTP(transactionData, script, transactionId, userKey, languageTag, tag, otpResponse);
            }
        });

    }

    /**
     * 4 entries expected, the first 3 being: otp, transactionId, tag
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */

    private void extractChallenge(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (!checkDataLength(data, 4, callbackContext)) { return; }

        //Get the data from the call
        final String otp = data.getString(0);
        final String transactionId = data.getString(1);
        final String tag = data.getString(2);

        //Compute the challenge
        this.cordova.getThreadPool().execute(() -> {
            // The argument order differs from the data array: data gives otp, transactionId, tag,
            // while extractChallenge takes transactionId, tag, otp.
            final String extractedChallenge = mSmartAuthenticator.extractChallenge(transactionId, tag, otp);
            if (extractedChallenge == null) {
                callbackContext.error(Error.getJSONError("challenge extraction failed", CHALLENGE_EXTRACTION_ERR));
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                // The challenge is returned as {"extracted": challenge string}.
                jsonObject.put("extracted", extractedChallenge);
            } catch (JSONException e) {
                callbackContext.error(Error.getJSONError("challenge extraction failed", CHALLENGE_EXTRACTION_ERR));
                return;
            }
            callbackContext.success(jsonObject);
        });
    }

    /**
     * 3 strings oldUserKey, updates user key, and tag
     *
     * @param data
     * @param callbackContext
     * @throws JSONException
     */

    private void updateUserKey(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Exactly three strings: current user key, new user key, tag; the keys are passed to
        // updateKeyForUser in that order.
        if (!checkDataLength(data, 3, callbackContext)) { return; }

        //Get the data from the call
        final String oldUserKey = data.getString(0);
        final String newUserKey = data.getString(1);
        final String tag = data.getString(2);

        //Update the user key
        this.cordova.getThreadPool().execute(() -> {
            final boolean updated = mSmartAuthenticator.updateKeyForUser(oldUserKey, newUserKey, tag);
            if (!updated) {
                callbackContext.error(Error.getJSONError("userkey update failed", USERKEY_UPDATE_ERR));
            }
            callbackContext.success();
        });

    }
    /******************************
     * STATIC HELPER FUNCTIONS *
     *******************************/
    private static boolean checkDataLength(final JSONArray data, final int iExpectedParams, final CallbackContext callbackContext) {
        // The count must be exact, so both missing and extra entries fail; for example, initialise
        // with two entries gets REQUIRED_DATA_LEN_ERR with the text "provided 2, expected: 1".
        // With a null callback the check still fails, just silently.
        if (data.length() != iExpectedParams) {
            if (callbackContext != null) {
                callbackContext.error(SmartAuthentication.Error.getJSONError("not enough arguments (provided " + data.length() + ", expected: " + iExpectedParams + ")", REQUIRED_DATA_LEN_ERR));
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the error payloads sent to JavaScript; the private constructor keeps it a holder of
     * static helpers.
     */
    static class Error {
        private Error() { }
        /**
         * Returns {"message": message, "code": iCode}, leaving out "code" when iCode is 0; for
         * example, ("x", 0) gives {"message":"x"}. A JSONException from put is swallowed, so a
         * partly filled object may be returned.
         */
        static JSONObject getJSONError(final String message, final int iCode) {
            final JSONObject self = new JSONObject();
            try {
                self.put("message", message);
                if (iCode != 0) {
                    self.put("code", iCode);
                }
            } catch (JSONException e) {
                //Should never happen
            }
            return self;
        }
    }
}
