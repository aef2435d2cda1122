/*
 * Keeps one shared HttpRequest for the authentication server and refreshes the server certificate
 * through it. runFlow sends the cached certificate's hash and accepts 200 or 304. For a 200 it
 * verifies the signed message, takes the key exponent, modulus and serial from it and registers
 * them in TokenDatabase. The shared client is set by the constructor, so an AuthClient must be
 * built before either request method does anything. Results are integer codes, where 0 means the
 * stored certificate is current or was replaced.
 */
package com.obdavia.smartauthentication;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {

    /**
     * This field is static and each constructor call replaces it, so every instance and every
     * CertificateUpdateTask use the most recently built client.
     */
    public static HttpRequest client = null;

    public AuthClient(URL url) {
        client = new HttpRequest(url);
    }

    public static HttpRequest getClient() {
        return client;
    }

    @Nullable
    public static ServerCertificate getCertificate() {
        // Fetch the stored server certificate
        TokenDatabase db = TokenDatabase.getInstance();
        ServerCertificate cert;
        try {
            // A database exception and an absent certificate both give null.
            cert = db.fetchServerCertificate();
        } catch (SAInternalComponentException e){
            return null;
        }
        if (cert == null) {
            return null;
        }
        return cert;
    }

    @NonNull
    public static String getPublicKey() {
        ServerCertificate cert = getCertificate();
        if (cert == null) {
            // An empty string means no certificate is stored, and OtpRequest checks for it.
            return "";
        }
        return cert.publicKey;
    }

    public void requestCertificate(ICertificateResponse callback) {
        if (client == null) {
            // With no client built, nothing is queued.
            return;
        }
        CertificateUpdateTask t = new CertificateUpdateTask(callback);
        // The task is handed to BackgroundExecutor, so requestCertificate returns at once.
        BackgroundExecutor.execute(t);
    }

    public int refreshCertificate() {
        if (client == null) {
            // 29 means no client has been built. Otherwise the flow runs on the calling thread and
            // its code is returned directly.
            return 29;
        }
        CertificateUpdateTask task = new CertificateUpdateTask(null);
        return task.runFlow();
    }

    public static class CertificateUpdateTask {
        public ICertificateResponse callback;

        public CertificateUpdateTask(ICertificateResponse callback) {
            this.callback = callback;
        }

        public int runFlow() {
            // Send the hash of the locally cached certificate to the server
            String hashParamKey = NativeStrings.decode(6);
            TokenDatabase db = TokenDatabase.getInstance();
            // Starts from decode(7) and is replaced by the cached certificate's publicKeyHash when
            // one is stored. A failed lookup or failed hashing keeps the starting value.
            String hashParamValue = NativeStrings.decode(7);
            try {
                ServerCertificate localCert = db.fetchServerCertificate();
                if (localCert != null) {
                    hashParamValue = localCert.publicKeyHash();
                }
            } catch (SAInternalComponentException e) {
                // Ignored
            } catch (NoSuchAlgorithmException e) {
                // Ignored
            }
            // The shared client is reset first, so nothing carries over from an earlier request.
            AuthClient.getClient().reset();
            // The hash is sent as a form parameter only when it is non-empty.
            if (!hashParamValue.equals("")) {
                AuthClient.getClient().addFormParam(hashParamKey, hashParamValue);
            }
            // Build the request
            try {
                AuthClient.getClient()
                        .setMethod(NativeStrings.decode(8))
                        .execute(NativeStrings.decode(11));
            } catch (IOException e) {
                // 8 means the request could not be sent or its response could not be read.
                return 8;
            }
            int responseCode = AuthClient.getClient().getResponseCode();
            // Only 200 and 304 (not modified) are accepted
            if (responseCode != 304 && responseCode != 200) {
                return 9;
            }
            // 304 means the server has nothing newer. It counts as success without touching the
            // database; execute reads a body only for 200 anyway.
            if (responseCode == 304) {
                return 0;
            }
            // Extract message from response
            String jwt = HttpRequest.extractJsonField(AuthClient.getClient().getResponseBody());
            // 13 means the response body was not JSON or lacked the expected field.
            if (jwt.equals("")) {
                return 13;
            }
            // Verify the received message
            if (!SignedMessage.verify(NativeStrings.verificationKey, jwt)) {
                return 14;
            }
            // Extract the public key data from the message
            JSONObject jsonObject = SignedMessage.decodeJson(jwt);
            if (jsonObject == null) {
                return 17;
            }
            // Validate the data retrieved from the token
            String keyExponent;
            String keyModulus;
            String keySerial;
            try {
                // Retrieve public key data
                String dataField = NativeStrings.decode(12);
                String exponentField = NativeStrings.decode(59);
                String modulusField = NativeStrings.decode(60);
                // The data field holds a JSON document as a string, so it is parsed a second time.
                // The serial is read from the outer object.
                String data = jsonObject.getString(dataField);
                JSONObject dataJson = new JSONObject(data);
                keyExponent = dataJson.getString(exponentField);
                // The exponent arrives Base64-encoded and is kept as its decoded text; the modulus
                // and serial are kept as received.
                keyExponent = new String(Base64.decode(keyExponent, Base64.NO_WRAP));
                keyModulus = dataJson.getString(modulusField);
                // Retrieve certificate serial
                String serialField = NativeStrings.decode(13);
                keySerial = jsonObject.getString(serialField);
            } catch (JSONException e) {
                return 17;
            }
            // Returns 15 for any empty value; a missing field has already returned 17 above.
            if (keyExponent.equals("") || keySerial.equals("") || keyModulus.equals("")) {
                return 15;
            }
            // Attempt to register certificate
            ServerCertificate cert = new ServerCertificate(keySerial, keyExponent, keyModulus);
            // Any non-zero result from the database is reported as 23.
            int res = db.registerCertificate(cert);
            if (res != 0) {
                return 23;
            }
            return 0;
        }
    }
}
