/*
 * Activates a software token. It checks a signed activation code against the server public key,
 * derives a key from it with the password, and then performs two HTTP exchanges through one shared
 * HttpRequest. execute drives the sequence and returns 0, or the code of the first step that
 * fails. The first reply is decrypted to obtain the token ID, seed, counter and token key. The
 * second call registers the token with the server before it is stored through TokenDatabase, and
 * the token and session ticket stay on the instance for getToken and getSessionTicket.
 */
package com.obdavia.smartauthentication;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the token activation flow. Each failure returns a numeric code and formats it with
 * ErrorCodes.formatWithSuffix.
 */
public class TokenRequest {
    //magic value, used for matching JSON fields
    public static final String seedKeyName = NativeStrings.decode(42);
    public static final String tokenKeyName = NativeStrings.decode(43);
    public static final String counterKeyName = NativeStrings.decode(44);

    /**
     * Set only when execute reaches the final createToken step; stays null after any failure.
     */
    public SoftwareToken token;
    /**
     * Set from the challenge before the first request, so it is filled even if a later step fails;
     * newTokenWithDataSync reads it only on a 0 result.
     */
    public String sessionTicket;

    public String userId;
    public String challenge;
    public String activationCode;
    public String challengeSecret;
    public String password;

    public ITokenResponse callback;

    public HttpRequest httpClient;

    //constructor
    public TokenRequest(String actToken, String password, String challenge, String cryptoAlg, String usrID, URL url, ITokenResponse callback) {
        // Arguments are stored by position: SmartAuthenticator passes its user ID as challenge,
        // its crypto algorithm as cryptoAlg (kept in challengeSecret) and the device ID as usrID
        // (kept in userId), so challenge is what later builds the endpoint paths and is hashed
        // into the tag.
        this.activationCode = actToken;
        this.password = password;
        this.challenge = challenge;
        this.challengeSecret = cryptoAlg;

        this.userId = usrID;
        // One HttpRequest bound to the server URL is reused for both requests of execute.
        this.httpClient = new HttpRequest(url);

        // May be null, as on the synchronous path; execute itself never calls it.
        this.callback = callback;
    }

