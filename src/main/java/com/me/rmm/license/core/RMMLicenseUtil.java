/*
 * Applies uploaded licenses, refreshes managed endpoint counts from integrated products, builds
 * count and shortfall details for a license-upgrade response, switches to the free edition and
 * keeps a per-user license-limit flag. To refresh counts, updateManagedEndpointsCount calls each
 * integrated product's REST API, getManagedEndpointsCount copies the JSON arrays it needs into a
 * map, and setManagedEndpointsCount reads them into lists and stores them through
 * RMMManagedEndpoints. Upgrade details share a "countDetailsMap" entry inside the caller's map:
 * addMachinesCountDetails and addUsersCountDetails add "endpoints" and "users" entries,
 * addShortfallDetails marks overuse, and generateCountsResponse must run last because it removes
 * that entry. Purchased counts use -1 internally for unlimited and show it as the string
 * Unlimited.
 */
package com.me.rmm.license.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Details;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.ads.fw.api.RestAPI;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.license.LicenseHandler;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.dao.RemoteOfficeDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMLicenseUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * Holds the single instance handed out by getInstance; it stays null until the first call.
     */
    protected static RMMLicenseUtil sUtil = null;
    /**
     * Sentinel that parseCountToInt returns for the word unlimited; the count builders turn it
     * into the string Unlimited, which addGeneralShortfallDetails then skips.
     */
    private static final int UNLIMITED_CODE = -1;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RMMLicenseUtil getInstance() {

        if(sUtil == null) {
            sUtil = new RMMLicenseUtil();
        }
        return sUtil;
    }

    /**
     * This method is used to apply the new license for all RMM products.
     * @param licenseJson
     * @return Map<String, Object>
     * @throws DCAPIException
     */
    public static Map upgradeLicense(JSONObject licenseJson) throws DCAPIException {
        // Stays empty when the upgrade returns an empty array, so the caller then gets neither
        // licenseUpgradeStatus nor an errorCode.
        HashMap status = new HashMap();

        try {
            // The code treats the result as JSON array text listing the components that accepted
            // the license, and null as a rejected file.
            String componentsList = LicenseHandler.upgrade(licenseJson);

            if(componentsList!=null) {
                JSONArray successComponents= new JSONArray(componentsList);
                if(successComponents.length() > 0) {
                    // Exactly two successful components count as a full upgrade; any other
                    // non-empty length is reported as a partial application with fixed error codes
                    // and a nested errorDetails map.
                    if(successComponents.length() == 2) {
                        status.put("licenseUpgradeStatus",true);
                    } else {
                        status.put("errorCode","200300");
                        status.put("errorMsg","License applied partially. please contact support");
                        Map errorDetails = new HashMap();
                        errorDetails.put("errorCode","1234");
                        errorDetails.put("errorMsg","DC/OPM component failure Msg");
                        status.put("errorDetails",errorDetails);
                    }
                }
            } else {
                status.put("errorCode","200212");
                status.put("errorMsg","Invalid license file");
            }

        }catch (Exception e){
            // Any failure, including malformed array text, is rethrown as INVALID_LICENSE and the
            // partly filled status map is discarded.
            throw new DCAPIException(DCAPIErrorCodes.INVALID_LICENSE, "Invalid license File", new String[]{});
        }
        return status;
    }

    /**
     * This Method is to update the Managed Endpoints count
     * @throws Exception
     */
    public void updateManagedEndpointsCount() throws Exception{
        Map countMap = new HashMap();
        Map<Long, Object> productIdTagNames = AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
        Set<Long> productIds = productIdTagNames.keySet();

        // Logged together with the matching "after" message in setManagedEndpointsCount, so one
        // refresh can be compared in the log.
        logger.log(Level.SEVERE,"Managed endpoint count before updating :: "+RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());

        // Products are handled one at a time; the first failure is rethrown and ends the loop, so
        // products already processed keep their new counts while later ones keep their old ones.
        for (Long productId : productIds) {

            try {
                String productTag = productIdTagNames.get(productId).toString();
                RestAPI restAPI = new RestAPI();
                // The parsed body is read from getResponseJSON only after execute returns.
                restAPI.execute(productId, "GET_MANAGED_ENDPOINTS_COUNT");

                String response = restAPI.getResponseText();
                logger.log(Level.SEVERE,"updateManagedEndpointsCount response : " +response);

                Object responseJSON = restAPI.getResponseJSON();

                // For a tag other than DC or OpManager this returns an empty map, and the next
                // call then stores nothing.
                countMap = getManagedEndpointsCount(productTag,responseJSON);

                setManagedEndpointsCount(countMap,productTag);

            } catch (Exception e) {
                logger.log(Level.SEVERE,"Error in getting manged count for product :: "+productId, e);
                throw e;
            }
        }
    }

    /**
     * This Method is to update the Managed Endpoints count for an Product.
     * @param countMap
     * @param productTag
     * @throws Exception
     */
    public void setManagedEndpointsCount(Map countMap, String productTag) throws Exception{

        try {

            // Tag matching is case-insensitive, and the two checks are independent; a tag that
            // matches neither still reaches the "after" log line.
            if(productTag.equalsIgnoreCase("DC")){

                ObjectMapper mapper = new ObjectMapper();
                // The JSONArray from getManagedEndpointsCount is turned back into text and read by
                // Jackson into a generic list. If the key is absent, get returns null and toString
                // throws NullPointerException, which the catch logs and rethrows.
                ArrayList endpointsList = mapper.readValue(countMap.get("computerCountDetails").toString(), ArrayList.class);

                logger.log(Level.SEVERE,"computerCountDetails : " + endpointsList.toString());

                // Computer and mobile lists go through the same call and differ only in the fixed
                // Long passed last, 101 for computers and 201 for mobiles.
                RMMManagedEndpoints.getInstance().setEndpointsCount(1, productTag, endpointsList, new Long("101"));

                endpointsList = mapper.readValue(countMap.get("deviceCountDetails").toString(), ArrayList.class);

                logger.log(Level.SEVERE,"deviceCountDetails : " + endpointsList.toString());
                RMMManagedEndpoints.getInstance().setEndpointsCount(1, productTag, endpointsList, new Long("201"));
            }

            if(productTag.equalsIgnoreCase("OpManager")){

                ObjectMapper mapper = new ObjectMapper();
                ArrayList endpointsList = mapper.readValue(countMap.get("countDetails").toString(), ArrayList.class);

                logger.log(Level.SEVERE,"countDetails : " + endpointsList.toString());

                // OpManager data is one list with a null last argument, and
                // removeUnManagedEndpointsCount then runs with that same list after it has been
                // stored.
                RMMManagedEndpoints.getInstance().setEndpointsCount(1, productTag, endpointsList, null);
                RMMManagedEndpoints.getInstance().removeUnManagedEndpointsCount(productTag, endpointsList, null);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error in setting manged count for product :: "+productTag, e);
            throw e;
        }

        logger.log(Level.SEVERE,"Managed endpoint count after updating :: "+RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());

    }

    /**
     * This Method is used to get the Managed Endpoint count
     * @param productTagName
     * @param responseJSON
     * @return Map countMap
     * @throws Exception
     */
    public Map getManagedEndpointsCount(String productTagName, Object responseJSON) throws Exception {
        // Only JSONArray values are copied; a present key holding another JSON type is left out
        // without error, and setManagedEndpointsCount later fails on that key.
        Map countMap = new HashMap();
        int managedEndpointCount = 0;

        try {

            if (responseJSON != null) {
                logger.log(Level.INFO, "Get managed count api response:: for product" +productTagName+ " is" + responseJSON.toString());
            }

            if(productTagName.equalsIgnoreCase("DC")){

                // Null, empty text or a response that is not a JSONObject, such as a JSONArray,
                // raises an exception before the cast.
                if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
                    throw new Exception("Unable to get dc manged device count");
                }
                JSONObject jsonObject = (JSONObject) responseJSON;

                // get the count details for computers
                if (jsonObject.length() == 0 || !jsonObject.has("managedComputerCount")) {
                    throw new Exception("Unable to get DC computer manged device count");
                }

                if(jsonObject.get("managedComputerCount") instanceof JSONArray){
                    countMap.put("computerCountDetails", (JSONArray)jsonObject.get("managedComputerCount"));
                }

                // get the count details for mobiles
                if (jsonObject.length() == 0 || !jsonObject.has("managedDeviceCount")) {
                    throw new Exception("Unable to get  DC mobile manged device count");
                }

                if(jsonObject.get("managedDeviceCount") instanceof JSONArray){
                    countMap.put("deviceCountDetails", (JSONArray)jsonObject.get("managedDeviceCount"));
                }

            }else if(productTagName.equalsIgnoreCase("OpManager")){

                // Same checks as the DC branch, applied to the single countDetails key.
                if (responseJSON == null || responseJSON.toString().isEmpty() || !(responseJSON instanceof JSONObject)) {
                    throw new Exception("Unable to get DC manged device count");
                }
                JSONObject jsonObject = (JSONObject) responseJSON;

                // get the count details
                if (jsonObject.length() == 0 || !jsonObject.has("countDetails")) {
                    throw new Exception("Unable to get DC computer manged device count");
                }

                if(jsonObject.get("countDetails") instanceof JSONArray){
                    countMap.put("countDetails", (JSONArray)jsonObject.get("countDetails"));
                }

            }

        } catch (Exception e) {
            // Logged here and rethrown, so the caller logs the same failure again before stopping
            // its loop.
            logger.log(Level.SEVERE,"Error in getting managed count details :: "+productTagName, e);
            throw e;
        }
        return countMap;
    }

    /**
     * Add Machine details to the license upgrade details
     * @param newLicenseFileDetails
     * @param licenseUpgradeDetails
     * @throws DCAPIException
     */
    public void addMachinesCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        // Only endpoint counts are added here; users are added separately by addUsersCountDetails.
        addEndpointsCount(newLicenseFileDetails,licenseUpgradeDetails);
    }

    /**
     * Add shortfall details to the license upgradation
     * @param licenseUpgradeDetails
     */
    public void addShortfallDetails(Map<String, Object> licenseUpgradeDetails) {
        // Reads the entry the count builders filled; a missing or empty entry means there is
        // nothing to mark.
        HashMap<String,Map<String,Object>> countDetailsMap = (HashMap<String,Map<String,Object>>)licenseUpgradeDetails.get("countDetailsMap");

        if(countDetailsMap ==null || countDetailsMap.isEmpty()) {
            return;
        }

        addGeneralShortfallDetails(countDetailsMap);
    }

    /**
     * Check whether Shortfall Is Present
     * @param countDetailsMap
     * @return true if any count entry has a shortfall
     * @throws DCAPIException
     */
    public boolean isShortfallPresent(Map<String, Map<String, Object>> countDetailsMap) throws DCAPIException {
        try {
            // Returns on the first entry that carries a shortfall key, so it only sees what
            // addGeneralShortfallDetails has already marked. A null map or null entry raises an
            // exception that becomes an internal server error.
            for (String key : countDetailsMap.keySet()){
                Map<String,Object> countMap = countDetailsMap.get(key);
                if(countMap.containsKey("shortfall")) {
                    return true;
                }

            }
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal server error", new String[]{});
        }
        return false;
    }

    /**
     * Transform the response to Required Structure
     * @param licenseUpgradeDetails
     */
    public void generateCountsResponse(Map<String,Object> licenseUpgradeDetails){
        // countDetailsMap must be present; if it is missing, the loop throws a
        // NullPointerException that is not caught here.
        HashMap<String,Map<String,Object>> countDetailsMap = (HashMap<String,Map<String,Object>>)licenseUpgradeDetails.get("countDetailsMap");
        List<Map<String,Object>> countDetails = new ArrayList<>();

        for (String key : countDetailsMap.keySet()){
            Map<String,Object> countMap = countDetailsMap.get(key);
            // Each inner map gets its key as type and is changed in place; for example
            // {"endpoints": {managed 65, purchased 50}} becomes [{managed 65, purchased 50, type
            // "endpoints"}].
            countMap.put("type",key);
            countDetails.add(countMap);
        }

        // Once the map is removed, addShortfallDetails finds nothing and the count builders throw
        // on the missing entry, so this has to be the last step.
        licenseUpgradeDetails.remove("countDetailsMap");
        licenseUpgradeDetails.put("countDetails",countDetails);

    }

    /**
     * Add Shortfall details to license upgrade response
     * @param countDetailsMap
     */
    public void addGeneralShortfallDetails(Map<String, Map<String, Object>> countDetailsMap) {

        for (String key : countDetailsMap.keySet()){

            Map<String,Object> countMap = countDetailsMap.get(key);

            // Entries without purchased, or holding the Unlimited string, are skipped; otherwise
            // both values are unboxed from Integer.
            if(countMap.containsKey("purchased") && !countMap.get("purchased").equals("Unlimited")){
                int purchased = (int)countMap.get("purchased");
                int managed = (int)countMap.get("managed");

                // Example: purchased 50 and managed 65 give shortfall 15; managed at or below
                // purchased adds no key.
                if(purchased<managed){
                    countMap.put("shortfall",(managed-purchased));
                }
            }
        }
    }

    /**
     * Add Technicians(Users) MAP details to the upgrade response
     * @param newLicenseFileDetails
     * @param licenseUpgradeDetails
     * @throws DCAPIException
     */
    public void addUsersCountDetails(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        // The technician limit comes from the license's Technicians component; if the component or
        // its NumberOfTechnicians key is absent, the free edition user allowance is used instead.
        Hashtable licenseUsersProps=(Hashtable)newLicenseFileDetails.getComponentProperties("Technicians");
        int purchasedUsers = FreeEditionHandler.getInstance().getFreeEditionUsers();
        if(licenseUsersProps!=null && licenseUsersProps.containsKey("NumberOfTechnicians")) {
            purchasedUsers = parseCountToInt((String)licenseUsersProps.get("NumberOfTechnicians"));
        }

        // Managed users are the users that currently have a login.
        int managedUsers = DMUserHandler.getUsersCountWithLogin();
        Map<String,Object> usersCountMap = new HashMap<>();
        usersCountMap.put("managed",managedUsers);
        // An unlimited license, parsed to -1, is reported as the string Unlimited, so
        // addGeneralShortfallDetails skips this entry.
        usersCountMap.put("purchased",purchasedUsers==UNLIMITED_CODE?"Unlimited":purchasedUsers);

        // The caller must already have put countDetailsMap into licenseUpgradeDetails; if it is
        // missing, put throws NullPointerException.
        HashMap<String,Map<String,Object>> countDetailsMap = (HashMap<String,Map<String,Object>>)licenseUpgradeDetails.get("countDetailsMap");
        countDetailsMap.put("users",usersCountMap);
    }

    /**
     * True whenever the EndpointManagement component is present; its properties are not inspected.
     */
    public Boolean isEndpointServiceEnabled(Details newLicenseFileDetails){
        Boolean isEndpointEnabled=Boolean.FALSE;
        Properties endpointProp=newLicenseFileDetails.getComponentProperties("EndpointManagement");
        if(endpointProp!=null){
            isEndpointEnabled=Boolean.TRUE;
        }
        return isEndpointEnabled;
    }


    /**
     * Builds the endpoints entry the same way addUsersCountDetails builds users: purchased comes
     * from the license, or from the free edition allowance when EndpointManagement is absent, and
     * managed is the currently stored count.
     */
    private void addEndpointsCount(Details newLicenseFileDetails, Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
        String propertyKey = "NumberOfEndpoint";

        Properties endPointManagementProps=newLicenseFileDetails.getComponentProperties("EndpointManagement");
        int numberOfEndpoints;

        if(endPointManagementProps ==null) {
            numberOfEndpoints = FreeEditionHandler.getInstance().getFreeEditionEndpoints();
        } else {
            // A component that exists but lacks NumberOfEndpoint passes null here, and
            // parseCountToInt rejects it with BAD_REQUEST.
            numberOfEndpoints = parseCountToInt(endPointManagementProps.getProperty(propertyKey));
        }

        Map<String,Object> endpointsCountMap = new HashMap<>();
        endpointsCountMap.put("managed",RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());
        endpointsCountMap.put("purchased",numberOfEndpoints==UNLIMITED_CODE?"Unlimited":numberOfEndpoints);

        HashMap<String,Map<String,Object>> countDetailsMap = (HashMap<String,Map<String,Object>>)licenseUpgradeDetails.get("countDetailsMap");
        countDetailsMap.put("endpoints",endpointsCountMap);
    }

    /**
     * Switches the installation to the free edition on behalf of loginId, whose user name is
     * recorded in the event log.
     */
    public void convertToFreeEdition(long loginId) throws DCAPIException {
        LicenseEvent licenseEvent = new LicenseEvent();
        try{
            // Steps run in order and are not undone: if a later step throws, the deleted users
            // stay deleted, and the failure surfaces only as an internal-error DCAPIException.
            DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(loginId);
            Boolean hasDS = new RemoteOfficeDao().isManagedRemoteOffices();
            // Managed remote offices do not block the change; they only make an incompatibility
            // message visible.
            if(hasDS){
                MessageProvider.getInstance().unhideMessage("INCOMPATIBLE_DS_LICENSE");
            }
            // Listeners are notified before the free edition parameter and status are saved.
            LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
            SyMUtil.updateSyMParameter("free_edition_computer_defined","true");
            RMMLicenseProvider.getInstance().getRMMLicenseAPI().setFreeEditionConfiguredStatus();
            String eventRemarks = "dc.admin.license.event.change";
            String remarksArg = I18N.getMsg("dc.license.edtion.free_edition", new Object[0]);
            DCEventLogUtil.getInstance().addEvent(121,DMUserHandler.getUserName(loginId),null,eventRemarks,remarksArg,true,null);
        }catch (Exception e){
            logger.log(Level.WARNING,"Exception in convertToFreeEdition ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal error", new String[]{});
        }
    }

    /**
     * Case-insensitive unlimited gives UNLIMITED_CODE; other text is parsed as a decimal, so "250"
     * gives 250. A literal -1 yields the same value and is therefore shown as Unlimited.
     */
    private int parseCountToInt(String countStr) throws DCAPIException {
        try{
            if(countStr.equalsIgnoreCase("unlimited")) {
                return UNLIMITED_CODE;
            } else {
                return Integer.valueOf(countStr);
            }
        }
        catch (Exception e) {
            // Null, blank or non-numeric text ends here, and the error message includes the
            // rejected text.
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_LICENSE, "Count ("+countStr+") not valid", new String[]{});
        }
    }

    public String getInstallationDate(){
        try{
            String  installationDate=SyMUtil.getInstallationProperty("it");
            // A missing or empty property yields the placeholder "--"; otherwise the text is
            // parsed as a long and formatted by Utils.getDate.
            if(installationDate==null || installationDate.equals("")){
                installationDate="--";
            }else{

                installationDate = Utils.getDate(Long.parseLong(installationDate));
            }
            return installationDate;
        }catch(Exception e){
            logger.log(Level.WARNING, "Exception while processing installation date", e);
            return "--";
        }
    }

    /**
     * Splits date on any of the characters in token; only input with exactly three parts is
     * reformatted, and anything else is returned unchanged.
     */
    public String formatDate(String date,String token){
        Calendar cal = Calendar.getInstance();

        StringTokenizer stt = new StringTokenizer(date,token);
        if(stt.countTokens() == 3){
            // Parsing happens outside the try, so a non-numeric part throws NumberFormatException
            // to the caller instead of being logged.
            int yyyy = Integer.parseInt(stt.nextToken());
            int mm = Integer.parseInt(stt.nextToken());
            int dd = Integer.parseInt(stt.nextToken());
            try {
                // Calendar months are zero-based, hence mm-1; the default lenient Calendar rolls
                // out-of-range values over rather than failing, and the output uses pattern MMM
                // dd, yyyy in the default locale.
                cal.set(yyyy, mm-1,dd);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                date = sdf.format(cal.getTime());
            } catch (Exception ex) {
                logger.log(Level.WARNING,"Exception while changing the product expiry date to simple date format; input was "+date,ex);
            }
        }
        return date;
    }

    /**
     * This Method is to Trigger the OPM Free Edition Migration.
     */
    public void triggerOPMFreeEditionMigration() {
        try {
            String isTriggered = SyMUtil.getSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED");
            RMMLicenseProvider rmmLicenseProvider = RMMLicenseProvider.getInstance();
            String licenseType = (rmmLicenseProvider.getLicenseType());
            logger.log(Level.INFO, "OPM free edition migration is already triggered : " + isTriggered);
            // Once set to true, this flag makes every later call return at once, so the migration
            // is requested at most once after a success.
            if (isTriggered != null && isTriggered.equalsIgnoreCase("true")) {
                return;
            }
            // Continues only when the license type is F.
            if (licenseType == null || !licenseType.equalsIgnoreCase("F")) {
                return;
            }
            logger.log(Level.WARNING, "*****************************************************");
            logger.log(Level.WARNING, "RMM License Type in Free mode, Need to convert OPm to Free Mode");
            logger.log(Level.WARNING, "*****************************************************");

            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");

            RestAPI restAPI = new RestAPI();
            restAPI.execute(productId, "MOVE_TO_FREE_EDITION");
            logger.log(Level.WARNING, "OPM  Free edition migration API call failed with response :" + restAPI.getResponseText());
            Object responseJSON = restAPI.getResponseJSON();
            String response = RmmApiErrorHandling.apiResponseCheck(productId, responseJSON);
            // The flag is saved only when the response check returns Success, so after a failed
            // call the migration is attempted again the next time this method runs.
            if (!response.equalsIgnoreCase("Success")) {
                logger.log(Level.WARNING, "OPM  Free edition migration API call failed with response :" + responseJSON);
                return;
            }
            SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "true");
            logger.log(Level.WARNING, "OPM Free edition Migration triggered successfully" + responseJSON);
        } catch (Exception e) {
            // All errors are logged and swallowed; the method never throws to its caller.
            logger.log(Level.WARNING, "Exception while checking for OPM free edition migration", e);
        }

    }

    /**
     * Stores for one user, as the string true or false, whether the endpoint license limit is
     * exceeded at the time of the call.
     */
    public void setLicenseLimitExceededParam(Long userID) {
        try {
            logger.log(Level.INFO,"In setLicenseLimitExceededParam . Logged in user : "+DMUserHandler.getUserNameFromUserID(userID));
            Boolean isEndpointLimitExceeded = RMMLicenseProvider.getInstance().isEndpointsLicenseExceeded();
            logger.log(Level.INFO,"LicenseLimitExceeded value in Login Action is : "+isEndpointLimitExceeded);
            com.adventnet.sym.server.util.SyMUtil.updateUserParameter(userID, "RMM_LICENSE_LIMIT_EXCEEDED", isEndpointLimitExceeded.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking for OPM free edition migration", e);
        }
    }

    /**
     * When the limit is no longer exceeded, clears the flag for every user who still has it set;
     * when it is still exceeded, nothing changes here, and the flags are set per user by the
     * overload above.
     */
    public void setLicenseLimitExceededParam() {
        try {
            Boolean isEndpointLimitExceeded = RMMLicenseProvider.getInstance().isEndpointsLicenseExceeded();
            logger.log(Level.INFO,"LicenseLimitExceeded value in Login Action is : "+isEndpointLimitExceeded);
            if (!isEndpointLimitExceeded) {
                Criteria criteria = new Criteria(Column.getColumn("UserParams", "PARAM_NAME"), "RMM_LICENSE_LIMIT_EXCEEDED", 0);
                Criteria exceededCriteria = new Criteria(Column.getColumn("UserParams", "PARAM_VALUE"), Boolean.TRUE, 0);

                // Fetches only rows whose name is RMM_LICENSE_LIMIT_EXCEEDED and whose value
                // matches true, so users already at false are not rewritten.
                DataObject dataObject = SyMUtil.getPersistence().get("UserParams", criteria.and(exceededCriteria));

                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("UserParams");

                    while (iterator.hasNext()) {
                        Row userParamRow = (Row)iterator.next();
                        userParamRow.set("PARAM_VALUE", Boolean.FALSE);
                        dataObject.updateRow(userParamRow);
                    }

                    // All changed rows are written back in a single update call.
                    SyMUtil.getPersistence().update(dataObject);
                }
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while checking for OPM free edition migration", e);
        }
    }
}
