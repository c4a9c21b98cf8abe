/*
 * Serves two admin-screen listings for a logged-in user. getRmmAdminTabComponents turns the admin
 * tab rows fetched for the user's login id into maps of tab name, display name and URL. For tabs
 * that belong to integrated products it also adds host details and a domain URL.
 * getGeneralSettingsList reads module JSON files, keeps each section and page that passes
 * validateJsonData, and returns the sections that end up with at least one page. validateJsonData
 * requires the role, product code, product type, license and reflective custom checks all to pass;
 * exceptions raised while walking rows or files are logged, so callers may get partial or empty
 * lists.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.dao.AdminSettingsDao;
import com.me.rmm.server.util.AdminUtil;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AdminSettingsService {

    private static Logger logger = Logger.getLogger("RmmLogger");

    private AdminUtil adminUtil = new AdminUtil();

    private AdminSettingsDao adminSettingsDao = new AdminSettingsDao();

    /**
     * Returns one Hashtable per RmmAdminTab row in the DataObject loaded for the user's login id.
     * A null login id or a null or empty DataObject yields an empty list. For integrated tabs, the
     * ADSProducts and ADSProductDetails rows are looked up in that same DataObject rather than
     * queried again, so it must already carry them.
     */
    public List getRmmAdminTabComponents(DCUser dcUser) {
        List<Hashtable<String, Object>> returnList = new ArrayList<Hashtable<String, Object>>();
        Long loginID = dcUser.getLoginID();
        if (loginID != null) {
            // The catch wraps the whole loop, so an exception on one row stops all remaining rows,
            // while maps already added are still returned.
            try {
                DataObject tabComponentsDO = adminSettingsDao.getRmmAdminTabComponents(loginID);
                if (tabComponentsDO != null && !tabComponentsDO.isEmpty()) {
                    Iterator rmmAdminTabItr = tabComponentsDO.getRows("RmmAdminTab");
                    while (rmmAdminTabItr.hasNext()) {
                        // Both start empty for each row; non-integrated tabs keep them empty, so
                        // their url is the bare URL column and domain is an empty string.
                        String domainUrl = new String();
                        String frameUrl = new String();
                        Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
                        Row rmmAdminTab = (Row) rmmAdminTabItr.next();
                        String url = String.valueOf(rmmAdminTab.get("URL"));
                        Boolean isIntegratedProduct = (Boolean) rmmAdminTab.get("IS_INTEGRATED_PRODUCT");
                        hashtable.put("tabName", rmmAdminTab.get("TAB_NAME"));
                        hashtable.put("displayName", rmmAdminTab.get("TAB_DISPLAY_NAME"));
                        hashtable.put("isIntegratedProduct",isIntegratedProduct);
                        // Integrated tabs overwrite the earlier displayName with the product's
                        // ICON_DISPLAY_NAME and add tabDisplayName, protocol, host and port from
                        // the product rows that share this PRODUCT_ID.
                        if(isIntegratedProduct){
                            Object productId = rmmAdminTab.get("PRODUCT_ID");
                            Criteria productsCrit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                            Criteria productDetailsCrit = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                            Row adsProducts = tabComponentsDO.getRow("ADSProducts", productsCrit);
                            Row adsProductDetails = tabComponentsDO.getRow("ADSProductDetails", productDetailsCrit);
                            hashtable.put("tabDisplayName",adsProducts.get("DISPLAY_NAME"));
                            hashtable.put("displayName", adsProducts.get("ICON_DISPLAY_NAME"));
                            hashtable.put("protocol", adsProductDetails.get("PROTOCOL"));
                            hashtable.put("host", adsProductDetails.get("HOST"));
                            hashtable.put("port", adsProductDetails.get("PORT"));
                            // A null FRAME_URL column becomes an empty frame path, so no '#' is
                            // appended.
                            frameUrl = Objects.toString(rmmAdminTab.get("FRAME_URL"), "");
                            // PORT is turned into text and parsed with Integer.valueOf, so a
                            // non-numeric value throws NumberFormatException, which the generic
                            // catch below logs.
                            domainUrl = new String(AdsCommonUtilExtn.constructURL(String.valueOf(adsProductDetails.get("PROTOCOL")), String.valueOf(adsProductDetails.get("HOST")), Integer.valueOf(String.valueOf(adsProductDetails.get("PORT")))));
                        }

                        // Example: URL "/app" with FRAME_URL "/page" gives "/app#/page"; an empty
                        // frame gives just "/app".
                        if(frameUrl != null && !frameUrl.isEmpty()){
                            hashtable.put("url", url+"#"+frameUrl);
                        }else{
                            hashtable.put("url", url);
                        }
                        hashtable.put("frameUrl", frameUrl);
                        hashtable.put("domain", domainUrl);
                        returnList.add(hashtable);
                    }
                }
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "DataAccess Error in getting RMM admin tab components", e);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting RMM admin tab components", e);
            }
        }
        return returnList;
    }

    /**
     * Each module file yields at most one section map. Pages are filtered first, and a section is
     * kept only if it passes validation, has a name, displayName and sectionIcon, and keeps at
     * least one page. Result order follows the file list from adminUtil, and page order follows
     * sectionPages.
     */
    public List getGeneralSettingsList(DCUser dcUser) throws APIException {
        List<Map<String, Object>> moduleSectionList = new LinkedList<>();
        List<FileReader> moduleFiles = adminUtil.getModuleFiles();
        for (FileReader file : moduleFiles) {
            Map<String, Object> sectionDetailsMap = new LinkedHashMap<>();
            // The try-with-resources on the existing reader closes each file after use. Its catch
            // confines a parse or cast failure to this file, so later files are still read.
            try (file) {
                JSONParser jsonParser = new JSONParser();
                JSONObject modulesJSON = (JSONObject) jsonParser.parse(file);
                if (modulesJSON.containsKey("sectionDetails")) {
                    JSONObject sectionDetails = (JSONObject) modulesJSON.get("sectionDetails");
                    if (validateJsonData(sectionDetails, dcUser)) {
                        List<Map<String, String>> sectionPageList = new LinkedList<>();
                        if (modulesJSON.containsKey("sectionPages")) {
                            // sectionPages is written back to JSON text and parsed again to obtain
                            // it as a JSONArray.
                            JSONArray sectionPages = (JSONArray) jsonParser.parse(modulesJSON.get("sectionPages").toString());
                            for (Object jsonInArray : sectionPages) {
                                Map<String, String> sectionPagesDetailsMap = new LinkedHashMap<>();
                                JSONObject sectionPageDetails = (JSONObject) jsonInArray;
                                if (validateJsonData(sectionPageDetails, dcUser)) {
                                    String name = (String) sectionPageDetails.get("name");
                                    String displayName = (String) sectionPageDetails.get("displayName");
                                    String pageIcon = (String) sectionPageDetails.get("pageIcon");
                                    String pageURL = (String) sectionPageDetails.get("pageURL");
                                    String pageRoute = (String) sectionPageDetails.get("route");
                                    String isNew = (String) sectionPageDetails.get("isNew");
                                    // A page needs a non-empty name, displayName and pageIcon;
                                    // displayName is treated as an I18N key and replaced by its
                                    // translated message.
                                    if (name != null && !name.isEmpty() && displayName != null && !displayName.isEmpty() && pageIcon != null && !pageIcon.isEmpty()) {
                                        sectionPagesDetailsMap.put("name", name);
                                        sectionPagesDetailsMap.put("displayName", I18N.getMsg(displayName, new Object[0]));
                                        sectionPagesDetailsMap.put("icon", pageIcon);
                                        // route takes precedence over pageURL, and a page with
                                        // neither is dropped even though its map was filled. isNew
                                        // is put after the add and still shows, because the list
                                        // holds the same map object.
                                        if (pageRoute != null && !pageRoute.isEmpty()) {
                                            sectionPagesDetailsMap.put("route", pageRoute);
                                            sectionPageList.add(sectionPagesDetailsMap);
                                        } else if (pageURL != null && !pageURL.isEmpty()) {
                                            sectionPagesDetailsMap.put("url", pageURL);
                                            sectionPageList.add(sectionPagesDetailsMap);
                                        }
                                        if (isNew != null && isNew.equalsIgnoreCase("true")) {
                                            sectionPagesDetailsMap.put("isNew", "true");
                                        }
                                    }
                                }
                            }
                        }
                        // Section fields are read only when at least one page survived; a section
                        // lacking name, displayName or sectionIcon leaves sectionDetailsMap empty,
                        // so the file adds nothing.
                        if (!sectionPageList.isEmpty()) {
                            String sectionName = (String) sectionDetails.get("name");
                            String displayName = (String) sectionDetails.get("displayName");
                            String sectionIcon = (String) sectionDetails.get("sectionIcon");
                            String isNew = (String) sectionDetails.get("isNew");
                            if (sectionName != null && !sectionName.isEmpty() && displayName != null && !displayName.isEmpty() && sectionIcon != null && !sectionIcon.isEmpty()) {
                                sectionDetailsMap.put("name", sectionName);
                                sectionDetailsMap.put("displayName", I18N.getMsg(displayName, new Object[0]));
                                sectionDetailsMap.put("icon", sectionIcon);
                                if (isNew != null && isNew.equalsIgnoreCase("true")) {
                                    sectionDetailsMap.put("isNew", "true");
                                }
                                sectionDetailsMap.put("pages", sectionPageList);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting RMM admin general settings", e);
            }
            // An empty map means validation, required fields or page filtering rejected this file,
            // or it failed before the section was filled.
            if (!sectionDetailsMap.isEmpty()) {
                moduleSectionList.add(sectionDetailsMap);
            }
        }
        return moduleSectionList;
    }

    /**
     * Passes only if the object is non-empty and every check holds. The && chain evaluates left to
     * right and stops at the first failure, so the reflective customCheck runs only after the
     * role, product and license filters pass. The current product code, product type, license type
     * and license version are fetched anew on each call.
     */
    private boolean validateJsonData(JSONObject sectionDetails, DCUser dcUser) {
        String productCode = ProductUrlLoader.getInstance().getValue("productcode");
        String productType = LicenseProvider.getInstance().getProductType();
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        String licenseVersion = LicenseProvider.getInstance().getLicenseVersion();
        if (sectionDetails != null && !sectionDetails.isEmpty() && roleCheck((String) sectionDetails.get("roles"), (String) sectionDetails.get("multiRoleCheck"), dcUser) && validateData((String) sectionDetails.get("productCode"), (String) sectionDetails.get("isProductCodeNegation"), productCode) && validateData((String) sectionDetails.get("productType"), (String) sectionDetails.get("isProductTypeNegation"), productType) && validateData((String) sectionDetails.get("licenseType"), (String) sectionDetails.get("isLicenseTypeNegation"), licenseType) && validateData((String) sectionDetails.get("licenseVersion"), (String) sectionDetails.get("isLicenseVersionNegation"), licenseVersion) && customCheck((String) sectionDetails.get("customCheckClass"), (String) sectionDetails.get("customCheckMethod"))) {
            return true;
        }
        return false;
    }

    /**
     * An absent or empty key accepts any value. Otherwise key is a comma list matched
     * case-insensitively against valueComparator, with entries not trimmed, and keyNegate "true"
     * flips the result. Example: key "A,B" with value "b" gives true, or false when negated. A
     * null valueComparator never matches, so it passes only when negated.
     */
    private boolean validateData(String key, String keyNegate, String valueComparator) {
        boolean isValid = false;
        if (key != null && !key.isEmpty()) {
            String[] dataArray = key.split(",");
            for (String data : dataArray) {
                if (valueComparator != null && valueComparator.equalsIgnoreCase(data)) {
                    isValid = true;
                    break;
                }
            }
            if (keyNegate != null && keyNegate.equalsIgnoreCase("true")) {
                isValid = !isValid;
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Runs an optional method with no parameters on a new instance of the named class, created
     * through its no-argument constructor. Without both names it returns true. getDeclaredMethod
     * finds only methods declared by that class itself, not inherited ones. Any failure, including
     * a null or non-Boolean return, is logged and counts as false.
     */
    private boolean customCheck(String customCheckClass, String customCheckMethod) {
        if (customCheckClass != null && !customCheckClass.isEmpty() && customCheckMethod != null && !customCheckMethod.isEmpty()) {
            try {
                Object classObject = Class.forName(customCheckClass).newInstance();
                if (classObject == null) {
                    return true;
                }
                Method method = classObject.getClass().getDeclaredMethod(customCheckMethod);
                return (Boolean) method.invoke(classObject);
            } catch (final Exception ex) {
                logger.log(Level.SEVERE, "Error in custom check class - " + customCheckClass, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * An absent or empty roles list passes. With multiRoleCheck "true" the user must hold every
     * listed role; otherwise holding any one suffices. Example: for roles "A,B" and a user holding
     * only A, the any-mode passes at A and the all-mode fails at B. Role names are not trimmed
     * after splitting.
     */
    private boolean roleCheck(String roles, String multiRoleCheck, DCUser dcUser) {
        boolean isValid = false;
        if (roles != null && !roles.isEmpty()) {
            String[] rolesArray = roles.split(",");
            for (String role : rolesArray) {
                if (multiRoleCheck != null && multiRoleCheck.equalsIgnoreCase("true")) {
                    if (!dcUser.isUserInRole(role)) {
                        isValid = false;
                        break;
                    } else {
                        isValid = true;
                    }
                } else {
                    if (dcUser.isUserInRole(role)) {
                        isValid = true;
                        break;
                    } else {
                        isValid = false;
                    }
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Returns true when the value stored under productCode differs, ignoring case, from the
     * current product code. That code comes from the ProductUrlLoader in
     * com.adventnet.sym.webclient.common, not the one imported above. The map must contain the
     * key.
     */
    protected boolean isProductCodeChanged(Map tabCompDetails) {
        return !tabCompDetails.get("productCode").toString().equalsIgnoreCase(com.adventnet.sym.webclient.common.ProductUrlLoader.getInstance().getValue("productcode"));
    }

    /**
     * Same comparison against the current license version; the two methods below repeat it for
     * license type and product type.
     */
    private boolean isLicenseVersionChanged(Map tabCompDetails) {
        return !tabCompDetails.get("licenseVersion").toString().equalsIgnoreCase(LicenseProvider.getInstance().getLicenseVersion());
    }

    private boolean isLicenseTypeChanged(Map tabCompDetails) {
        return !tabCompDetails.get("licenseType").toString().equalsIgnoreCase(LicenseProvider.getInstance().getLicenseType());
    }

    private boolean isProductTypeChanged(Map tabCompDetails) {
        return !tabCompDetails.get("productType").toString().equalsIgnoreCase(LicenseProvider.getInstance().getProductType());
    }
}
