/*
 * Checked exception the OTP generator throws for malformed suites and failed generation,
 * optionally wrapping the underlying cause.
 */
package com.obdavia.smartauthentication;

public class OtpException extends Exception {

    public OtpException(String message) {
        super(message);
    }

    public OtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
