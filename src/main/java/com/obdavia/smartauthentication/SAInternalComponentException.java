package com.obdavia.smartauthentication;

import androidx.annotation.Keep;

/**
 * Thrown when an internal component throws an exception. An error code can be optionally be specified, along
 * with an additional message and other relevant exception parameters.
 */
@Keep
public class SAInternalComponentException extends Exception {
    /**
     * Only the three-argument constructor fills the error code. The one- and two-argument
     * constructors keep the given message, and leave the error code null.
     */
    public String mErrorCode;
    public String mMessage;

    /**
     * Constructs with a message, initializing the respective member variable.
     *
     * @param message Exception-specific message.
     */
    public SAInternalComponentException(String message) {
        super(message);
        mMessage = message;
    }

    /**
     * Constructs with a message and a throwable, initializing the respective member variables.
     *
     * @param message   Exception-specific message.
     * @param throwable Exception throwable.
     */
    public SAInternalComponentException(String message, Throwable throwable) {
        super(message, throwable);
        mMessage = message;
    }

    /**
     * Constructs by always requiring an exception message and an error code.
     *
     * @param detailMessage Exception message to be attached.
     * @param component     Component that generated the error.
     * @param code          Internal error code.
     */
    public SAInternalComponentException(String detailMessage, int component, int code) {
        // The message is built from four native string fragments. detailMessage must not be null,
        // because equals is called on it.
        final String exceptionFrom = NativeStrings.decode(55);
        final String errorPart1 = NativeStrings.decode(56);
        final String errorPart2 = NativeStrings.decode(57);
        final String errorPart3 = NativeStrings.decode(58);

        mErrorCode = ErrorCodes.errorCode(component, code);
        mMessage = "";
        // The "from ... " prefix is added only when a detail message is present. The error code
        // part is always appended.
        if (!detailMessage.equals(""))
            mMessage += exceptionFrom + detailMessage + errorPart1;
        mMessage += errorPart2 + mErrorCode + errorPart3;
    }

    /**
     * Returns the error code associated with this exception.
     *
     * @return Exception error code.
     */
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * Returns the generated message associated with this exception.
     *
     * @return Exception message.
     */
    @Override
    public String getMessage() {
        return mMessage;
    }
}
