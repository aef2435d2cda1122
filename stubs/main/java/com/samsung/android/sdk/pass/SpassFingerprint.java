/*
 * Stand-in for the Samsung Pass SDK's SpassFingerprint (a device SDK that no registry serves). It
 * plays the device: the host example sets whether fingers are registered and how the next
 * identify ends; the identify dialog reports that status to its listener.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

    /** Device state, set by the host example. */
    public static boolean registeredFinger = false;
    public static int nextIdentifyStatus = STATUS_AUTHENTIFICATION_FAILED;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return registeredFinger;
    }

    public void setDialogTitle(String title, int transparency) {
        // the stand-in's identify shows no dialog
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        // All three callbacks run at once on the caller's thread, before this returns, unlike the
        // real SDK, which reports only after the user scans.
        listener.onReady();
        listener.onStarted();
        listener.onFinished(registeredFinger ? nextIdentifyStatus : STATUS_AUTHENTIFICATION_FAILED);
    }

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }
}
