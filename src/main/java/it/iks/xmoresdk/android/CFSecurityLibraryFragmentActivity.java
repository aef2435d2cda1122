/*
 * Extends plain Activity; onCreate only calls the superclass, and the deprecated XSecCreateMorePkt
 * returns null for every tag, throwing nothing.
 */
package it.iks.xmoresdk.android;

import android.app.Activity;
import android.os.Bundle;

/**
 *
 * Sample base class for auto SDK-supporting custom wrappers
 */
@Deprecated
public class CFSecurityLibraryFragmentActivity
        extends Activity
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
