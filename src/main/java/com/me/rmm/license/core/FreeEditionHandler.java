/*
 * Holds the free-edition endpoint allowance (25) and monitoring endpoint allowance (5) behind a
 * lazily created shared instance, which the license checks query when the license type is free.
 */
package com.me.rmm.license.core;

import java.util.logging.Logger;

public class FreeEditionHandler extends com.adventnet.sym.server.admin.FreeEditionHandler {

	protected static Logger logger = Logger.getLogger(FreeEditionHandler.class.getName());
	
	protected static FreeEditionHandler sUtil = null;      

	private static int free_edition_endpoints = 25;
	private static int free_edition_opm_endpoints = 5;
	
	/**
	 * Synchronized so that concurrent first callers all receive one instance.
	 */
	public static synchronized FreeEditionHandler getInstance() {
        if (sUtil == null)
            sUtil = new FreeEditionHandler();
        return sUtil;
    }
	
	public int getFreeEditionEndpoints(){
		return free_edition_endpoints;
	}
	public int getFreeEditionMonitoringEndpoints(){
		return free_edition_opm_endpoints;
	}
	
}
