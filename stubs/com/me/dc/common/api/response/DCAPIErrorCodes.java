// Stand-in for the host server's API error codes.
package com.me.dc.common.api.response;

public class DCAPIErrorCodes {

    public static final String INTERNAL_ERROR = "COM0004";
    public static final String INSUFFICIENT_DATA = "COM0005";
    public static final String INVALID_LICENSE = "LIC0001";
}
