/*
 * Keeps one shared holder for the current Activity and a CFSecurityLibraryRawChecks instance, and
 * makes that library's calls with the stored activity. attach must come before start or
 * createToken, since both pass whatever activity is stored, which is null until then. start
 * launches four library services in order, and createToken asks the library for a token string.
 * Both swallow CFSecurityLibraryException.
 */
package com.obdavia.smartauthentication;

import android.app.Activity;

import androidx.annotation.NonNull;

import it.iks.xmoresdk.android.CFSecurityLibraryException;
import it.iks.xmoresdk.android.CFSecurityLibraryRawChecks;
import it.iks.xmoresdk.android.XMoreToken;

/**
 * Holds the current activity and runs the security library checks
 */

public class SdkContext {

    //region Singleton Properties & Methods
    public static SdkContext instance = null;

    @NonNull
    public static SdkContext getInstance(){
        // Lazy creation is synchronized on the class, so concurrent first calls still share one
        // instance.
        synchronized (SdkContext.class) {
            if(instance == null) {
                instance = new SdkContext();
            }

            return instance;
        }
    }
    //endregion

    //region Public Properties
    public Activity activity;

    public void attach(Activity activity){
        this.activity = activity;
    }
    //endregion

    //region Security library
    public CFSecurityLibraryRawChecks securityChecks = new CFSecurityLibraryRawChecks();
    //endregion

    //region Security checks methods
    public void start(){
        // All four calls share one try, so an exception from any of them silently skips the calls
        // after it.
        try {
            securityChecks.XStartSampling(activity);
            securityChecks.XSecMitmFacadeStart();
            securityChecks.XMalwareEngineStart(activity);
            securityChecks.XSecUdiFacadeStart(activity);
        } catch (CFSecurityLibraryException ignore) { }
    }

    public String createToken(String input){
        XMoreToken moreToken;

        try {
            moreToken = securityChecks.XSecCreateMorePkt(this.activity, input);
        } catch (CFSecurityLibraryException e) {
            // An empty string signals failure, whether the library throws or returns no token.
            return "";
        }

        if(moreToken != null){
            return moreToken.getTxi();
        }

        return "";
    }
    //endregion
}
