package com.obdavia.smartauthentication;

import android.annotation.SuppressLint;
import android.os.Build;

import androidx.annotation.Keep;

public class DeviceInfo {

    /**
     * Calls the native function to decode an obfuscated string
     *
     * @param string the encoded string to decode
     * @return the decoded string
     */
    public static String decodeString(String string) {
        // Both decode helpers delegate to this native method, so the native library must be loaded
        // first.
        return UnYMJdCP(string);
    }

    /*
     * Native decoder for obfuscated strings.
     */
    public static native String UnYMJdCP(String encoded);

    /**
     * Returns the value of {@link Build#SERIAL} for Android
     * platform versions below Oreo, and returns
     * the result of {@link Build#getSerial()} otherwise.
     *
     * @return the device serial
     * @throws SecurityException when the serial may not be read
     */
    @SuppressLint("HardwareIds")
    @Keep
    public static String getDeviceUDI() throws SecurityException {
        // From Oreo on, reading the serial needs a runtime permission and throws SecurityException
        // without it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Build.SERIAL : Build.getSerial();
    }

    /**
     * Decodes the given string
     */
    public static String decodeValue(String value) {
        return decodeString(value);
    }
}
