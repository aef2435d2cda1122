package it.iks.xmoresdk.android;

/**
 * Exception to wrap errors happened while XSec stuff
 */
public class CFSecurityLibraryException
        extends Exception
{

    /**
     * Checked exception that all the SDK entry points declare.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception bubbling up what happened
     *
     * @param msg what happened
     */
    public CFSecurityLibraryException(String msg)
    {

        super(msg);
    }

    /**
     * Creates an exception bubbling up what happened in its <code>cause</code>.
     *
     * @param msg the exception message
     * @param cause what happened
     */
    public CFSecurityLibraryException(String msg, Throwable cause)
    {

        // The cause is kept so the underlying failure shows up in the stack trace.
        super(msg, cause);
    }
}
