/*
 * Pairs the shared SmartAuthenticator with the error code getInstanceSync recorded from its
 * certificate refresh.
 */
package com.obdavia.smartauthentication;

public class SmartAuthenticatorResponse {
    public int error;
    public SmartAuthenticator smartAuthenticator;

    public SmartAuthenticatorResponse(SmartAuthenticator smartAuthenticator, int error) {
        this.smartAuthenticator = smartAuthenticator;
        this.error = error;
    }
}
