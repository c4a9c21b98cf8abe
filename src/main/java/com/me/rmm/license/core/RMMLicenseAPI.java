/*
 * Declares the license queries that RMMLicenseProvider forwards to and RMMGeneralLicenseImpl
 * answers: endpoint counts and limits, reached and exceeded checks, license type tests, and
 * free-edition and add-on flags.
 */
package com.me.rmm.license.core;

public interface RMMLicenseAPI {

	public int getManagedEndpointsCount();
	/**
	 * Tagged variants narrow the count or check to one product.
	 */
	public int getManagedEndpointsCount(String productTag);
	public String getNoOfWorkstationEndpointLicense();
	public boolean isEndpointsLicenseReached();
	public boolean isEndpointsLicenseExceeded();
	public boolean isEndpointsLicenseReached(String productTag);
	public boolean isEndpointsLicenseExceeded(String productTag);
	public Boolean isEndpointServiceEnabled();
	public boolean isRegisteredLicense();
	public boolean isEvaluationLicense();
	public boolean isFreeLicense();
	public void setFreeEditionConfiguredStatus();
    public boolean isFreeEditionForwardRequired();
    public Boolean isLanguagePackEnabled();
    public Boolean isFosEnabled();
    public Boolean isFwsEnabled();
}
