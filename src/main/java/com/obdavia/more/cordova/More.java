/*
 * Bridges JavaScript actions to a shared CFSecurityLibraryRawChecks instance. execute matches the
 * action name and checks and extracts the arguments on the calling thread. It then hands the
 * library call to Cordova's thread pool through a MoreRunnable subclass, which calls back into the
 * plugin. Each helper calls one library method and answers on the callback context: success when
 * the call returns, error with a message when it throws. execute runs initialise before every
 * action, so the library object exists before any helper runs. For monitoring, several helpers
 * answer on one callback, and keptOpen wraps it so that results before the last do not close it.
 */
package com.obdavia.more.cordova;

import it.iks.xmoresdk.android.CFSecurityLibraryException;
import it.iks.xmoresdk.android.CFSecurityLibraryRawChecks;
import it.iks.xmoresdk.android.XMoreToken;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * More class for Cordova platforms.
 * Exposes the More security library to the JavaScript layer.
 *
 * @see XMoreToken
 */
public class More extends CordovaPlugin {

    /**
     * Library singleton
     */
    private static CFSecurityLibraryRawChecks mChecks;

    /**
     * Returns true when the action is recognised and accepted, though the work itself finishes
     * later on a pool thread, which answers through callbackContext. Argument errors answer at
     * once and return false, and an unknown action answers with the numeric error 1028 and returns
     * false.
     */
    @Override
    public boolean execute(String  action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Initialize singleton
        initialise();
        // Invoke XSecCreateMorePkt
        if (action.equals("XSecCreateMorePkt")) {
            // The seed is argument 0, so an empty argument array is refused before any work is
            // queued.
            if (data.length() < 1) {
                callbackContext.error("invalid arguments provided");
                return false ;
            }
            // The library call runs off the calling thread, and the anonymous runnable captures
            // data and callbackContext.
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    try {
                        plugin.createMorePacket(data.getString(0), callbackContext);
                    } catch (JSONException e) {
                        // A JSONException from reading argument 0, or one from building the result
                        // object inside createMorePacket, ends up here and is reported as an
                        // error.
                        callbackContext.error("JSONException throwed (" + e.getMessage() + ")");
                    }
                }
            });
        }
        // Invoke XSecCreateMorePktWithTagAndMetadata
        else if (action.equals("XSecCreateMorePktWithTagAndMetadata")) {
            // The arguments are the tag at 0, the seed at 1 and a metadata object at 2, so fewer
            // than three are refused.
            if (data.length() < 3){
                callbackContext.error("invalid arguments provided");
                return false ;
            }
            // The metadata is copied into a map here on the calling thread, so a malformed object
            // is reported at once and nothing is queued.
            HashMap<String, String> metadata = new HashMap<>();
            try {
                for (Iterator<String> i = data.getJSONObject(2).keys(); i.hasNext(); ) {
                    String key = i.next();
                    // Each value is read by key from argument 2, so for example {"a":"1"} gives
                    // the entry a → "1". If argument 2 is missing or not an object, this throws
                    // and the catch below answers.
                    String value = data.getJSONObject(2).getString(key);
                    metadata.put(key, value);
                }
            } catch (Exception e) {
                // A bad metadata argument reports an error and no packet is built.
                callbackContext.error("invalid metadata argument provided");
                return false;
            }
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    try {
                        plugin.createMorePacketWithTagAndMetadata(data.getString(0), data.getString(1), metadata, callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error("JSONException throwed (" + e.getMessage() + ")");
                    }
                }
            });
        }
        // Start monitoring (MITM, memory analysis and UDI)
        else if (action.equals("XSecStartupMonitoring")){
            // autoSend defaults to false. It is taken from argument 0 only when that argument is
            // present and reads as a boolean; a read failure is ignored and false stays.
            boolean autoSend = false;
            if (data.length() >= 1) {
                try {
                    autoSend = data.getBoolean(0);
                } catch (JSONException e) {
                    // Ignore
                }
            }
            // Copied into a final local so the anonymous runnable can capture it.
            final boolean finalAutoSend = autoSend;
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    // All three starts share one callback, and each reports its own success or
                    // error on it; it stays open until the last. The order is MITM, then memory
                    // analysis, then UDI.
                    plugin.startMITM(plugin.keptOpen(callbackContext));
                    // finalAutoSend is passed along as the sendForensics argument.
                    plugin.startMEMA(plugin.keptOpen(callbackContext), finalAutoSend);
                    // The UDI start gets the plain callback, so its result is the one that closes
                    // the JavaScript callback.
                    plugin.startXSecUdiFacadeStart(callbackContext);

                }
            });
        }
        // Stop monitoring (memory analysis and MITM)
        else if (action.equals("XSecStopMonitoring")) {
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    // Stops run in the reverse order of the starts: memory analysis first, then
                    // MITM. Each reports on the shared callback, as the starts do.
                    plugin.stopMEMA(plugin.keptOpen(callbackContext));
                    // The plain callback goes last, so the MITM stop's result is the one that
                    // closes it.
                    plugin.stopMITM(callbackContext);
                }
            });
        }
        // Invoke Start Sampling
        else if (action.equals("XStartSampling")){
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    try {
                        plugin.startSampling(callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error("JSONException throwed (" + e.getMessage() + ")");
                    }
                }
            });
        }
        // Invoke Stop Sampling
        else if (action.equals("XStopSampling")){
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    try {
                        plugin.stopSampling(callbackContext);
                    } catch (JSONException e) {
                        callbackContext.error("JSONException throwed (" + e.getMessage() + ")");
                    }
                }
            });
        }
        // Always succeeds
        else if (action.equals("XSecBiometricFacadeCheckAvailability")){
            // Answers success at once on the calling thread, without calling the library.
            callbackContext.success();
        }
        // Invoke Malware Engine startup
        else if (action.equals("XMalwareEngineStart")){
            // Argument 0 follows the same rule as in XSecStartupMonitoring: it is read as a
            // boolean if it can be, otherwise false. Here it becomes sendForensics for the malware
            // engine start.
            boolean autoSend = false;
            if (data.length() >= 1) {
                try {
                    autoSend = data.getBoolean(0);
                } catch (JSONException e) {
                    // Ignore
                }
            }
            final boolean finalAutoSend = autoSend;
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    plugin.startME(callbackContext, finalAutoSend);
                }
            });
        }
        // Invoke Malware Engine shutdown
        else if (action.equals("XMalwareEngineStop")) {
            cordova.getThreadPool().execute(new MoreRunnable(this) {
                @Override
                public void run() {
                    plugin.stopME(callbackContext);
                }
            });
            // Method not supported
        } else {
            callbackContext.error(1028);
            return false;
        }
        // Every accepted action reaches this return, including those whose result is still pending
        // on the pool.
        return true;
    }

    /**
     * Initializes the More library if it is not already set up
     */
    protected static synchronized void initialise() {
        // Because the method is synchronized, concurrent first calls create a single instance;
        // later calls find it set and do nothing.
        if (mChecks == null)
            mChecks = new CFSecurityLibraryRawChecks();
    }

    /**
     * On success it answers with an object holding the token's txi, tkn and sig under those keys.
     * A null token, a library exception (its message included) or an UnsatisfiedLinkError each
     * answer with an error and skip the success call. A JSONException from put is not caught here;
     * it goes up to the runnable in execute.
     */
    protected void createMorePacket(String seed, CallbackContext callbackContext) throws JSONException {
        JSONObject obj = new JSONObject();
        XMoreToken token;
        try {
            // The current activity is passed to the library as its context.
            token = mChecks.XSecCreateMorePkt(this.cordova.getActivity(), seed);
            if (token != null) {
                obj.put("txi", token.getTxi());
                obj.put("tkn", token.getTkn());
                obj.put("sig", token.getSig());
            } else {
                callbackContext.error("More token empty.");
                return;
            }
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own
            // catch; this answer carries no detail.
            callbackContext.error("fatal error");
            return;
        }
        callbackContext.success(obj);
    }

    /**
     * Answers as createMorePacket does.
     */
    protected void createMorePacketWithTagAndMetadata(String tag, String seed, HashMap<String, String> metadata, CallbackContext callbackContext) throws JSONException {
        JSONObject obj = new JSONObject();
        XMoreToken token;
        try {
            // The tag, the seed and the copied metadata map are passed through as given.
            token = mChecks.XSecCreateMorePktWithTagAndMetadata(this.cordova.getActivity(), tag, seed, metadata);
            if (token == null) {
                callbackContext.error("More token empty.");
                return;
            }
            obj.put("txi", token.getTxi());
            obj.put("tkn", token.getTkn());
            obj.put("sig", token.getSig());
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        } catch (UnsatisfiedLinkError e) {
            callbackContext.error("fatal error");
            return;
        }
        callbackContext.success(obj);
    }

    /**
     * Answers success with no payload once sampling has started; otherwise it answers with errors
     * as createMorePacket does.
     */
    protected void startSampling(CallbackContext callbackContext) throws JSONException {
        try {
            mChecks.XStartSampling(this.cordova.getActivity());
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        } catch (UnsatisfiedLinkError e) {
            callbackContext.error("fatal error");
            return;
        }
        callbackContext.success();
    }

    /**
     * Only CFSecurityLibraryException is caught here, and its error text carries no exception
     * message.
     */
    protected void stopSampling(CallbackContext callbackContext) throws JSONException {
        try {
            mChecks.XStopSampling();
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception");
            return;
        }
        callbackContext.success();
    }

    protected void startMITM(CallbackContext callbackContext) {
        try {
            mChecks.XSecMitmFacadeStart();
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    protected void stopMITM(CallbackContext callbackContext) {
        try {
            mChecks.XSecMitmFacadeStop();
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    /**
     * sendForensics is passed to the library as given.
     */
    protected void startME(CallbackContext callbackContext, boolean sendForensics) {
        try {
            mChecks.XMalwareEngineStart(this.cordova.getActivity(), sendForensics);
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    protected void startXSecUdiFacadeStart(CallbackContext callbackContext) {
        try {
            // The UDI start gets the application context, where the other starts get the activity.
            mChecks.XSecUdiFacadeStart(this.cordova.getActivity().getApplicationContext());
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    protected void stopME(CallbackContext callbackContext) {
        try {
            mChecks.XMalwareEngineStop();
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    protected void startMEMA(CallbackContext callbackContext, boolean sendForensics) {
        try {
            mChecks.XMemoryAnalysisStart(this.cordova.getActivity());
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    protected void stopMEMA(CallbackContext callbackContext) {
        try {
            mChecks.XMemoryAnalysisStop();
        } catch (CFSecurityLibraryException e) {
            callbackContext.error("internal exception (" + e.getMessage() + ")");
            return;
        }
        callbackContext.success();
    }

    /**
     * The same callback, kept open after its result, so that a later result still reaches
     * JavaScript.
     */
    protected CallbackContext keptOpen(CallbackContext callbackContext) {
        // A new context with the same callback ID reaches the same JavaScript callback. Forcing
        // keepCallback on every result lets later results on that ID still be delivered. Example:
        // in XSecStopMonitoring, the result of stopMEMA keeps the callback open, and stopMITM's
        // result through the plain context is the final one.
        return new CallbackContext(callbackContext.getCallbackId(), webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                pluginResult.setKeepCallback(true);
                super.sendPluginResult(pluginResult);
            }
        };
    }

    /**
     * Base for the pool tasks in execute: it only stores the plugin, so anonymous subclasses can
     * call its helpers through plugin. Its own run does nothing.
     */
    protected class MoreRunnable implements Runnable {

        protected More plugin;

        public MoreRunnable(More p){
            plugin = p;
        }

        @Override
        public void run(){}
    }
}
