/*
 * Stops integrated products by running Windows batch scripts. stopIntegratedProducts hands an
 * encoded product list to SingleShutdown.bat in this server's bin\adsf folder. executeShutDown
 * decodes a JSON array of products, finds each product's install folder in the registry by GUID,
 * and runs that product's ADSShutdown.bat. The list travels as one string with double quotes
 * written as &quot;, and executeShutDown turns these back into quotes before parsing. stopServer
 * and main both end in executeShutDown.
 */
package com.me.rmm.server;

import com.manageengine.ads.startup.actions.SingleShutDown;
import com.manageengine.ads.startup.util.RegistryUtil;
import com.manageengine.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleShutDownExtn extends SingleShutDown
{
	private static Logger  logger = Logger.getLogger("StopLog");
	public static void stopIntegratedProducts(String integratedProducts)
	{
		// Encoding the quotes lets the JSON list sit inside one "%s" argument of the command below
		// without closing it early.
		integratedProducts = integratedProducts.replaceAll("\"", "&quot;");
		String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
		// Remove bin\.. from home
		String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
		try
		{
			String executionLocation = homeDir + File.separator + "bin";
			// Example: if homeDir is C:\S, the command is "C:\S\bin\adsf\SingleShutdown.bat"
			// "C:\S\bin" "<list>".
			String command = String.format("\"%s\" \"%s\" \"%s\"", (executionLocation+File.separator+"adsf"+File.separator+"SingleShutdown.bat"), executionLocation, integratedProducts);
			logger.log(Level.INFO,"Command : " + command);
			StartupUtil.executeCommand(command);
		}
		catch (Exception e)
		{
			// Only the message is logged, and nothing is rethrown, so the caller cannot tell that
			// the shutdown failed.
			logger.log(Level.INFO,"Exception in integrated products shutdown "+e.getMessage());
		}
	}
	
	/**
	 * args[0] is the product list, either &quot;-encoded or plain JSON.
	 */
	public static void main(String args[]) throws Exception
	{
		SingleShutDownExtn shutDownObject = new SingleShutDownExtn();
		shutDownObject.executeShutDown(args[0]); 
	}
	
	public void stopServer()
	{
		// A one-product list in the same &quot; encoding that executeShutDown decodes.
		String productDetails = "[{&quot;TAG_NAME&quot;:&quot;OpM&quot;,&quot;GUID&quot;:&quot;{C85FFCA7-C613-4F4C-AA3B-79D14FD769C6}&quot;}]";
		executeShutDown(productDetails); 
	}
	
	public void executeShutDown(String integratedProducts)
	{
		try
		{
			integratedProducts= integratedProducts.replaceAll("&quot;", "\"");
			JSONArray productList = new JSONArray(integratedProducts);
			String executionLocation = "bin";
			String executionCommand = "ADSShutdown.bat";
			String executionCommandFormat = "\"%s\" \"%s\"";
			// An element is either an object with TAG_NAME and GUID, or a bare tag string. For a
			// bare tag the GUID stays null.
			for(int i=0; i<productList.length(); i++)
			{
				Object currentObj = productList.get(i);
				String productTagName = null;
				String productGUID = null;
								
				if(currentObj instanceof JSONObject)
				{
					JSONObject productDetails = (JSONObject)currentObj;
					productTagName = (String)productDetails.get("TAG_NAME");
					productGUID = (String)productDetails.get("GUID");
				}
				else
				{
					productTagName = (String)currentObj;
				}
							
				// When the registry gives no location, the product is skipped without a log entry.
				String installationPath = RegistryUtil.getInstalledLocation(productGUID);
				// Scripts for the DC tag live under a ManagementCentral subfolder.
				if(installationPath != null && productTagName.equals("DC"))
				{
					installationPath = installationPath+File.separator+"ManagementCentral";
				}
				if(installationPath != null)
				{
				installationPath = installationPath.trim() + File.separator + executionLocation;
				String batFilePath = installationPath;
				// Fall back to the adsf sub folder when the script is not directly in bin
				if(!new File(installationPath+ File.separator+executionCommand).exists())
				{
					// Only the script path moves to adsf. The second argument stays at bin.
					batFilePath = installationPath +File.separator+"adsf";
				}
				// Example: for install path C:\P without C:\P\bin\ADSShutdown.bat, the command is
				// "C:\P\bin\adsf\ADSShutdown.bat" "C:\P\bin".
				String command = String.format((executionCommandFormat),(batFilePath  + File.separator  + executionCommand),installationPath);
				logger.log(Level.INFO,"ProductTagName :: " + productTagName + " - Command : " + command);
				StartupUtil.executeCommand(command);
			}
			}
		}
		catch(Exception ex)
		{
			// The try wraps the whole loop, so one failing product stops every product after it.
			logger.log(Level.INFO,"Exception in executeShutDown",ex);
		}
		
		
	}
	
	
}
