/*
 * A Cordova plugin whose execute returns false for every action without touching the callback, so
 * Cordova treats each call as unhandled.
 */
package it.peltalin.mib.fileopener;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MibFileOpener extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    private void openFile(String url) throws IOException {
    }
}
