package com.obdavia.smartauthentication;

import androidx.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Represents a server certificate object, populated with the server's data.
 */
public class ServerCertificate {
    /**
     * ID Associated with this server certificate.
     */
    @Keep public String id = "";
    /**
     * Public key associated with this server certificate.
     */
    @Keep public String publicKey = "";
    /**
     * Signature certifying this server certificate.
     */
    @Keep public String signature = "";
    /**
     * Timestamp associated with this certificate.
     */
    @Keep public long timestamp = 0;

    /**
     * Constructs by initializing the necessary member variables.
     *
     * @param id       Server ID for this certificate.
     * @param pbk      Public key for this certificate.
     * @param sgn      Signature for this certificate.
     * @param tstamp   Timestamp for this certificate.
     */
    @Keep public ServerCertificate(String id, String pbk, String sgn, long tstamp) {
        this.id = id;
        this.publicKey = pbk;
        this.signature = sgn;
        this.timestamp = tstamp;
    }

    /**
     * Calls the initialization constructor with a zero timestamp.
     *
     * @param id  Server ID for this certificate.
     * @param pbk Public key for this certificate.
     * @param sgn Signature for this certificate.
     */
    public ServerCertificate(String id, String pbk, String sgn) {
        // A certificate created through this constructor has timestamp 0.
        this(id, pbk, sgn, 0);
    }

    /**
     * Obtains a hashed version of this server certificate's public key.
     *
     * @return Hex string of the hashed public key in this certificate.
     */
    public String publicKeyHash() throws NoSuchAlgorithmException {
        // Uses the same native algorithm name (id 4) as SmartAuthenticator.hashingHelper. Changing
        // the id changes every hash that is compared against these values.
        MessageDigest instance = MessageDigest.getInstance(NativeStrings.decode(4));
        byte[] dgst = instance.digest(publicKey.getBytes());
        return SignedMessage.toHex(dgst);
    }
}
