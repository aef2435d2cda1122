package com.obdavia.smartauthentication;

/**
 * This interface represents the callback for the result of requesting
 * a {@link ServerCertificate} from the authentication server.
 */
public interface ICertificateResponse {
    /**
     * This method is called to report a successful certificate refresh.
     */
    void onSuccess();

    /**
     * This method is used to report an error after attempting
     * a certificate refresh.
     * @param errorCode the code which identifies the error
     */
    void onError(int errorCode);
}
