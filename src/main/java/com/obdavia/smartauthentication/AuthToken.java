package com.obdavia.smartauthentication;

/**
 * Value holder returned after a successful OTP generation.
 */
public class AuthToken {

    public String otp;
    public String txi;
    public String token;

    /**
     * The parameter order is otp, token, txi, which differs from the order of the fields.
     */
    public AuthToken(String otp, String token, String txi) {
        this.otp = otp;
        this.txi = txi;
        this.token = token;
    }

    /**
     * Returns the OTP generated
     *
     * @return the OTP as a String
     */
    public String getOtp() {
        return otp;
    }

    /**
     * Returns the auth token associated with this token
     *
     * @return the auth token as a String
     */
    public String getToken() {
        return token;
    }

    /**
     * Returns the txi associated with this token
     *
     * @return the txi as a String
     */
    public String getTxi() {
        return txi;
    }
}
