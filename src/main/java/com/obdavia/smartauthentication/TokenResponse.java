/*
 * Synchronous token activation result; token and txi stay null unless activation succeeds.
 */
package com.obdavia.smartauthentication;

public class TokenResponse {
    public int error;
    public SoftwareToken token = null;
    public String txi = null;
}
