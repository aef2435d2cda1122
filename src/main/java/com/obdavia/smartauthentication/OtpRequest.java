/*
 * Builds a signed one-time-password token for one stored software token. generateOtp looks the
 * token up by alias with the client credentials. It then gathers the server public key, the client
 * private key and the user's txi, generates the OTP and signs a payload through encodeToken. It
 * returns an integer code, and authToken is set for getAuthToken only when the code is 0. The
 * callback is stored for the caller to read; generateOtp never calls it. requestData is added to
 * the payload only if setRequestData ran before generateOtp.
 */
package com.obdavia.smartauthentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpRequest {

    public String challenge;
    public String pin;
    public String alias;
    public String transactionInfo;
    public String clientId;
    public String clientSecret;
    public IOTPResponse callback;
    public AuthToken authToken;
    public JSONObject requestData;

    public OtpRequest(String alias, String chal, String pin,
               String transactionInfo, String clientId, String clientSecret, IOTPResponse callback) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.challenge = chal;
        this.callback = callback;
        this.pin = pin;
        this.alias = alias;
        this.transactionInfo = transactionInfo;
    }

    public void setRequestData(@NonNull JSONObject jsonObject) {
        this.requestData = jsonObject;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public IOTPResponse getCallback() {
        return callback;
    }

    public int generateOtp() {
        // Find the token by specifying the alias
        TokenDatabase db = TokenDatabase.getInstance();
        SoftwareToken token;
        try {
            // 22 covers both no matching token and a lookup that throws.
            token = db.findToken(alias, clientId, clientSecret);
            if (token == null) {
                return 22;
            }
        } catch (SAInternalComponentException e) {
            return 22;
        }
        // Require a stored server public key
        String publicKey = AuthClient.getPublicKey();
        // 18 means no server certificate is stored, since AuthClient.getPublicKey gives "" in that
        // case.
        if (publicKey.equals("")) {
            return 18;
        }
        // Obtain the client's private key
        String keyPair;
        try {
            keyPair = db.fetchKeyPair(clientId, clientSecret);
            // 19 covers a failed lookup, an absent or empty key pair, and a key pair from which no
            // private key can be extracted.
            if (keyPair == null || keyPair.equals("")) {
                return 19;
            }
        } catch (SAInternalComponentException e) {
            return 19;
        }
        String privateKey = TokenDatabase.extractPrivateKey(keyPair);
        if (privateKey.equals("")) {
            return 19;
        }
        // Resolve the user's txi
        String txi = SdkContext.getInstance().createToken(token.userID);
        // 28 means SdkContext gave an empty txi for the token's user.
        if (txi.equals("")) {
            return 28;
        }
        // Whole seconds since the epoch; for example 1234567 ms becomes 1234.
        long timeStamp = System.currentTimeMillis() / 1000L;
        String otp;
        OtpGenerator og;
        try {
            og = new OtpGenerator(token.suite);
            // The stored seed is Base64 and is converted to hex for the generator, which also
            // takes the counter, challenge, pin, transaction info and timestamp.
            String seedHex = og.base64ToHex(token.seed);
            otp = og.generate(seedHex, token.counter, challenge, this.pin, transactionInfo, timeStamp);
        } catch (OtpException | NumberFormatException e) {
            // A question that is not decimal under a numeric suite fails here too, rather than
            // leaving the callback unanswered.
            e.printStackTrace();
            return 1;
        }
        // Build and sign the token payload
        String signedToken = encodeToken(publicKey, privateKey, otp, txi, token.id);
        // 26 means the payload could not be built or signed.
        if (signedToken == null) {
            return 26;
        }
        // The user is cleared only once the token payload is encoded, so a failed request keeps it.
        db.clearUser(token.id);
        // Build the authToken
        authToken = new AuthToken(otp, signedToken, txi);
        return 0;
    }

    @Nullable
    public final String encodeToken(String publicKey, String privateKey, String otp, String txi, String serverUserId) {
        // Build the intermediate request
        TokenPayload payload = new TokenPayload(clientId, otp, txi);
        if (requestData != null) {
            payload.setExtraData(requestData);
        }
        String data;
        try {
            data = payload.toJson();
        } catch (JSONException e) {
            return null;
        }
        // Apply Signature
        SignedMessage m = new SignedMessage(publicKey, privateKey, null, true);
        // The message is transformed with serverUserId, which generateOtp passes as the token's
        // id.
        String signedMessage = m.transform(data, serverUserId);
        // A null or empty result becomes null, so callers need to test only for null.
        if (signedMessage == null || signedMessage.equals("")) {
            return null;
        }
        return signedMessage;
    }
}
