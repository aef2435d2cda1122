/*
 * Holds the fields of a token payload and serializes them to a JSON string. toJson builds a fresh
 * JSONObject on each call. It writes the three string fields under keys from NativeStrings and
 * nests extraData only once it has been set.
 */
package com.obdavia.smartauthentication;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json structure representing the token payload
 */

public class TokenPayload {

    //region Properties
    public JSONObject extraData;
    public String deviceId;
    public String challenge;
    public String reference;
    //endregion

    //region Class Constructor
    public TokenPayload(String deviceId, String challenge, String reference) {
        this.deviceId = deviceId;
        this.challenge = challenge;
        this.reference = reference;
    }
    //endregion

    //region Class public methods
    public void setExtraData(@NonNull JSONObject extraData) {
        this.extraData = extraData;
    }

    /**
     * org.json's put removes a key whose value is null, so a null field is left out of the output.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NativeStrings.decode(36), deviceId);
        json.put(NativeStrings.decode(37), challenge);
        json.put(NativeStrings.decode(38), reference);

        if(extraData != null) {
            json.put(NativeStrings.decode(39), extraData);
        }

        return json.toString();
    }
    //endregion
}
