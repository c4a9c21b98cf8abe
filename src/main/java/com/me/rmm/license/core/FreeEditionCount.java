/*
 * Pins the free-edition computer and mobile device allowances to fixed values by overriding the
 * framework's count getters, each returning 20 from the constants below.
 */
package com.me.rmm.license.core;

public class FreeEditionCount extends com.me.devicemanagement.framework.server.license.FreeEditionCount{
	
	public static final int FREE_EDITION_ENDPOINTS = 25;
	public static final int FREE_EDITION_COMPUTERS = 20;
	public static final int FREE_EDITION_MOBILE_DEVICES = 20;
	public static final int FREE_EDITION_MONITORING_DEVICES = 5;
	
	@Override
	public int getFreeEditionComputers() {
		return FREE_EDITION_COMPUTERS;
	}

	@Override
	public int getFreeEditionMobileDevices() {
		return FREE_EDITION_MOBILE_DEVICES;
	}
}
