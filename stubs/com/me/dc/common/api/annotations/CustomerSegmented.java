// Stand-in for the host server's API annotation saying how a method uses the request's customer.
package com.me.dc.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomerSegmented {

    /** The method needs one customer named in X-Customer. */
    boolean requireCustomerID() default false;

    /** The method's data is limited to the request's customer. */
    boolean hasCustomerScope() default true;
}
