package com.obdavia.smartauthentication;

/**
 * This interface represents the callback for the result of
 * generating a token.
 */
public interface ITokenResponse {


    /**
     * This method is called to report the
     * outcome of a token generation request when it has been executed successfully
     *
     * @param txi the user ID associated with the token
     * @param token this represents the token which has been generated
     */
    void onSuccess(String txi, SoftwareToken token);


    /**
     * This method is used when the requested token cannot be generated.
     * @param error this is the code of the error which has occurred
     */
    void onError(int error);
}