    public int execute() {
        SdkContext sdkContext = SdkContext.getInstance();

        // An empty public key leaves nothing to verify or encrypt with, so the flow fails with 18
        // before any other work.
        String serverCertString = AuthClient.getPublicKey();
        if (serverCertString.equals("")) {
            ErrorCodes.formatWithSuffix(18, "");
            return 18;
        }

        //verify the activation token and derive its key
        String pvkActivationCode = validateServerResponse(this.activationCode, this.password, serverCertString);
        // A null result (bad input, failed signature, unreadable payload) and an empty one (the
        // native derivation gave nothing) both end the flow with 21.
        if (pvkActivationCode == null || pvkActivationCode.equals("")) {
            ErrorCodes.formatWithSuffix(21, "");
            return 21;
        }

        TokenDatabase tokenDatabase = TokenDatabase.getInstance();

        //compute the tag for all subsequent calls
        byte tag[] = hashChallenge();
        // hashChallenge returns null only when the digest algorithm is missing; the digest bytes
        // become the tag used to decrypt the first server reply.
        if (tag == null) {
            ErrorCodes.formatWithSuffix(24, "");
            return 24;
        }

        //get the key pair used for authentication
        String keyPair;
        try {
            // The key pair is looked up with the challenge and challengeSecret fields; null, empty
            // and a native exception all map to 19, and the exception adds its own error code as
            // suffix.
            keyPair = tokenDatabase.fetchKeyPair(challenge, challengeSecret);
            if (keyPair == null || keyPair.equals("")) {
                ErrorCodes.formatWithSuffix(19, "");
                return 19;
            }
        } catch (SAInternalComponentException e) {
            ErrorCodes.formatWithSuffix(19, e.getErrorCode());
            return 19;
        }

        //derive a session ticket
        this.sessionTicket = sdkContext.createToken(this.challenge);
        // Both extractors return an empty string when the key pair is not valid JSON or lacks the
        // field, and the flow continues with those empty values.
        String privateKey = TokenDatabase.extractPrivateKey(keyPair);
        String publicKey = TokenDatabase.extractPublicKey(keyPair);

        String transaction;
        try {
            // Any ServerException code is returned unchanged, so the result here can be 4, 25, 8,
            // 9 or 10.
            transaction = fetchServerAnswer(serverCertString, privateKey, publicKey, pvkActivationCode, this.sessionTicket);
        } catch (ServerException e) {
            ErrorCodes.formatWithSuffix(e.getErrorCode(), "");
            return e.getErrorCode();
        }

        SignedMessage signedMessage = new SignedMessage(serverCertString, privateKey, tag, true);
        // The reply body is passed through HttpRequest.extractJsonField, then decrypted with the
        // server key, the token's private key and the challenge tag; a null or empty result gives
        // 20.
        transaction = signedMessage.decrypt(HttpRequest.extractJsonField(transaction));
        if (transaction == null || transaction.equals("")) {
            ErrorCodes.formatWithSuffix(20, "");
            return 20;
        }

        String token = "", first = "";
        try {
            JSONObject jsonObject = new JSONObject(transaction);
            // The outer payload must carry both the token ID and a second JSON document held as a
            // string; a missing field or non-JSON text gives 10.
            token = jsonObject.getString(NativeStrings.decode(13));
            first = jsonObject.getString(NativeStrings.decode(40));
        } catch (JSONException e) {
            ErrorCodes.formatWithSuffix(10, "");
            return 10;
        }

        String seed = "", tokenKey = "", counter = "";
        try {
            // The nested document supplies seed, counter and token key; a failure here also gives
            // 10, so the two parse stages cannot be told apart by the result.
            JSONObject jsonObject = new JSONObject(first);
            seed = jsonObject.getString(seedKeyName);
            counter = jsonObject.getString(counterKeyName);
            tokenKey = jsonObject.getString(tokenKeyName);
        } catch (JSONException e) {
            ErrorCodes.formatWithSuffix(10, "");
            return 10;
        }

        //generate a new session ID
        String sessionID = sdkContext.createToken(this.challenge);

        // A second createToken call supplies a separate session ID for registration; sendRequest
        // receives the token key as its publicKey argument and sends it as a header value.
        try {
            //provision the token
            sendRequest(serverCertString, privateKey, token, userId, sessionID, tokenKey);
        } catch (ServerException e) {
            ErrorCodes.formatWithSuffix(e.getErrorCode(), "");
            return e.getErrorCode();
        }

        // This method writes nothing to storage before the server accepts the registration; the
        // arguments go in order as server token ID, seed, counter, challenge and challengeSecret,
        // and a native failure gives 3 with the component's code as suffix.
        try {
            //insert a new token into the database
            this.token = tokenDatabase.createToken(token, seed, counter, challenge, challengeSecret);
        } catch (SAInternalComponentException e) {
            ErrorCodes.formatWithSuffix(3, e.getErrorCode());
            return 3;
        }

        // 0 is the only success value, and token and sessionTicket are both set by then.
        return 0;
    }

    public SoftwareToken getToken() {
        return token;
    }

    /**
     * Returns the constructor's callback, which is null when the object is built by
     * newTokenWithDataSync.
     */
    public ITokenResponse getCallback() {
        return this.callback;
    }

    /**
     * An inner, non-static class, so it is created from a TokenRequest instance; its message is
     * empty and the numeric code is its only payload.
     */
    public class ServerException extends Exception {
        public int errorCode = 0;

        public ServerException(int errorCode) {
            super("");
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return this.errorCode;
        }
    }

