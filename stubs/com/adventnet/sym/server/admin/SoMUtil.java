// Stand-in for the host server's scope-of-management helper: the customer id a request's X-Customer header names.
package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.dcapi.util.DCAPIException;

public class SoMUtil {

    /** Null for a missing or empty header or "all"; a number is the customer id; anything else fails. */
    public static Long getRequestCustomerId(String customerIdHeader) throws DCAPIException {
        if (customerIdHeader == null || customerIdHeader.trim().isEmpty() || customerIdHeader.trim().equalsIgnoreCase("all")) {
            return null;
        }
        try {
            return Long.valueOf(customerIdHeader.trim());
        } catch (NumberFormatException e) {
            throw new DCAPIException("dc.rest.invalid_customer_id", e);
        }
    }
}
