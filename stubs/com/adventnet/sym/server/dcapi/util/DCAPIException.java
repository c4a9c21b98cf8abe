// Stand-in for the host server's older API exception: an error code or message key.
package com.adventnet.sym.server.dcapi.util;

import com.adventnet.i18n.I18N;

public class DCAPIException extends Exception {

    private final int errorCode;

    public DCAPIException(int errorCode) {
        super(I18N.getMsg(String.valueOf(errorCode), new Object[0]));
        this.errorCode = errorCode;
    }

    public DCAPIException(String messageKey) {
        super(I18N.getMsg(messageKey, new Object[0]));
        this.errorCode = 0;
    }

    public DCAPIException(String message, Throwable cause) {
        super(I18N.getMsg(message, new Object[0]), cause);
        this.errorCode = 0;
    }

    /** The numeric error code, 0 when made from a message. */
    public int getErrorCode() {
        return errorCode;
    }
}
