package com.obdavia.smartauthentication;

/**
 * This interface represents the callback for the result of
 * generating an OTP.
 */
public interface IOTPResponse {
    /**
     * This method is called when the OTP has been generated successfully
     * @param authToken the auth token which contains the OTP
     */
    void onSuccess(AuthToken authToken);

    /**
     * This method is called when there has been an error
     * during the generation of the OTP
     * @param errorCode the code which identifies the error
     */
    void onError(int errorCode);
}
