/*
 * Builds a summary of one customer in three steps. It reads customer details from
 * CustomerInfoUtil, then the customer's remote offices with their replication policy and
 * DisServerDetails resource, then endpoint counts from RMMManagedEndpoints looked up by customer
 * name. A failure in either of the first two steps throws DCAPIException, so no summary is
 * returned. The third step runs only when a customer name was found.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.me.dconpremise.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RmmCustomerService {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Fails with code 1113000 for a customer whose info is empty or cannot be read. Fails with
     * 1114001 or a wrapped cause when the office query fails.
     */
    public Map getCustomerSummary(Long customerID) throws DCAPIException {

        Map returnMap = new HashMap();
        List roList = new ArrayList();
        String customerName = null;
        try {
            Properties customerInfo = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
            // This exception is raised inside the try, so the catch below logs it and throws a new
            // DCAPIException with the same 1113000 code.
            if (customerInfo.size() == 0) {
                throw new DCAPIException(1113000);
            }

            customerName = (String) customerInfo.get("CUSTOMER_NAME");
            String timezone = (String) customerInfo.get("TIMEZONE");
            String email = (String) customerInfo.get("CUSTOMER_EMAIL");
            returnMap.put("customerID", customerID);
            returnMap.put("customerName", customerName);
            returnMap.put("customerEmail", email);
            // A missing timezone is shown as "--" instead of being formatted.
            returnMap.put("timezone", timezone != null ? SyMUtil.getFormattedTimeZone(timezone) : "--");
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException in getting customer summary for customerid - " + customerID, e);
            throw new DCAPIException(1113000);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting customer summary for customerid - " + customerID, e);
            throw new DCAPIException(1113000);
        }

        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("BranchOfficeDetails"));
            Criteria criteria = new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);

            // Left joins keep offices that have no policy relation or no DisServerDetails row, so
            // every office of the customer is listed.
            Join policyROJoin = new Join("BranchOfficeDetails", "PolicyToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);
            Join disROJoin = new Join("BranchOfficeDetails", "DisServerDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addJoin(policyROJoin);
            selectQuery.addJoin(disROJoin);
            selectQuery.setCriteria(criteria);

            DataObject branchDO = SyMUtil.getPersistence().get(selectQuery);

            // Counts only the BranchOfficeDetails rows of the result.
            returnMap.put("remoteOfficeCount", branchDO.size("BranchOfficeDetails"));
            if (branchDO != null && branchDO.size("BranchOfficeDetails") > 0) {
                Iterator branchItr = branchDO.getRows("BranchOfficeDetails");
                while (branchItr.hasNext()) {
                    Map map = new HashMap();
                    Row branchRow = (Row) branchItr.next();
                    Long branchID = (Long) branchRow.get("BRANCH_OFFICE_ID");
                    String branchName = (String) branchRow.get("BRANCH_OFFICE_NAME");

                    map.put("remoteOfficeID", branchID);
                    map.put("remoteOfficeName", branchName);

                    // Policy and DisServerDetails rows are matched back to each office by
                    // BRANCH_OFFICE_ID within the fetched DataObject, with no extra query. Only
                    // one policy ID is reported per office.
                    Row policyRelRow = branchDO.getRow("PolicyToBranchOfficeRel", new Criteria(Column.getColumn("PolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL));
                    if (policyRelRow != null) {
                        Long policyID = (Long) policyRelRow.get("POLICY_ID");
                        map.put("replicationPolicyID", policyID);
                    }

                    // An office without a master agent gets disResourceID set explicitly to null.
                    // An office with a master agent but no DisServerDetails row gets no
                    // disResourceID key at all. For example, an office with HAS_MASTERAGENT true
                    // and a row whose RESOURCE_ID is 501 yields disResourceID 501.
                    if ((Boolean) branchRow.get("HAS_MASTERAGENT")) {
                        Row dsRow = branchDO.getRow("DisServerDetails", new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), branchID, QueryConstants.EQUAL));
                        if (dsRow != null) {
                            map.put("disResourceID", (Long) dsRow.get("RESOURCE_ID"));
                        }
                    } else {
                        map.put("disResourceID", null);
                    }
                    roList.add(map);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccessException in getting branch office details", e);
            // Database errors in this step use code 1114001, separate from the customer lookup's
            // 1113000; other errors carry the exception's cause.
            throw new DCAPIException(1114001);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting branch office details", e);
            throw new DCAPIException("Error in getting branch office details by customer",e.getCause());
        }

        // The endpoint counts and remoteOfficeDetails are added only when the customer name is
        // known, because the counts are looked up by name. remoteOfficeCount is set either way.
        if (customerName != null) {
            RMMManagedEndpoints rmmManagedEndpoints = RMMManagedEndpoints.getInstance();
            Long totalEndpoints = rmmManagedEndpoints.getTotalEndpoints(customerName);
            Long dcEndpoints = rmmManagedEndpoints.getTotalDcEndpoints(customerName);
            Long mdmEndpoints = rmmManagedEndpoints.getTotalMdmEndpoints(customerName);
            Long opmEndpoints = rmmManagedEndpoints.getTotalOpmEndpoints(customerName);
            returnMap.put("managedDevices", totalEndpoints);
            returnMap.put("computerDevices", dcEndpoints);
            returnMap.put("mobileDevices", mdmEndpoints);
            returnMap.put("monitoringDevices", opmEndpoints);
            returnMap.put("remoteOfficeDetails", roList);
        }
        return returnMap;
    }
}
