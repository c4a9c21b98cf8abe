/*
 * Tracks endpoint counts per customer for three categories (DC, MDM, OPM) in one static list of
 * RmmEndpointEntity objects, reached through a lazily created singleton. updateEndpointsCount adds
 * or subtracts a batch of counts and setEndpointsCount overwrites them; both create an entity the
 * first time a customer name is seen. The getTotal methods sum the list overall or for one
 * customer name. removeDeletedCustomersCount drops entities for customers no longer listed by
 * CustomerInfoUtil, while removeUnManagedEndpointsCount zeroes one category for customers absent
 * from a batch but keeps their entities.
 */
package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.rmm.license.utils.RMMLicenseConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class RMMManagedEndpoints {

    protected static Logger logger = Logger.getLogger("RmmLogger");
    protected static RMMManagedEndpoints rmmManagedEndpoints = null;
    protected static int managedEndpointsCount = 0;
    protected static int dcEndpointsCount = 0;
    protected static int opmEndpointsCount = 0;

    /**
     * Any managedStatus other than MANAGED, UNMANAGED included, makes the update and set methods
     * use the negated count.
     */
    public static final int MANAGED = 1;
    public static final int UNMANAGED = 0;
    protected static boolean isEndpointLimitExceeded = false;

    /**
     * Static, so every instance shares it; update and set add an entity only when no exact,
     * case-sensitive name match exists, which keeps one entity per name.
     */
    private static List<RmmEndpointEntity> rmmEndpointEntities = new ArrayList<>();

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized RMMManagedEndpoints getInstance() {
        if (rmmManagedEndpoints == null) {
            rmmManagedEndpoints = new RMMManagedEndpoints();
        }
        return rmmManagedEndpoints;
    }

    /**
     * Adds each map's count to the matching category of that customer's entity, or subtracts it
     * when managedStatus is not MANAGED. Each map needs a customerName and an endpointsCount whose
     * text parses as a long. With the DC tag, endpointType 101 selects the DC count and 201 the
     * MDM count, and any other type changes nothing; the OPM tag ignores endpointType. Example:
     * MANAGED, DC, type 101, {customerName=A, endpointsCount=5} raises A's DC count by 5, and
     * UNMANAGED lowers it by 5. A null productTag does nothing.
     */
    public void updateEndpointsCount(int managedStatus, String productTag, List<Map<String, Object>> endpointsList, Long endpointType) {
        if (productTag != null) {
            endpointsList.stream().forEach(e -> {
                String customerName = (String) e.get("customerName");
                // A missing endpointsCount throws NullPointerException and non-numeric text throws
                // NumberFormatException, which stops the batch with earlier maps already applied.
                Long count = Long.valueOf(e.get("endpointsCount").toString());
                // Negative inputs are clamped to zero, so a count of -3 changes nothing.
                Long endpointsCount = (count < 0) ? 0 : count;
                // A stream can be consumed only once, so the supplier builds a fresh one for each
                // lookup.
                Supplier<Stream<RmmEndpointEntity>> streamSupplier = () -> rmmEndpointEntities.stream();

                if (streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).count() <= 0) {
                    rmmEndpointEntities.add(new RmmEndpointEntity(customerName));
                }

                // This stream is built after the add, so a customer new to the list receives its
                // count in the same pass.
                streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).forEach(y -> {
                    if (productTag.equals(RMMLicenseConstants.DC_PRODUCT_TAG)) {
                        if (endpointType.toString().equalsIgnoreCase(RMMLicenseConstants.DC_ENDPOINT_TYPE_ID)) {
                            y.addDcEndpointCount(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount);
                        }
                        else if (endpointType.toString().equalsIgnoreCase(RMMLicenseConstants.DC_MDM_ENDPOINT_TYPE_ID)) {
                            y.addMdmEndpointCount(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount);
                        }
                    }
                    else if (productTag.equals(RMMLicenseConstants.OPM_PRODUCT_TAG)) {
                        y.addOpmEndpointCount(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount);
                    }
                });
                streamSupplier.get().close();
            });
        }
    }

    /**
     * Same lookup and branching as updateEndpointsCount, but replaces the selected count instead
     * of adjusting it; with a status other than MANAGED the stored value is the negated count, so
     * 5 is stored as -5.
     */
    public void setEndpointsCount(int managedStatus, String productTag, List<Map<String, Object>> endpointsList, Long endpointType) {
        if (productTag != null) {
            endpointsList.stream().forEach(e -> {
                String customerName = (String) e.get("customerName");
                Long count = Long.valueOf(e.get("endpointsCount").toString());
                Long endpointsCount = (count < 0) ? 0 : count;
                Supplier<Stream<RmmEndpointEntity>> streamSupplier = () -> rmmEndpointEntities.stream();

                if (streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).count() <= 0) {
                    rmmEndpointEntities.add(new RmmEndpointEntity(customerName));
                }

                streamSupplier.get().filter(x -> x.getCustomerName().equals(customerName)).forEach(y -> {
                    if (productTag.equals(RMMLicenseConstants.DC_PRODUCT_TAG)) {
                        if (endpointType.toString().equalsIgnoreCase(RMMLicenseConstants.DC_ENDPOINT_TYPE_ID)) {
                            y.setDcEndpointsCount(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount);
                        }
                        else if (endpointType.toString().equalsIgnoreCase(RMMLicenseConstants.DC_MDM_ENDPOINT_TYPE_ID)) {
                            y.setMdmEndpointsCount(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount);
                        }
                    }
                    else if (productTag.equals(RMMLicenseConstants.OPM_PRODUCT_TAG)) {
                        y.setOpmEndpointsCount(managedStatus == MANAGED ? endpointsCount : 0 - endpointsCount);
                    }
                });
                streamSupplier.get().close();
            });
        }
    }

    /**
     * Sums all three categories over every entity; an empty list gives 0. Example: A with DC 3 and
     * MDM 2 plus B with OPM 4 gives 9.
     */
    public Long getTotalEndpoints() {
        return rmmEndpointEntities.stream().mapToLong(e -> {
            return (e.getDcEndpointsCount() + e.getMdmEndpointsCount() + e.getOpmEndpointsCount());
        }).sum();
    }

    public Long getTotalDcEndpoints() {
        return rmmEndpointEntities.stream().mapToLong(e -> {
            return (e.getDcEndpointsCount());
        }).sum();
    }

    public Long getTotalMdmEndpoints() {
        return rmmEndpointEntities.stream().mapToLong(e -> {
            return (e.getMdmEndpointsCount());
        }).sum();
    }

    public Long getTotalOpmEndpoints() {
        return rmmEndpointEntities.stream().mapToLong(e -> {
            return (e.getOpmEndpointsCount());
        }).sum();
    }

    /**
     * Matches the name exactly and case-sensitively; an unknown name gives 0.
     */
    public Long getTotalEndpoints(String customerName) {
        return rmmEndpointEntities.stream().filter(e -> e.getCustomerName().equals(
                customerName)).mapToLong(e -> {
            return (e.getDcEndpointsCount() + e.getMdmEndpointsCount() + e.getOpmEndpointsCount());
        }).sum();
    }

    public Long getTotalDcEndpoints(String customerName) {
        return rmmEndpointEntities.stream().filter(e -> e.getCustomerName().equals(
                customerName)).mapToLong(e -> {
            return (e.getDcEndpointsCount());
        }).sum();
    }

    public Long getTotalMdmEndpoints(String customerName) {
        return rmmEndpointEntities.stream().filter(e -> e.getCustomerName().equals(
                customerName)).mapToLong(e -> {
            return (e.getMdmEndpointsCount());
        }).sum();
    }

    public Long getTotalOpmEndpoints(String customerName) {
        return rmmEndpointEntities.stream().filter(e -> e.getCustomerName().equals(
                customerName)).mapToLong(e -> {
            return (e.getOpmEndpointsCount());
        }).sum();
    }


    /**
     * Returns the live shared list, not a copy, so changes made through it alter every total; both
     * removal methods rely on this.
     */
    public List<RmmEndpointEntity> getRmmEndpointEntities() {
        return rmmEndpointEntities;
    }

    public void setRmmEndpointEntities(List<RmmEndpointEntity> rmmEndpointEntities) {
        RMMManagedEndpoints.rmmEndpointEntities = rmmEndpointEntities;
    }

    /**
     * Removes each entity whose name matches no CUSTOMER_NAME from CustomerInfoUtil, compared
     * case-insensitively. Any exception is logged and swallowed, so removals done before it stay
     * in place.
     */
    public void removeDeletedCustomersCount() {
        try {
            logger.log(Level.WARNING, "Removing deleted customer endpoints count from RMM");
            List<Properties> customerList = CustomerInfoUtil.getInstance().getCustomerInfoList();
            List<RmmEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
            // Iterates a copy so entities can be removed from the live list without disturbing the
            // iteration.
            new ArrayList<>(rmmEndpointEntities).stream().forEach(e -> {
                if (customerList.stream().noneMatch(s -> s.get("CUSTOMER_NAME").toString().equalsIgnoreCase(e.getCustomerName())))
                    rmmEndpointEntities.remove(e);
            });
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking for deleted customers", ex);
        }
    }

    /**
     * For each entity whose name matches no customerName in endpointsList, compared
     * case-insensitively, zeroes the one count chosen by productTag and endpointType with the same
     * branching as updateEndpointsCount; entities are kept. Example: entities A and B with a list
     * holding only "a" zero B's selected count. An empty list zeroes that count for every
     * customer.
     */
    public void removeUnManagedEndpointsCount(String productTag, List<Map<String, Object>> endpointsList, Long endpointType) {
        try {
            Long defaultValue = new Long(0);
            logger.log(Level.WARNING, "Removing unmanaged endpoints count from RMM");
            List<RmmEndpointEntity> rmmEndpointEntities = RMMManagedEndpoints.getInstance().getRmmEndpointEntities();
            new ArrayList<>(rmmEndpointEntities).stream().forEach(e -> {
                if (endpointsList.stream().noneMatch(s -> s.get("customerName").toString().equalsIgnoreCase(e.getCustomerName()))) {
                    if (productTag.equals(RMMLicenseConstants.DC_PRODUCT_TAG)) {
                        if (endpointType.toString().equalsIgnoreCase(RMMLicenseConstants.DC_ENDPOINT_TYPE_ID)) {
                            e.setDcEndpointsCount(defaultValue);
                        }
                        else if (endpointType.toString().equalsIgnoreCase(RMMLicenseConstants.DC_MDM_ENDPOINT_TYPE_ID)) {
                            e.setMdmEndpointsCount(defaultValue);
                        }
                    }
                    else if (productTag.equals(RMMLicenseConstants.OPM_PRODUCT_TAG)) {
                        e.setOpmEndpointsCount(defaultValue);
                    }
                }
            });
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while checking for unmanaged endpoints", ex);
        }
    }
}
