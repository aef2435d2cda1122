/*
 * An AccountAuthenticatorActivity whose onCreate only defers to the superclass and whose
 * deprecated XSecCreateMorePkt returns null for every tag without throwing.
 */
package it.iks.xmoresdk.android;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;

/**
 * Sample base class for auto SDK-supporting custom wrappers
 */
@Deprecated
public class CFSecurityLibraryAccountAuthenticatorActivity
        extends AccountAuthenticatorActivity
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
