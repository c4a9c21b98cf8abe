// Stand-in for the host server's on-premise customer look-up: one customer's CustomerInfo row as properties.
package com.me.dconpremise.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

import java.util.List;
import java.util.Properties;

public class CustomerInfoUtil extends com.me.devicemanagement.framework.server.customer.CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    /** Empty properties when there is no such customer. */
    public Properties getCustomerInfo(Long customerId) throws DataAccessException {
        List<Properties> list = read(new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId, 0));
        return list.isEmpty() ? new Properties() : list.get(0);
    }
}
