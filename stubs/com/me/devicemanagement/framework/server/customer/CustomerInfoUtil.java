// Stand-in for the host server's customer look-ups over the CustomerInfo table.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil {

    protected static final Logger LOGGER = Logger.getLogger("CustomerLogger");
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public String getCustomerName(Long customerId) {
        List<Properties> list = customers(new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId, 0));
        return list.isEmpty() ? null : list.get(0).getProperty("CUSTOMER_NAME");
    }

    /** The id of the customer of that name (case ignored), or null. */
    public Long getCustomerId(String customerName) {
        List<Properties> list = customers(new Criteria(new Column("CustomerInfo", "CUSTOMER_NAME"), customerName, 0, false));
        return list.isEmpty() ? null : (Long) list.get(0).get("CUSTOMER_ID");
    }

    public List<Properties> getCustomerInfoList() {
        return customers(null);
    }

    /** The CustomerInfo rows matching criteria (null for all), each as properties of its non-null columns. */
    protected List<Properties> customers(Criteria criteria) {
        List<Properties> list = new ArrayList<>();
        try {
            list = read(criteria);
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Error in reading customers", e);
        }
        return list;
    }

    protected List<Properties> read(Criteria criteria) throws DataAccessException {
        List<Properties> list = new ArrayList<>();
        DataObject dataObject = PersistenceStore.getInstance().get("CustomerInfo", criteria);
        Iterator rows = dataObject.getRows("CustomerInfo");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Properties props = new Properties();
            for (Object column : row.getColumns()) {
                Object value = row.get(column.toString());
                if (value != null) {
                    props.put(column.toString(), value);
                }
            }
            list.add(props);
        }
        return list;
    }
}
