/*
 * Stand-in for the Samsung Pass SDK's Spass (a device SDK that no registry serves). It plays the
 * device: the host example sets whether this is a Samsung device with the fingerprint feature.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    /** Device state, set by the host example: a Samsung device, and its fingerprint feature. */
    public static boolean samsungDevice = false;
    public static boolean fingerprintFeature = true;

    private boolean initialized;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!samsungDevice) {
            throw new SsdkUnsupportedException("This device is not a Samsung device.");
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int feature) {
        if (!initialized) {
            throw new IllegalStateException("Spass is not initialized.");
        }
        return feature == DEVICE_FINGERPRINT && fingerprintFeature;
    }
}
