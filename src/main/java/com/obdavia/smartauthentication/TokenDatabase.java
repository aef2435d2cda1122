package com.obdavia.smartauthentication;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple Java wrapper to the internal native components handling storage of tokens and server certificates.
 */
public class TokenDatabase {
    /**
     * Both statics are read and written only under the TokenDatabase class lock in the methods
     * shown.
     */
    public static boolean initialized = false;
    public static TokenDatabase instance = null;

    /**
     * Initializes the database handle. Any following calls to this method will have no effect once
     * it succeeded.
     *
     * @param basePath Base path to where the database is stored.
     * @return True if database was initialized, false otherwise.
     */
    public boolean initialize(String basePath) {
        // Once initialization has succeeded, later calls return true without storing a new
        // basePath. A nonzero native status leaves initialized false, so a later call tries again.
        synchronized (TokenDatabase.class) {
            if (initialized) {
                return true;
            }

            //store the database path for local storage
            this.basePath = basePath;

            //check the native database status
            if (getStatus() != 0) {
                return false;
            }

            initialized = true;
            return initialized;
        }
    }

    /**
     * Obtains a handle to the database instance.
     *
     * @return Returns the database instance.
     */
    @NonNull
    public static TokenDatabase getInstance() {
        synchronized (TokenDatabase.class) {
            if (instance == null) {
                instance = new TokenDatabase();
            }

            return instance;
        }
    }

    public static native void EPdQjiAh();

    public static void clearNativeState() {
        EPdQjiAh();
    }

    /**
     * Destroys the current database object, allowing for it to be reinitialized.
     */
    public static void reset() {
        // Native state is cleared inside the lock, so a concurrent getInstance cannot see a
        // half-reset database.
        synchronized (TokenDatabase.class) {
            instance = null;
            initialized = false;

            //clean-up internal variables
            clearNativeState();
        }
    }

    public final native boolean AuRVkthD(String usrID, String oldKeyCrypt, String newKeyCrypt);

    public native int iStAAlqig(String message);

    public native int iFAeYZGD(ServerCertificate message2);

    public native ServerCertificate QdEVfskT() throws SAInternalComponentException;

    /**
     * Declared non-null. Failure is reported through the exception rather than a null return.
     */
    @NonNull
    public final native SoftwareToken ZmYZtEoh(String message, String message2, String message3, String message4, String message5) throws SAInternalComponentException;

    @Nullable
    public native SoftwareToken YxstbCZg(String message, String message2, String message3) throws SAInternalComponentException;

    public final native SoftwareToken[] SVvzRSPo(String message, String message2);

    public static native boolean UsqBpCXmLj(String message);

    public native boolean NgFhxnRy(String message);

    public native boolean FoxdTvZc(String message);

    public final native int zaMetkUF();

    public native String TZCPUhJC(String message, String message2) throws SAInternalComponentException;

    public final boolean updateKeyRaw(String usrID, String oldKeyCrypt, String newKeyCrypt) {
        return AuRVkthD(usrID, oldKeyCrypt, newKeyCrypt);
    }

    /**
     * Updates the key of the given user.
     */
    public boolean updateKey(String usrID, String oldKeyCrypt, String newKeyCrypt) {
        return updateKeyRaw(usrID, oldKeyCrypt, newKeyCrypt);
    }

    /**
     * Removes the given user's information from the storage.
     *
     * @param usrID ID associated with the user's identity.
     */
    public void clearUser(String usrID) {
        this.iStAAlqig(usrID);
    }

    /**
     * Obtains a server certificate from the native component.
     *
     * @return Server certificate object.
     */
    public ServerCertificate fetchServerCertificate() throws SAInternalComponentException {
        return QdEVfskT();
    }

    /**
     * Registers a new server certificate.
     *
     * @param cert Certificate object to store in the database.
     */
    public int registerCertificate(ServerCertificate cert) {
        return iFAeYZGD(cert);
    }

