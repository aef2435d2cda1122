/*
 * Stand-in for the Samsung SDK's SsdkUnsupportedException (a device SDK that no registry serves):
 * thrown by the Spass stand-in when the device is not a Samsung device.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
