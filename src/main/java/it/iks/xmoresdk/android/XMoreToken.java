package it.iks.xmoresdk.android;

/**
 * A More packet as the library creates it: transaction id, token and signature.
 */
public class XMoreToken
{

    /**
     * Set once in the constructor and never checked, so any field may be null or empty.
     */
    private final String txi;
    private final String tkn;
    private final String sig;

    public XMoreToken(String txi, String tkn, String sig)
    {
        this.txi = txi;
        this.tkn = tkn;
        this.sig = sig;
    }

    public String getTxi()
    {
        return txi;
    }

    public String getTkn()
    {
        return tkn;
    }

    public String getSig()
    {
        return sig;
    }
}