    /**
     * Inserts a new token into the database; see {@link #provisionToken(String, String, String, String, String)}.
     */
    @NonNull
    public SoftwareToken createToken(String tokenID, String seed, String password, String usrID, String privateKeyActCode) throws SAInternalComponentException {
        return provisionToken(tokenID, seed, password, usrID, privateKeyActCode);
    }

    /**
     * Inserts a new token into the database, returning it to the caller.
     *
     * @param seed             Token seed information.
     * @param password         Password for token seed access.
     * @param privateKeyActCode Private key activation code.
     * @return Software token object matching the token added by this method.
     * @throws SAInternalComponentException If the token could not be created.
     */
    @NonNull
    public final SoftwareToken provisionToken(String tokenID, String seed, String password, String usrID, String privateKeyActCode) throws SAInternalComponentException {
        return ZmYZtEoh(tokenID, seed, password, usrID, privateKeyActCode);
    }

    /**
     * Finds and returns the software token associated to the given token ID.
     *
     * @param tokenID Token ID to find.
     * @return Software token object for the given ID, or null.
     */
    @Nullable
    public SoftwareToken findToken(String tokenID, String usrID, String cryptoAlg) throws SAInternalComponentException {
        return YxstbCZg(tokenID, usrID, cryptoAlg);
    }

    public final SoftwareToken[] queryTokens(String usrID, String cryptoAlg) {
        return SVvzRSPo(usrID, cryptoAlg);
    }

    /**
     * Queries the database to find out which software tokens are associated with the given user ID,
     * and what kind those tokens are (whenever the cryptoAlg parameter is not null).
     *
     * @param usrID     User ID to query.
     * @param cryptoAlg Crypt-algorithm that the request will be specifically issued to.
     * @return Array of software token identifiers installed on the given user, empty if none.
     */
    @NonNull
    public SoftwareToken[] getInstalledTokens(String usrID, String cryptoAlg) {
        SoftwareToken stk[] = queryTokens(usrID, cryptoAlg);
        // A null native result is mapped to an empty array so callers can iterate without a null
        // check.
        if (stk == null) {
            return new SoftwareToken[]{};
        }

        return stk;
    }

    /**
     * Revokes the selected token.
     *
     * @param tokenID Token ID to be revoked.
     * @return True if token was revoked, false otherwise.
     */
    public boolean revokeToken(String tokenID) {
        return NgFhxnRy(tokenID);
    }

    /**
     * Destroys the secure local storage entry associated with the given user ID.
     *
     * @param usrID User to be deleted from secure storage.
     * @return True if entry was deleted successfully, false otherwise.
     */
    public static boolean deleteSecureStorage(String usrID) {
        return UsqBpCXmLj(usrID);
    }

    /**
     * Obtains the key pair data for the selected software token.
     *
     * @param tokenID Token to be used.
     * @param usrID   Unique user ID associated with the token being used.
     * @return JSON string holding the token's key pair.
     */
    public String fetchKeyPair(String tokenID, String usrID) throws SAInternalComponentException {
        return TZCPUhJC(tokenID, usrID);
    }

    /**
     * Returns "" when the input is not JSON or the key is absent. Callers test for "".
     */
    public static String extractPublicKey(String json) {
        try {
            JSONObject json2 = new JSONObject(json);
            return json2.getString("pbk");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Same contract as extractPublicKey, applied to the private key field.
     */
    public static String extractPrivateKey(String json) {
        try {
            JSONObject json2 = new JSONObject(json);
            return json2.getString("pvk");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean revokeAllTokens(String usrID) {
        return FoxdTvZc(usrID);
    }

    /**
     * Obtains the current status of the database connection.
     *
     * @return Returns an integer value representing the current database status, 0 when usable.
     */
    public final int getStatus() {
        return zaMetkUF();
    }

    /**
     * Path set by the caller application where the database is stored.
     */
    @Keep
    public String basePath = "";
}
