/*
 * Holds a synchronous OTP result; token is set only when generation succeeds.
 */
package com.obdavia.smartauthentication;

public class OTPResponse {
    public int error = 0;
    public AuthToken token = null;
}
