/*
 * Starts integrated products by running Windows batch scripts, the counterpart of the shutdown
 * class. startIntegratedProducts passes a &quot;-encoded product list to SingleStartup.bat under
 * this server's bin\adsf. executeStartUp decodes a JSON array, finds each install folder in the
 * registry by GUID, and runs ADSStartup.bat with a startup mode and a splash-screen flag.
 * isRunningAsService sets the mode once per call by querying the service wrapper. startServer, and
 * through it main, run executeStartUp with a fixed one-product list.
 */
package com.me.rmm.server;

import com.manageengine.ads.startup.util.RegistryUtil;
import com.manageengine.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleStartUpExtn
{
	private static Logger logger = Logger.getLogger("StartLog");
	public static void  startIntegratedProducts(String integratedProducts)
	{
		// Encoding the quotes keeps the JSON list inside one quoted argument of the command;
		// executeStartUp reverses the encoding.
		integratedProducts = integratedProducts.replaceAll("\"", "&quot;");
		
		String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
		// Remove bin\.. from home
		String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
		try  
		{ 
			String executionLocation = "bin";
			String startUpBatFileName = "SingleStartup.bat";
			String executionCommandFormat = "\"%s\" \"%s\" \"%s\"";
			executionLocation = homeDir + File.separator+executionLocation;
				
			// Example: if homeDir is C:\S, the command is "C:\S\bin\adsf\SingleStartup.bat"
			// "C:\S\bin" "<list>".
			String command = String.format((executionCommandFormat),(executionLocation+File.separator+"adsf"+File.separator+startUpBatFileName),executionLocation,integratedProducts);
			logger.log(Level.INFO,"Command : " + command);
			StartupUtil.executeCommand(command);
        }
		catch (Exception e) 
		{
			// Failures are only logged, so the caller gets no error.
			logger.log(Level.INFO,"Exception in integrated products startup "+e.getMessage());
		}
		
		
	}
	public void startServer()
	{
		// A one-product list in the &quot; encoding that executeStartUp expects.
		String productDetails = "[{&quot;TAG_NAME&quot;:&quot;OpM&quot;,&quot;GUID&quot;:&quot;{C85FFCA7-C613-4F4C-AA3B-79D14FD769C6}&quot;}]";
		executeStartUp(productDetails); 
	}
	public static void main(String args[]) throws Exception
	{
		  SingleStartUpExtn startUpObject = new SingleStartUpExtn();
		  // Command-line arguments are ignored; the fixed list from startServer is always used.
		  startUpObject.startServer();
	}
	
	public void executeStartUp(String integratedProducts)
	{
		try
		{
			// Turns &quot; back into quotes so the string parses as a JSON array.
			integratedProducts= integratedProducts.replaceAll("&quot;", "\"");
			JSONArray productList = new JSONArray(integratedProducts);
			String executionLocation = "bin";
			String executionCommand = "ADSStartup.bat";
			// The mode and the splash flag go into the command without quotes.
			String executionCommandFormat = "\"%s\" \"%s\" %s %s";
			
			String startupMode = "console";
			// Passing null runs the wrapper query in the current working directory. The mode is
			// fixed before the loop, so every product gets the same one.
			if( isRunningAsService(null)){
				startupMode = "service";
			}
			for(int i=0; i<productList.length(); i++)
			{
				Object currentObj = productList.get(i);
				String productTagName = null;
				String productGUID = null;
				// This stays "false" for bare tag strings and for objects without
				// SHOW_SPLASHSCREEN. When present, the value must be a JSON string for the cast to
				// succeed.
				String showGUI = "false";
							
				if(currentObj instanceof JSONObject)
				{
					JSONObject productDetails = (JSONObject)currentObj;
					productTagName = (String)productDetails.get("TAG_NAME");
					showGUI = productDetails.has("SHOW_SPLASHSCREEN") ? (String)productDetails.get("SHOW_SPLASHSCREEN"):"false";
					productGUID = (String)productDetails.get("GUID");
				}
				else
				{
					productTagName = (String)currentObj;
				}
				
				String installationPath = RegistryUtil.getInstalledLocation(productGUID);
				// Products tagged DC keep their scripts under ManagementCentral.
				if(installationPath != null && productTagName.equals("DC"))
				{
					installationPath = installationPath+File.separator+"ManagementCentral";
				}
				// A product whose registry lookup returns null is skipped.
				if(installationPath != null)
				{
				installationPath = installationPath.trim() + File.separator + executionLocation;
				// Fall back to the adsf sub folder when the script is not directly in bin
				if(!new File(installationPath+ File.separator+executionCommand).exists()){
					// Unlike shutdown, the fallback replaces installationPath itself, so the
					// script path and the second argument both point at adsf. Example: C:\P\bin
					// becomes C:\P\bin\adsf.
					installationPath = installationPath + File.separator+"adsf";
				}

				String command = String.format((executionCommandFormat),(installationPath + File.separator + executionCommand),installationPath,startupMode,showGUI);
				logger.log(Level.INFO,"ProductTagName :: " + productTagName + " - Command : " + command);
				StartupUtil.executeCommand(command);
				}
			}
			
		}
		catch(Exception ex)
		{
			// Any exception ends the loop and logs only its message.
			logger.log(Level.INFO,ex.getMessage());
		}
		
		
	}
	
	// If homeDir is null, the wrapper query runs in the current working directory.
	public static boolean isRunningAsService(String homeDir) {

		try {
			String line = null;
			Process startUpModequery = null;
			// The relative path ..\conf\wrapper.conf resolves against homeDir when given, else
			// against the current directory. wrapper.exe -q reports the service state.
			String wrapperConf = ".."+File.separator+"conf"+File.separator+"wrapper.conf";
			if(homeDir == null){
				startUpModequery = Runtime.getRuntime().exec(
					"wrapper.exe -q \""+wrapperConf+"\"");
			}else{
				startUpModequery = Runtime.getRuntime().exec(
					"wrapper.exe -q \""+wrapperConf+"\"", null, new File(homeDir));
			}

		
            BufferedReader in = new BufferedReader(new InputStreamReader(startUpModequery.getInputStream()));

          
            try {
                // Returns true at the first output line containing "Running: Yes". The finally
                // still destroys the process on that early return.
                while ((line = in.readLine()) != null) {
                    if(line.contains("Running: Yes"))
                        return true;
                }
            } finally {
                // Destroying the query process also closes its streams.
                startUpModequery.destroy();
            }
        } catch (Exception e) {
            // If wrapper.exe cannot start or the read fails, the stack trace is printed and the
            // method reports console mode.
            e.printStackTrace();
        }

		// The output ended without the marker, so this is treated as not running as a service.
		return false;
	}
	
}
