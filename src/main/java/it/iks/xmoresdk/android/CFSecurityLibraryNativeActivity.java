/*
 * A NativeActivity whose onCreate only calls the superclass and whose deprecated XSecCreateMorePkt
 * returns null for every tag, throwing nothing.
 */
package it.iks.xmoresdk.android;

import android.app.NativeActivity;
import android.os.Bundle;

/**
 * Sample base class for auto SDK-supporting custom wrappers
 */
@Deprecated
public class CFSecurityLibraryNativeActivity
        extends NativeActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Deprecated
    public XMoreToken XSecCreateMorePkt(String sTag) throws CFSecurityLibraryException
    {
        return null;
    }
}
