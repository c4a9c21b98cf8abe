/*
 * Holds string constants for the RMM license code: product tags and endpoint-type IDs that
 * RMMManagedEndpoints matches against its arguments, a flag name, and many camelCase names for
 * license and count details.
 */
package com.me.rmm.license.utils;

public class RMMLicenseConstants {

    /**
     * RMMManagedEndpoints compares product tags with String.equals, so a tag must match these
     * values exactly, case included.
     */
    public static final String OPM_PRODUCT_TAG = "OpManager";
    public static final String DC_PRODUCT_TAG = "DC";
    /**
     * The update, set and removal methods in RMMManagedEndpoints branch only on DC_PRODUCT_TAG and
     * OPM_PRODUCT_TAG, so passing this tag changes no count; MDM counts arrive under the DC tag
     * with DC_MDM_ENDPOINT_TYPE_ID.
     */
    public static final String DC_MDM_PRODUCT_TAG = "DCMDM";
    /**
     * Endpoint types are compared through endpointType.toString() with equalsIgnoreCase, so a Long
     * of 101 selects the DC count and 201 the MDM count.
     */
    public static final String DC_ENDPOINT_TYPE_ID = "101";
    public static final String DC_MDM_ENDPOINT_TYPE_ID = "201";

    public static final String IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED = "IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED";

    public static final String LICENSE_UPGRADE_STATUS = "licenseUpgradeStatus";
    public static final String NO_OF_TECHNICIANS = "noOfTechnicians";
    public static final String LICENSE_TYPE = "licenseType";
    public static final String LICENSE_CATEGORY = "licenseCategory";
    public static final String LICENSE_VERSION = "licenseVersion";
    public static final String PRODUCT_TYPE = "productType";
    public static final String LICENSE_EXPIRY = "licenseExpiry";
    public static final String NO_OF_ENDPOINTS = "noOfEndpoints";
    public static final String MANAGED_END_POINTS = "managedEndpoints";
    public static final String NO_OF_SYSTEMS = "noOfSystems";
    public static final String MANAGED_SYSTEMS = "noOfManagedSystems";
    public static final String MULTILANGUAGE_PACK_ENABLED = "multilanguagePackEnabled";
    public static final String FAIL_OVER_SERVICE_ENABLED = "failOverServiceEnabled";
    public static final String SECURE_GATEWAY_SERVER_ENABLED = "secureGatewayServerEnabled";
    public static final String NO_OF_MOBILE_DEVICES = "noOfMobileDevices";
    public static final String NO_OF_MANAGED_MOBILE_DEVICES = "noOfManagedMobileDevices";
    public static final String MIGRATED = "migrated";
    public static final String IS_MIGRATED_SETUP = "isMigratedSetup";
    public static final String MACHINE_NAME = "machineName";
    public static final String AMAZON = "amazon";
    public static final String AZURE = "azure";

    // for free edition licenses
    public static final String FREE_EDITION_COMPUTERS = "noOfFreeEditionComputers";
    public static final String FREE_EDITION_COMPUTERS_SERVER_BASED = "noOfFreeEditionComputersServerBased";
    public static final String FREE_EDITION_SERVERS = "noOfFreeEditionServers";
    public static final String FREE_EDITION_MOBILE_DEVICES = "noOfFreeEditionMobileDevices";
    public static final String FREE_EDITION_USERS = "noOfFreeEditionUsers";
    public static final String FREE_EDITION_SERVER_MACHINE_DEPLOYMENTS = "noOfFreeEditionServerMachineDeployments";
    public static final String FREE_EDITION_WORKSTATION_MACHINE_DEPLOYMENTS = "noOfFreeEditionWorkstationMachineDeployments";

    public static final String NO_OF_SERVER_MACHINES = "numberOfServerMachines";
    public static final String NO_OF_WORKSTATION_MACHINES = "numberOfWorkstationMachines";
    public static final String NO_OF_SERVER_MACHINE_DEPLOYMENTS = "noOfServerMachineDeployments";
    public static final String NO_OF_WORKSTATION_MACHINE_DEPLOYMENTS = "noOfWorkstationMachineDeployments";
    public static final String AMS_EXPIRY = "amsExpiry";
    public static final String PRODUCT_CATEGORY = "productCategory";
    public static final String STORE_URL = "storeUrl";

    public static final String UNLIMITED = "Unlimited";


    public static final String COUNT_DETAILS_MAP = "countDetailsMap";
    public static final String COUNT_DETAILS = "countDetails";

    public static final String SERVERS = "servers" ;
    public static final String COMPUTERS = "computers";
    public static final String OSD_SERVERS = "osdServers";
    public static final String OSD_COMPUTERS = "osdComputers";
    public static final String MDM_DEVICES = "mdmDevices";
    public static final String SYSTEMS = "systems";
    public static final String MDM = "mdm";
    public static final String OSD_SYSTEMS = "osdSystems";
    public static final String ENDPOINTS ="endpoints";
    public static final String MONITORING_ENDPOINTS ="monitoringEndpoints";
    public static final String MANAGEMENT_ENDPOINTS ="managementEndpoints";
    public static final String USERS ="users";
    public static final String TYPE = "type";
    /**
     * This MANAGED is the string "managed", distinct from the int RMMManagedEndpoints.MANAGED,
     * which is 1; a static import of both would clash.
     */
    public static final String MANAGED = "managed";
    public static final String PURCHASED = "purchased";

    public static final String OSD_COMPUTERS_PURCHASED = "osdComputersPurchased";
    public static final String OSD_COMPUTERS_MANAGED = "osdComputersManaged";
    public static final String OSD_SERVERS_PURCHASED = "osdServersPurchased";
    public static final String OSD_SERVERS_MANAGED = "osdServersManaged";
    public static final String SHORTFALL = "shortfall";
    public static final String LICENSE_EDITION = "licenseEdition";
    public static final String MDM_LICENSE_EDITION = "mdmLicenseEdition";
    public static final String PRODUCT_NAME = "productName";
    public static final String BUILD_NUMBER = "buildNumber";
    public static final String INSTALLATION_DATE = "installationDate";
    public static final String LICENSE_EXPIRY_DATE = "licenseExpiryDate";
    public static final String AMS_EXPIRY_DATE = "amsExpiryDate";
    public static final String LICENSED_TO = "licensedTo";
    public static final String ADDON_DETAILS = "addonDetails";
    public static final String NEVER = "Never";
    public static final String EVAL_DAYS_LEFT = "evaluationDaysLeft";
    public static final String VERSION_11 = "11";
    public static final String LICENSE_PATH = "licensePath";
    public static final String IS_DOWNGRADE_CONFIRMED = "isDowngradeConfirmed";
    public static final String DOWNGRADE_TYPE = "downgradeType";
    public static final String DC_EDITION_DOWNGRADE = "dcEditionDowngrade";

    public static final String CONVERSION_STATUS = "conversionStatus";
    public static final String OPM_PRODUCT_DISPLAY_NAME = "Monitoring Central";

}
