/*
 * Stand-in for the Samsung Pass SDK's Spass (a device SDK that no registry serves). It plays the
 * device: the host example sets whether this is a Samsung device, which has the fingerprint
 * feature.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    /** Device state, set by the host example. */
    public static boolean samsungDevice = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!samsungDevice) {
            throw new SsdkUnsupportedException("This device is not a Samsung device.");
        }
    }

    public boolean isFeatureEnabled(int feature) {
        return feature == DEVICE_FINGERPRINT;
    }
}
