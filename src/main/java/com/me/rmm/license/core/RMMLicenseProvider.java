/*
 * Serves as the entry point for license queries: callers take the shared provider, and each query
 * is passed on to one RMMLicenseAPI implementation created on first use. The provider extends the
 * framework's LicenseProvider, so module properties and the license type letter come from there,
 * while endpoint counts, limits and type checks go through the implementation.
 */
package com.me.rmm.license.core;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMLicenseProvider extends LicenseProvider {

   private static Logger logger = Logger.getLogger("RmmLogger");
   private static RMMLicenseProvider rmmLicenseHandler = null;
   private static RMMLicenseAPI rmmlicenseapi = null;

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static RMMLicenseProvider getInstance(){
		if (rmmLicenseHandler == null) {
            rmmLicenseHandler = new RMMLicenseProvider();
        }
		return rmmLicenseHandler;
	}
	
	/**
	 * The implementation is loaded by class name through reflection; if that fails the error is
	 * logged and null is returned, and the next call tries again because the field stays null.
	 */
	public  RMMLicenseAPI getRMMLicenseAPI(){
        if (rmmlicenseapi == null) {
            try {
                final String licenseClassName = "com.me.rmm.license.core.RMMGeneralLicenseImpl";
                rmmlicenseapi = (RMMLicenseAPI) Class.forName(licenseClassName).newInstance();
            } catch (final Exception ex) {
                logger.log(Level.SEVERE, "Exception During Instantiation  for MDMLicenseAPI...", ex);
            }
        }
        return rmmlicenseapi;
    }
	
	/**
	 * Each method below only forwards to the implementation.
	 */
	public int getManagedEndpointsCount(){
		return getRMMLicenseAPI().getManagedEndpointsCount();
    }
	public int getManagedEndpointsCount(String productTag){
	    return getRMMLicenseAPI().getManagedEndpointsCount(productTag);
	}
    public String getNoOfWorkstationEndpointLicense(){
        return getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
    }
    public boolean isEndpointsLicenseReached(){
        return getRMMLicenseAPI().isEndpointsLicenseReached();
    }
    public boolean isEndpointsLicenseExceeded(){
    	return getRMMLicenseAPI().isEndpointsLicenseExceeded();
    }
    public boolean isEndpointServiceEnabled(){
        return getRMMLicenseAPI().isEndpointServiceEnabled();
    }
    public boolean isRegisteredLicense(){
        return getRMMLicenseAPI().isRegisteredLicense();
    }
    public boolean isEvaluationLicense(){
        return getRMMLicenseAPI().isEvaluationLicense();
    }
    public boolean isFreeLicense(){
        return getRMMLicenseAPI().isFreeLicense();
    }
    public void setFreeEditionConfiguredStatus(){
        getRMMLicenseAPI().setFreeEditionConfiguredStatus();
    }
    public boolean isFreeEditionForwardRequired(){
    	return getRMMLicenseAPI().isFreeEditionForwardRequired();
    }
}
