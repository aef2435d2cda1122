/*
 * Computes one-time passwords from a suite string whose fields are separated by colons.
 * generateOtp reads the HMAC algorithm and digit count from the second field and the data-input
 * layout from the third. It pads each hex input to a fixed width and packs them after the suite
 * bytes and a zero byte. It then computes an HMAC over that message with the hex-decoded key and
 * truncates the result to a decimal code. The hex and byte helpers convert between the string
 * forms callers pass and the byte arrays the message needs.
 */
package com.obdavia.smartauthentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OcraCalculator {
    /**
     * Indexed by digit count, so a 6-digit code uses POWERS_OF_TEN[6] as its modulus; only counts
     * 0 to 10 have an entry.
     */
    public static final long[] POWERS_OF_TEN = {1L, 10L, 100L, 1000L, 10000L,
            100000L, 1000000L, 10000000L, 100000000L, 1000000000L,
            10000000000L};

    @Nullable
    public static byte[] hmacDigest(String algorithm, byte[] keyBytes, byte[] text){
        // Returns null instead of throwing when the algorithm name is unknown or the key is
        // rejected; the stack trace is only printed.
        try {
            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");

            mac.init(macKey);

            return mac.doFinal(text);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }

    @NonNull
    public static String decimalToHex(String deciValue) {
        // Parses decimal input and returns uppercase hex without leading zeros, so "255" gives
        // "FF"; non-decimal input throws NumberFormatException.
        BigInteger value = new BigInteger(deciValue, 10);
        return value.toString(16).toUpperCase();
    }

    public static byte[] hexToBytes(String hexString) {
        // The "10" prefix keeps leading zero bytes: "00ff" becomes 0x1000ff, toByteArray gives
        // {0x10, 0x00, 0xff}, and dropping the first byte leaves {0x00, 0xff}.
        BigInteger bi = new BigInteger("10" + hexString, 16);
        byte[] b = bi.toByteArray();
        byte[] bytes = new byte[b.length - 1];

        System.arraycopy(b, 1, bytes, 0, bytes.length);

        return bytes;
    }

    @NonNull
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives 0 to 255, and values below 0x10 get a leading zero, so every byte
            // becomes exactly two lowercase hex digits; 0x0a gives "0a".
            int intVal = b & 0xff;
            if (intVal < 0x10)
                sb.append("0");
            sb.append(Long.toString(intVal, 16));
        }
        return sb.toString();
    }

    // Main method of the class for OCRA otp generation according to the given suite
    public static String generateOtp(String ocraSuite,
                              String key,
                              String counter,
                              String question,
                              String password,
                              String sessionInformation,
                              String timeStamp) {
        String codeDigits;
        String crypto = "";
        byte[] msg;

        int cryptoLength = ocraSuite.getBytes().length;
        // For a suite such as "OCRA-1:HOTP-SHA1-6:QN08", this field is "HOTP-SHA1-6" and the data
        // input is "QN08"; a suite with fewer than two colons throws
        // ArrayIndexOutOfBoundsException.
        String selectedAlgorithm = ocraSuite.split(":")[1];
        String dataInput = ocraSuite.split(":")[2];
        String hmacAlgo = "";
        // The checks run in sequence, so a later match overrides an earlier one. Each match must
        // start at index 2 or later; "sha1" sits at index 5 in "hotp-sha1-6".
        if (selectedAlgorithm.toLowerCase().indexOf("sha1") > 1) {
            hmacAlgo = "HmacSHA1";
        }
        if (selectedAlgorithm.toLowerCase().indexOf("sha256") > 1) {
            hmacAlgo = "HmacSHA256";
        }
        if (selectedAlgorithm.toLowerCase().indexOf("sha512") > 1) {
            hmacAlgo = "HmacSHA512";
        }

        // The digit count is whatever follows the last hyphen, so "HOTP-SHA1-6" gives 6.
        codeDigits = selectedAlgorithm.substring(selectedAlgorithm.lastIndexOf("-") + 1);
        int codeDigitsInt = Integer.decode(codeDigits);

        // How many bytes are needed to store the counter
        int lengthCounter = 0;
        if (dataInput.toLowerCase().startsWith("c")) {
            // The counter is hex, and left-padding it to 16 digits fixes it at 8 bytes; "ff" gets
            // fourteen leading zeros.
            while (counter.length() < 16) {
                counter = "0" + counter;
            }
            lengthCounter = 8;
        }

        // Instantiate the right length for the question
        int lengthQuestion = 0;
        if (dataInput.toLowerCase().startsWith("q") || dataInput.toLowerCase().contains("-q")) {
            // Unlike the other inputs, the question is padded on the right, to 256 hex digits or
            // 128 bytes.
            while (question.length() < 256) {
                question = question + "0";
            }
            lengthQuestion = 128;
        }

        int lengthPassword = 0;
        if (dataInput.toLowerCase().indexOf("psha1") > 1) {
            while (password.length() < 40) {
                password = "0" + password;
            }
            lengthPassword = 20;
        }
        if (dataInput.toLowerCase().indexOf("psha256") > 1) {
            while (password.length() < 64) {
                password = "0" + password;
            }
            lengthPassword = 32;
        }
        if (dataInput.toLowerCase().indexOf("psha512") > 1) {
            while (password.length() < 128) {
                password = "0" + password;
            }
            lengthPassword = 64;
        }

        int lengthSession = 0;
        // The session tag sets the byte width, and the hex string is left-padded to twice that
        // many digits, so S064 gives 128 digits and 64 bytes.
        if (dataInput.toLowerCase().indexOf("s064") > 1) {
            while (sessionInformation.length() < 128) {
                sessionInformation = "0" + sessionInformation;
            }
            lengthSession = 64;
        }
        if (dataInput.toLowerCase().indexOf("s128") > 1) {
            while (sessionInformation.length() < 256) {
                sessionInformation = "0" + sessionInformation;
            }
            lengthSession = 128;
        }
        if (dataInput.toLowerCase().indexOf("s256") > 1) {
            while (sessionInformation.length() < 512) {
                sessionInformation = "0" + sessionInformation;
            }
            lengthSession = 256;
        }
        if (dataInput.toLowerCase().indexOf("s512") > 1) {
            while (sessionInformation.length() < 1024) {
                sessionInformation = "0" + sessionInformation;
            }
            lengthSession = 512;
        }


        int lengthTimeStamp = 0;
        if (dataInput.toLowerCase().startsWith("t") || dataInput.toLowerCase().indexOf("-t") > 1) {
            while (timeStamp.length() < 16) {
                timeStamp = "0" + timeStamp;
            }
            lengthTimeStamp = 8;
        }

        // Concatenate the variables
        msg = new byte[cryptoLength + lengthCounter + lengthQuestion + lengthPassword +
                lengthSession + lengthTimeStamp + 1];

        // Message layout is the suite bytes, one zero separator byte, then counter, question,
        // password, session and timestamp in that order. Absent inputs take no space, which is why
        // each copy offset adds up the earlier lengths.
        byte[] bArray = ocraSuite.getBytes();
        System.arraycopy(bArray, 0, msg, 0, bArray.length);

        byte separator = 0x00;
        msg[bArray.length] = separator;

        if (lengthCounter > 0) {
            bArray = hexToBytes(counter);
            System.arraycopy(bArray, 0, msg, cryptoLength + 1, bArray.length);
        }

        if (lengthQuestion > 0) {
            bArray = hexToBytes(question);
            System.arraycopy(bArray, 0, msg, cryptoLength + 1 + lengthCounter, bArray.length);
        }

        if (lengthPassword > 0) {
            bArray = hexToBytes(password);
            System.arraycopy(bArray, 0, msg, cryptoLength + 1 + lengthCounter + lengthQuestion,
                    bArray.length);
        }

        if (lengthSession > 0) {
            bArray = hexToBytes(sessionInformation);
            System.arraycopy(bArray, 0, msg, cryptoLength + 1 + lengthCounter + lengthQuestion +
                            lengthPassword
                    , bArray.length);
        }

        if (lengthTimeStamp > 0) {
            bArray = hexToBytes(timeStamp);
            System.arraycopy(bArray, 0, msg, cryptoLength + 1 + lengthCounter + lengthQuestion +
                            lengthPassword + lengthSession,
                    bArray.length);
        }

        // The key arrives as a hex string and is decoded to raw bytes before it keys the HMAC.
        byte[] hash = hmacDigest(hmacAlgo, hexToBytes(key), msg);

        // Dynamic truncation: the low nibble of the last byte selects the offset
        int offset = hash[hash.length - 1] & 0xf;

        // Masking the first byte with 0x7f clears the sign bit, so intHash is a non-negative
        // 31-bit big-endian value. Because the offset is at most 15, the four bytes stay inside
        // any digest of 20 bytes or more.
        int intHash = ((hash[offset] & 0x7f) << 24
                | (hash[offset + 1] & 0xff) << 16
                | (hash[offset + 2] & 0xff) << 8
                | (hash[offset + 3] & 0xff));

        // Keeps the low decimal digits, so intHash 1234567890 with 6 digits gives 567890.
        long value = intHash % POWERS_OF_TEN[codeDigitsInt];

        crypto = Long.toString(value);
        // Left padding with 0 to always have a good length
        while (crypto.length() < codeDigitsInt) {
            // A value of 42 with 6 digits becomes "000042".
            crypto = "0" + crypto;
        }
        return crypto;
    }
}
