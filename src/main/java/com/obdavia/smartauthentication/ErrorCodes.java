/*
 * Formats integer codes as zero-padded uppercase hex: 255 with an empty suffix gives "00FF", with
 * suffix "x" gives "00FF/x", and errorCode(255, 1) gives "00FF-0001".
 */
package com.obdavia.smartauthentication;

public class ErrorCodes {
    public static String formatWithSuffix(int code, String suffix) {
        if (suffix.equals("")) {
            return String.format("%04X", code);
        } else {
            return String.format("%04X/%s", code, suffix);
        }
    }

    public static String errorCode(int code, int subCode) {
        return String.format("%04X-%04X", code, subCode);
    }
}
