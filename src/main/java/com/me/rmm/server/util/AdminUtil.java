/*
 * Holds the JSON key names used by the admin settings pages. It also opens the module
 * configuration files listed in a central admin-settings-conf.json under the installation folder.
 * The list of files to open comes from that JSON, not from a directory scan.
 */
package com.me.rmm.server.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AdminUtil {
	private static Logger logger = Logger.getLogger("RmmLogger");

	/**
	 * This key names the JSON array of module file names in admin-settings-conf.json.
	 */
	public static final String ADMIN_HOME_PAGE_FILES = "adminHomePageFiles";
	public static final String SECTION_DETAILS = "sectionDetails";
	public static final String SECTION_PAGES = "sectionPages";
	public static final String NAME = "name";
	public static final String DISPLAY_NAME = "displayName";
	public static final String PAGE_ICON = "pageIcon";
	public static final String PAGE_URL = "pageURL";
	public static final String SECTION_ICON = "sectionIcon";
	public static final String ROLES = "roles";
	public static final String MULTI_ROLE_CHECK = "multiRoleCheck";
	public static final String PRODUCT_TYPE = "productType";
	public static final String IS_PRODUCT_TYPE_NEGATION = "isProductTypeNegation";
	public static final String PRODUCT_CODE = "productCode";
	public static final String IS_PRODUCT_CODE_NEGATION = "isProductCodeNegation";
	public static final String LICENSE_TYPE = "licenseType";
	public static final String IS_LICENSE_TYPE_NEGATION = "isLicenseTypeNegation";
	public static final String LICENSE_VERSION = "licenseVersion";
	public static final String IS_LICENSE_VERSION_NEGATION = "isLicenseVersionNegation";

	public static final String CUSTOM_CHECK_CLASS = "customCheckClass";
	public static final String CUSTOM_CHECK_METHOD = "customCheckMethod";

	public static final String ICON = "icon";
	public static final String PAGES = "pages";
	public static final String URL = "url";

	public static final String ROUTE = "route";

	public static final String ENABLED = "enabled";
	public static final String IS_NEW = "isNew";

	/**
	 * Returns one open FileReader per listed module file. The caller owns these readers and must
	 * close them. Any failure before the loop, such as a missing or malformed conf file, is
	 * logged, and the method returns an empty list rather than throwing.
	 */
	public List<FileReader> getModuleFiles() {
		List<FileReader> moduleFiles = new ArrayList<FileReader>();
		try {
			String productFolder = "conf/RMM/admin-settings/";
			String outFileName = SyMUtil.getInstallationDir() + File.separator + productFolder;
			JSONParser jsonParser = new JSONParser();

			JSONObject modulesJSON;
			// try-with-resources closes the conf reader as soon as it has been parsed. The module
			// readers opened below are not closed here.
			try (FileReader confReader = new FileReader(outFileName + File.separator + "admin-settings-conf.json")) {
				modulesJSON = (JSONObject) jsonParser.parse(confReader);
			}
			if (modulesJSON != null && modulesJSON.containsKey(ADMIN_HOME_PAGE_FILES)) {
				// The value is turned back into JSON text and parsed again as an array. If the
				// value is not an array, the cast fails and the outer catch ends the loop.
				JSONArray moduleFileNames = (JSONArray) jsonParser.parse(modulesJSON.get(ADMIN_HOME_PAGE_FILES).toString());
				for (Object file : moduleFileNames) {
					try {
						// Each name is resolved in the same admin-settings folder as the conf
						// file.
						moduleFiles.add(new FileReader(outFileName + File.separator + file.toString()));
					} catch (FileNotFoundException ex) {
						// A missing module file is logged and skipped, so the other listed files
						// are still returned.
						logger.log(Level.SEVERE, "Module conf file not found - admin-settings-conf.json", ex);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting module files", e);
		}
		return moduleFiles;
	}
}
