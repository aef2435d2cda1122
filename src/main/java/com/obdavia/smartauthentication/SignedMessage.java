/*
 * Wraps native signing, encryption, unwrapping and key-derivation routines behind plain Java
 * methods. Instances carry a public key, a private key, a tag and a signed flag, all supplied
 * through the constructor. Static helpers build throwaway instances for signature checks and JSON
 * unwrapping. The remaining helpers hash strings and turn digests into hex text.
 */
package com.obdavia.smartauthentication;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

//wrapper to internal native message functions
public class SignedMessage {
    @Keep
    public String privateKey;
    @Keep
    public String publicKey;
    @Keep
    public boolean signed;
    @Keep
    public byte[] tag;

    public native String DyAGWKSd(String message, String message2);

    public native String hMRtLWYk(String message);

    public final native String tkdqiiuZ(String message);

    public final native boolean BvxqLnUT(String message);

    public static native String VgcVxSVu(String message, String message2, String message3, String message4, String message5);

    public String transform(String message, String message2) {
        return DyAGWKSd(message, message2);
    }

    public final String unwrap(String message) {
        return tkdqiiuZ(message);
    }

    public String decrypt(String message) {
        return hMRtLWYk(message);
    }

    public final boolean checkSignature(String message) {
        return BvxqLnUT(message);
    }

    /**
     * Builds an instance holding only the given public key, an empty private key and an empty tag,
     * then runs the native signature check on the message.
     */
    public static boolean verify(String pbk, String message) {
        //initialize a message object holding only the public key
        SignedMessage sm = new SignedMessage(pbk, "", null, true);

        return sm.checkSignature(message);
    }

    @Nullable
    public static JSONObject decodeJson(String message) {
        SignedMessage parser = new SignedMessage();
        String unwrappedJSON = parser.unwrap(message);

        // A null unwrap result and an empty one both mean there is no payload; text that is not a
        // JSON object also yields null instead of an exception.
        if (unwrappedJSON == null || unwrappedJSON.equals("")) {
            return null;
        }

        try {
            return new JSONObject(unwrappedJSON);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String digestHex(String str) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the algorithm named by index 5 is unavailable; the
        // input is converted with the platform default charset before hashing.
        MessageDigest instance = MessageDigest.getInstance(NativeStrings.decode(5));
        byte[] dgst = instance.digest(str.getBytes());

        return toHex(dgst);
    }

    public static String deriveKey(String message, String o, String message2, String message3, String message4) {
        return VgcVxSVu(message, o, message2, message3, message4);
    }

    public static String deriveKeyOrEmpty(String message, String o, String message2, String message3, String message4) {
        String derivedKey = deriveKey(message, o, message2, message3, message4);
        // Maps a null native result to an empty string, so callers need only test for emptiness.
        if (derivedKey == null) {
            return "";
        }

        return derivedKey;
    }

    /**
     * Utility method, turns byte array to an hex value representation
     *
     * @param bytes Buffer to be turned to hex
     * @return Resulting hex string
     */
    public static String toHex(byte[] bytes) {
        // The character table must hold at least 16 entries, since each nibble indexes it
        // directly.
        char[] hexArray = NativeStrings.decode(15).toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte into 0..255; for the byte 0xAB, v is 171,
            // giving indices 10 and 11, and a byte of -1 becomes 255, giving 15 and 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Leaves every field at its default, so the keys and tag are null and signed is false;
     * decodeJson uses this form.
     */
    public SignedMessage() {
        //return value is not used
        NativeStrings.decode(14);
    }

    public SignedMessage(String pbk, String pvk, byte[] tag, boolean sgn) {
        //return value is not used
        NativeStrings.decode(14);
        // A null tag is replaced by an empty array, so the tag field is never null after this
        // constructor.
        if (tag == null) {
            tag = new byte[0];
        }

        this.tag = tag;
        this.publicKey = pbk;
        this.privateKey = pvk;
        this.signed = sgn;
    }
}
