/*
 * An AliasActivity whose onCreate only calls the superclass and whose deprecated XSecCreateMorePkt
 * returns null for every tag, throwing nothing.
 */
package it.iks.xmoresdk.android;

import android.app.AliasActivity;
import android.os.Bundle;

/**
 * Sample base class for auto SDK-supporting custom wrappers
 */
@Deprecated
public class CFSecurityLibraryAliasActivity
        extends AliasActivity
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