    @Nullable
    public final String validateServerResponse(String qrcode, String password, String certificate) {
        // Returns null for null input, a failed signature check, an undecodable payload, a missing
        // field or a missing digest algorithm, and an empty string when the native derivation
        // yields null.
        if (password == null || qrcode == null)
            return null;

        //verify if the QR code was issued by the server
        if (!SignedMessage.verify(certificate, qrcode))
            return null;

        //extract the message payload
        JSONObject json = SignedMessage.decodeJson(qrcode);
        if (json == null)
            return null;

        try {
            // This field holds another JSON document as a string, which is parsed again; qrcode is
            // reused to hold it.
            qrcode = json.getString(NativeStrings.decode(12));
            json = new JSONObject(qrcode);

            String b64qr = json.getString(NativeStrings.decode(45));
            String qrcodeb64 = json.getString(NativeStrings.decode(36));
            String salt = json.getString(NativeStrings.decode(46));
            String bundle = json.getString(NativeStrings.decode(47));

            // Only one field is hashed and Base64-encoded without line breaks; the others go to
            // deriveKeyOrEmpty unchanged, in the order b64qr, digest, password, bundle, salt.
            MessageDigest instance = MessageDigest.getInstance(NativeStrings.decode(4));
            byte[] dgst = instance.digest(qrcodeb64.getBytes());
            return SignedMessage.deriveKeyOrEmpty(b64qr, Base64.encodeToString(dgst, Base64.NO_WRAP), password, bundle, salt);
        } catch (JSONException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Nullable
    public final byte[] hashChallenge() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(NativeStrings.decode(4));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // getBytes uses the platform default charset, and challenge must be non-null; the
        // algorithm index matches the one in validateServerResponse.
        return md.digest(this.challenge.getBytes());
    }

    public String getSessionTicket() {
        return this.sessionTicket;
    }

    /**
     * Builds and encrypts the activation request, sends it and returns the raw body; each failing
     * step throws ServerException with its own code: 4 for JSON, 25 for a missing digest, 8 for
     * I/O, 9 for the status, 10 for an empty body.
     */
    public final String fetchServerAnswer(String serverCertString, String privateKey, String publicKey, String pvkActivationCode, String sessionID) throws ServerException {
        //form the user's JSON request
        String jsonContent = buildJson(publicKey, pvkActivationCode, sessionID);

        //verify that the JSON was built
        if (jsonContent == null || jsonContent.equals(""))
            throw new ServerException(4);

        String keyString;
        try {
            // A fresh random seed for each request, so nobody else can derive the key.
            keyString = SignedMessage.digestHex(UUID.randomUUID().toString());
        } catch (NoSuchAlgorithmException e) {
            throw new ServerException(25);
        }

        //encrypt the content
        SignedMessage sm = new SignedMessage(serverCertString, privateKey, null, true);
        // transform receives the plain JSON and the per-request hex key; its result is wrapped by
        // HttpRequest.wrapInJson before it becomes the body.
        String encJson = HttpRequest.wrapInJson(sm.transform(jsonContent, keyString));

        //request a token to the server
        String endpoint = NativeStrings.decode(48) + this.challenge + NativeStrings.decode(49);

        // reset comes before configuring because this client is shared by both requests of
        // execute.
        this.httpClient.reset();
        try {
            this.httpClient
                    .setMethod(NativeStrings.decode(9))
                    .setBody(encJson)
                    .execute(endpoint);
        } catch (IOException e) {
            throw new ServerException(8);
        }

        // Only HTTP 200 counts as success; any other status, including other 2xx codes such as
        // 201, gives 9.
        if (this.httpClient.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerException(9);
        }

        //read the server's answer
        String transaction = this.httpClient.getResponseBody();
        if (transaction == null || transaction.equals("")) {
            throw new ServerException(10);
        }

        return transaction;
    }

    /**
     * Registers the token: the body is encrypted with the server token ID as transform's second
     * argument, the token key travels in the header named by NativeStrings.headerName, and the
     * path ends with the token ID.
     */
    public final String sendRequest(String certString, String privateKey, String token, String userId, String sessionID, String publicKey) throws ServerException {
        SignedMessage sm = new SignedMessage(certString, privateKey, null, true);

        JSONObject json = new JSONObject();
        try {
            json.put(NativeStrings.decode(51), userId);
            // The counter field name is reused here with the fixed integer 2; the session ID field
            // name is the same one buildJson uses.
            json.put(NativeStrings.decode(44), 2);
            json.put(NativeStrings.decode(38), sessionID);
        } catch (JSONException e) {
            throw new ServerException(4);
        }

        String encJson = HttpRequest.wrapInJson(sm.transform(json.toString(), token));
        String method = NativeStrings.decode(10);
        this.httpClient.reset();
        this.httpClient.setMethod(method).addHeader(NativeStrings.headerName, publicKey).setBody(encJson);

        try {
            String endpoint = NativeStrings.decode(48) + this.challenge + NativeStrings.decode(50) + token;
            this.httpClient.execute(endpoint);
        } catch (IOException e) {
            throw new ServerException(8);
        }

        if (this.httpClient.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerException(9);
        }

        // Unlike fetchServerAnswer, an empty body is not rejected, and execute ignores the
        // returned value.
        return this.httpClient.getResponseBody();
    }

    /**
     * Returns null only on a JSONException, which fetchServerAnswer reports as 4; the public key
     * is Base64-encoded without line breaks before it goes into the body.
     */
    @Nullable public final String buildJson(String publicKey, String activationCode, String sessionID) {
        String publicKeyB64 = new String(Base64.encode(publicKey.getBytes(), Base64.NO_WRAP));
        try {
            String publicKeyField = NativeStrings.decode(53);
            String activationCodeField = NativeStrings.decode(54);
            String sessionIdField = NativeStrings.decode(38);

            JSONObject jsonAuthenticate = new JSONObject();
            jsonAuthenticate.put(publicKeyField, publicKeyB64);
            jsonAuthenticate.put(activationCodeField, activationCode);
            jsonAuthenticate.put(sessionIdField, sessionID);

            return jsonAuthenticate.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
