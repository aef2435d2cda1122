package com.obdavia.smartauthentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The static fields call native code when the class loads, so the native library has to be loaded
 * before this class is first touched.
 */
public class NativeStrings {
    public static final String headerName = decode(0);
    public static final String defaultHeaderName = decode(1);
    public static final String defaultHeaderValue = decode(2);
    public static final String verificationKey = decode(52);

    @Nullable
    public static native String PtpJhBPx(int id);
    /**
     * Gets native strings.
     * @param id String id.
     * @return Requested string or empty string if not found.
     */
    @NonNull public static String decode(int id) {
        // A null native result becomes "", so a missing id produces an empty string rather than an
        // exception.
        String ds = decodeOrNull(id);
        if(ds == null) {
            ds = "";
        }

        return ds;
    }
    @Nullable public static String decodeOrNull(int id) {
        return PtpJhBPx(id);
    }
}
