/*
 * Answers license questions for the product: how many endpoints are managed, what the endpoint
 * limit is, whether it is reached or exceeded, and which license type is active. Counts come from
 * the RMMManagedEndpoints singleton, and limits come from the EndpointManagement module properties
 * or, on a free license, from FreeEditionHandler. The license type letter drives most branches:
 * "F" free, "T" evaluation, "R" registered. Several methods reach back through RMMLicenseProvider,
 * which holds its own reflectively created instance of this class, so those calls run on that
 * instance rather than on this one.
 */
package com.me.rmm.license.core;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.dconpremise.server.authentication.DCUserHandler;
import com.me.dconpremise.server.license.DCGeneralLicenseImpl;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMGeneralLicenseImpl extends DCGeneralLicenseImpl implements RMMLicenseAPI {

    private Logger logger = Logger.getLogger("RmmLogger");

    @Override
    public int getManagedEndpointsCount() {
        int endpointsCount = RMMManagedEndpoints.getInstance().getTotalEndpoints().intValue();
        return endpointsCount;
    }

    /**
     * A null tag gives the overall total; "OpManager" (any case) gives monitoring endpoints, "DC"
     * gives desktop plus mobile endpoints, and any other tag gives 0.
     */
    public int getManagedEndpointsCount(String productTag) {
        if (productTag == null) {
            return getManagedEndpointsCount();
        } else {
            if (productTag.equalsIgnoreCase("OpManager")) {
                return RMMManagedEndpoints.getInstance().getTotalOpmEndpoints().intValue();
            } else if (productTag.equalsIgnoreCase("DC")) {
                // Desktop and mobile counts are summed, e.g. 12 desktop and 5 mobile endpoints
                // give 17.
                return (int) (RMMManagedEndpoints.getInstance().getTotalDcEndpoints() + RMMManagedEndpoints.getInstance().getTotalMdmEndpoints());
            } else {
                return 0;
            }
        }
    }

    @Override
    public String getNoOfWorkstationEndpointLicense() {
        String subModuleName = "NumberOfEndpoint";
        Properties endPointManagementProps = null;
        endPointManagementProps = RMMLicenseProvider.getInstance().getModuleProperties("EndpointManagement");
        // Without module properties, an evaluation license reports "unlimited" and a free license
        // reports the free-edition allowance as text, e.g. "25".
        if (endPointManagementProps == null) {
        	String licensetype = RMMLicenseProvider.getInstance().getLicenseType();
            if (licensetype != null && licensetype.equalsIgnoreCase("T")) {
                return "unlimited";
            }
            else if(licensetype != null && licensetype.equalsIgnoreCase("F")) {
            	int freeEditionEndpoints = FreeEditionHandler.getInstance().getFreeEditionEndpoints();
            	return String.valueOf(freeEditionEndpoints);
            }
        }
        // With module properties present, the limit is the NumberOfEndpoint value as stored, which
        // is null if the key is absent.
        String numberOfEndpoint = endPointManagementProps.getProperty(subModuleName);
        return numberOfEndpoint;
    }

    @Override
    public boolean isEndpointsLicenseReached() {
        boolean isEndpointsLicenseReached = false;
        // The limit is read through the provider's instance; null, empty or "unlimited" means the
        // limit never counts as reached, and any other value must parse as an integer or parseInt
        // throws.
        String endpoitcount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
        if (endpoitcount != null && !endpoitcount.equalsIgnoreCase("unlimited") && !endpoitcount.isEmpty()) {
        	int licenseEndpoints = Integer.parseInt(endpoitcount);
            int managedEndpoints = getManagedEndpointsCount();
            // Reached includes equality: with a limit of 25, managing 25 endpoints already counts
            // as reached.
            if (managedEndpoints >= licenseEndpoints) {
            	isEndpointsLicenseReached = true;
            }
        }
        return isEndpointsLicenseReached;
    }

    @Override
	public boolean isEndpointsLicenseExceeded() {
    	boolean isEndpointsLicenseReached = false;
    	String endpoitcount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
        if(endpoitcount != null && !endpoitcount.equalsIgnoreCase("unlimited") && !endpoitcount.isEmpty())
        {
        	int licenseEndpoints = Integer.parseInt(endpoitcount);
            int managedEndpoints = getManagedEndpointsCount();
            // Exceeded needs strictly more than the limit: with a limit of 25, 25 managed
            // endpoints is not exceeded but 26 is.
            if(managedEndpoints > licenseEndpoints)
            {
            	isEndpointsLicenseReached = true;
            }
        }
        return isEndpointsLicenseReached;
    }

	@Override
	public boolean isEndpointsLicenseReached(String productTag) {
		boolean isEndpointsLicenseReached = false;
		// On a free license each product is checked against its own allowance; otherwise the tag
		// is ignored and the overall check applies.
		if(RMMLicenseProvider.getInstance().isFreeLicense())
    	{
			// "DC" compares desktop plus mobile endpoints with the free computer allowance; any
			// other tag compares OpManager endpoints with the monitoring allowance, e.g. 5
			// monitored endpoints against an allowance of 5 gives true.
			int licenseEndpoints = productTag.equalsIgnoreCase("DC")?FreeEditionHandler.getInstance().getFreeEditionComputers():FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints();
			int managedEndpoints = productTag.equalsIgnoreCase("DC")?getManagedEndpointsCount("DC"):getManagedEndpointsCount("OpManager");
			if(managedEndpoints >= licenseEndpoints)
			{
				isEndpointsLicenseReached = true;
			}
			return isEndpointsLicenseReached;
    	}
    	else
    	{
    		return isEndpointsLicenseReached();
    	}
	}

	@Override
	public boolean isEndpointsLicenseExceeded(String productTag) {
		boolean isEndpointsLicenseReached = false;
		if(RMMLicenseProvider.getInstance().isFreeLicense())
    	{
			// Same per-product split as the reached check but strictly greater: 5 monitored
			// endpoints against an allowance of 5 gives false, 6 gives true.
			int licenseEndpoints = productTag.equalsIgnoreCase("DC")?FreeEditionHandler.getInstance().getFreeEditionComputers():FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints();
			int managedEndpoints = productTag.equalsIgnoreCase("DC")?getManagedEndpointsCount("DC"):getManagedEndpointsCount("OpManager");
			if(managedEndpoints > licenseEndpoints)
			{
				isEndpointsLicenseReached = true;
			}
			return isEndpointsLicenseReached;
    	}
    	else
    	{
    		return isEndpointsLicenseExceeded();
    	}
	}

    @Override
    public Boolean isEndpointServiceEnabled() {
        Boolean isEndpointEnabled = Boolean.FALSE;
        // Enabled simply means the EndpointManagement module has properties; their contents are
        // not inspected.
        Properties endpointProp = RMMLicenseProvider.getInstance().getModuleProperties("EndpointManagement");
        if (endpointProp != null) {
            isEndpointEnabled = true;
        }
        return isEndpointEnabled;
    }

    @Override
    public boolean isFreeLicense() {
        // These three type checks ask the framework's LicenseProvider for the type letter and
        // compare it without regard to case.
        return (LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("F"));
    }

    @Override
    public boolean isEvaluationLicense() {
        return (LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("T"));
    }

    @Override
    public boolean isRegisteredLicense() {
        return (LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("R"));
    }

    @Override
    public void setFreeEditionConfiguredStatus() {
        try {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            // The flag is reset to false before any check, so it stays false for non-free licenses
            // and when a later step throws.
            ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", false);
            if (licenseType.equals("F")) {
                logger.log(Level.INFO, "Fetching Computer/Mobile Device count in Free Edition");
                int managedEndpoint = getManagedEndpointsCount();
                String freeEditionStatus = SyMUtil.getSyMParameter("free_edition_computer_defined");
                // The flag is set only when the free edition has not been marked as defined and at
                // least one endpoint is already managed.
                if (freeEditionStatus == null || freeEditionStatus.equalsIgnoreCase("false")) {
                    if (managedEndpoint > 0) {
                        ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", true);
                    }                    
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving the cache flag as last written.
            logger.log(Level.INFO, "Exception in setFreeEditionConfiguredStatus ", e);
        }
    }
    
    @Override
    public boolean isFreeEditionForwardRequired() {
    	// Only applies while the free-edition computer setting is absent or exactly "false";
    	// otherwise this returns false without side effects.
    	if((SyMUtil.getSyMParameter("free_edition_computer_defined")==null) || (SyMUtil.getSyMParameter("free_edition_computer_defined").equals("false"))){
            int mangedEndPointsCount = RMMLicenseProvider.getInstance().getManagedEndpointsCount();
            logger.log(Level.INFO, "Managed Endpoint Count:" + mangedEndPointsCount);
            // Forwarding is required when endpoints are managed or more than one login user
            // exists; e.g. 0 endpoints and 1 user falls through.
            if ((mangedEndPointsCount > 0) || (DCUserHandler.getUsersCountWithLogin() > 1)) {
                return true;
            }
			// With nothing managed and at most one user, license-changed listeners are notified
			// with a fresh event before false is returned.
			LicenseEvent licenseEvent = new LicenseEvent();
            logger.log(Level.INFO, "Invoking License Listener on Moving to Free Edition, when no Computers/Devices are detected");
			LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
        }    
        return false;
    }

    @Override
    public Boolean isLanguagePackEnabled() {
    	// Evaluation and free licenses always get the language pack; other types depend on the
    	// Multi-lang-Pack add-on flag.
    	String LicenseType=RMMLicenseProvider.getInstance().getLicenseType();
    	if(LicenseType.equalsIgnoreCase("T")||LicenseType.equalsIgnoreCase("F"))
    {
    return true;
    }
        String subModuleName = "Multi-lang-Pack";
        Properties Languageprops = getModuleProperties("AddOnModules");
        if (Languageprops == null) {
            return Boolean.FALSE;
        }
        // parseBoolean treats a missing value or anything other than "true" (any case) as false.
        Boolean isMultiPackEnabled = Boolean.parseBoolean(Languageprops.getProperty(subModuleName));
        return isMultiPackEnabled;
    }

    @Override
	public Boolean isFosEnabled() {
		return Boolean.FALSE;
	}

	@Override
	public Boolean isFwsEnabled() {
		return Boolean.FALSE;
	}
}
