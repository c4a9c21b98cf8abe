/*
 * Shared keys, file names and paths used by the RMM utilities, plus an enum of service states with
 * numeric ids.
 */
package com.me.rmm.util;

public class RmmConstants {

	public static final String ADMIN_CONF_FILE = "admin-settings-conf.json";
	public static final String RMM_SERVER_HOST = "RMM_SERVER_HOST";
	public static final String RMM_IS_ENABLE_HTTPS = "RMM_IS_ENABLE_HTTPS";
	public static final String RMM_SAML_ENABLED_AT_FIRST = "RMM_SAML_ENABLED_AT_FIRST";
	public static final String UPDATE_DEFAULT_INTEGRATION_SETTINGS = "UPDATE_DEFAULT_INTEGRATION_SETTINGS";
	
	public static final String DC_RMM_FW_BUILDNUMBER = "DC_RMM_FW_BUILDNUMBER";
	public static final String OPM_RMM_FW_BUILDNUMBER = "OpManager_RMM_FW_BUILDNUMBER";
	
	/**
	 * Resolved once at class initialization from server.home, so a later change to that property
	 * has no effect. It points to a sibling MonitoringCentral folder.
	 */
	public static final String MONITORING_INSTALLATION_FOLDER = System.getProperty("server.home")+ "/../MonitoringCentral";
	
	/**
	 * Each state carries the fixed id returned by getId. The ids do not follow declaration order,
	 * so callers should compare ids rather than ordinal().
	 */
	public enum serviceStatus {
		RUNNING(4),
		STOPPED(1),
		START_PENDING(2),
		STOP_PENDING(3),
		OTHERS(255);
		 
		private final int id;
		serviceStatus(int id) { this.id = id; }
		public int getId() { return id; }
	}
        
	public static final String OLD_PASSWORD = "OLD_PASSWORD";
	public static final String EVENT_USER = "EVENT_USER";
	public static final String EVENT_USER_DOMAIN = "EVENT_USER_DOMAIN";
}
