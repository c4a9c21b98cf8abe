/*
 * Holds one customer's endpoint counts for the DC, MDM and OPM categories, which
 * RMMManagedEndpoints overwrites through the setters and adjusts through the add methods.
 */
package com.me.rmm.license.core;

public class RmmEndpointEntity {
    private String customerName;
    private Long dcEndpointsCount;
    private Long mdmEndpointsCount;
    private Long opmEndpointsCount;

    /**
     * Counts start at zero so the add methods and the sums in RMMManagedEndpoints can unbox them
     * from the first call.
     */
    public RmmEndpointEntity(String customerName) {
        this.customerName = customerName;
        this.dcEndpointsCount = 0L;
        this.mdmEndpointsCount = 0L;
        this.opmEndpointsCount = 0L;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public Long getDcEndpointsCount() {
        return dcEndpointsCount;
    }

    public void setDcEndpointsCount(Long dcEndpointsCount) {
        this.dcEndpointsCount = dcEndpointsCount;
    }

    public Long getMdmEndpointsCount() {
        return mdmEndpointsCount;
    }

    public void setMdmEndpointsCount(Long mdmEndpointsCount) {
        this.mdmEndpointsCount = mdmEndpointsCount;
    }

    public Long getOpmEndpointsCount() {
        return opmEndpointsCount;
    }

    public void setOpmEndpointsCount(Long opmEndpointsCount) {
        this.opmEndpointsCount = opmEndpointsCount;
    }

    /**
     * A negative count subtracts; nothing stops the total going below zero, and a null count
     * throws NullPointerException on unboxing.
     */
    public void addDcEndpointCount(Long count) {
        this.dcEndpointsCount += count;
    }

    public void addMdmEndpointCount(Long count) {
        this.mdmEndpointsCount += count;
    }

    public void addOpmEndpointCount(Long count) {
        this.opmEndpointsCount += count;
    }
}
