// Stand-in for the host server's API exception: HTTP status, error code and message (an I18N key with arguments).
package com.me.dc.common.api.utils;

import com.adventnet.i18n.I18N;

import javax.ws.rs.core.Response;

public class DCAPIException extends Exception {

    private final Response.Status status;
    private final Object errorCode;

    public DCAPIException(Response.Status status, Object errorCode, String message, String[] messageArgs) {
        super(I18N.getMsg(message, messageArgs));
        this.status = status;
        this.errorCode = errorCode;
    }

    public DCAPIException(Response.Status status, Object errorCode, String message) {
        this(status, errorCode, message, new String[0]);
    }

    /** Without a status; the host answers such an error as 500. */
    public DCAPIException(Object errorCode, String message, String[] messageArgs) {
        this(null, errorCode, message, messageArgs);
    }

    /** The HTTP status, or null when none was given. */
    public Response.Status getStatus() {
        return status;
    }

    public Object getErrorCode() {
        return errorCode;
    }
}
