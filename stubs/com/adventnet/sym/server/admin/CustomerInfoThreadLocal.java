// Stand-in for the host server's per-request customer state: whether the customer filter is skipped on this thread.
package com.adventnet.sym.server.admin;

public class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> SKIP_CUSTOMER_FILTER = ThreadLocal.withInitial(() -> "false");

    /** "true" lets this thread's queries see every customer's rows; "false" restores the filter. */
    public static void setSkipCustomerFilter(String skip) {
        SKIP_CUSTOMER_FILTER.set(skip);
    }
}
