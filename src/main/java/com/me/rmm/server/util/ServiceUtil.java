/*
 * Uses the Windows sc command to find where a service's binary is installed and to read its
 * running state. It then reads product properties from rmm-product.conf, located relative to the
 * RmmCentral service's binary folder.
 */
package com.me.rmm.server.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.rmm.util.RmmConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtil {
	private static Logger logger = Logger.getLogger("DCServiceLogger");

	/**
	 * Returns the canonical path of the folder holding wrapper.exe, or "" if sc gives no path, the
	 * folder does not exist, or any step fails. For example, BINARY_PATH_NAME :
	 * "C:\P\bin\wrapper.exe" -s x gives C:\P\bin.
	 */
	public static String getInstallationPath(String serviceName) {
		try {
			String command = String.format("sc qc %s", serviceName);
			List<String> outputLines = executeCommand(command);
			String serviceCommand = "";
			for (String outputLine : outputLines) {
				if (outputLine.contains("BINARY_PATH_NAME")) {
					// Splits at the first colon, the one after the label, so the colon in a drive
					// letter stays in the path.
					serviceCommand = outputLine.substring(outputLine.indexOf(':') + 1).trim();
					break;
				}
			}
			// Everything before "wrapper.exe" is kept. The trailing separator and quotes are
			// removed before the path is resolved.
			String fileName = serviceCommand.split("wrapper.exe")[0];
			File binaryFile = new File(fileName.replace("\"", "").trim());
			if (binaryFile.exists()) {
				return binaryFile.getCanonicalPath();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while getting service details", e);
		}
		return "";
	}

	/**
	 * Runs the command and returns its standard output with blank lines dropped. It reads until
	 * the stream ends and does not read the error stream.
	 */
	private static List<String> executeCommand(String command) throws Exception {
		List<String> dataList = null;

		Process process = Runtime.getRuntime().exec(command);
		String line = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			dataList = new ArrayList<String>();
			while ((line = in.readLine()) != null) {
				if (!(line.equals(""))) {
					dataList.add(line);
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return dataList;
	}

	/**
	 * Maps the numeric code on sc's STATE line. For example, "STATE : 4 RUNNING" splits on the
	 * colon to "4 RUNNING", and its first token 4 gives RUNNING. Codes other than 1 to 4, or no
	 * STATE line at all, give OTHERS. A non-numeric code throws.
	 */
	public static RmmConstants.serviceStatus getServiceStatus(String serviceName) throws Exception {
		String commandTemplate = "sc query %s";
		String command = String.format(commandTemplate, serviceName);
		List<String> response = executeCommand(command);

		for (String outputLine : response) {
			if (outputLine.contains("STATE")) {
				String state = outputLine.split(":")[1].trim().split("\\s+")[0];
				switch (Integer.parseInt(state)) {
				case 1:
					return RmmConstants.serviceStatus.STOPPED;
				case 4:
					return RmmConstants.serviceStatus.RUNNING;
				case 2:
					return RmmConstants.serviceStatus.START_PENDING;
				case 3:
					return RmmConstants.serviceStatus.STOP_PENDING;
				}

				return RmmConstants.serviceStatus.OTHERS;
			}

		}

		return RmmConstants.serviceStatus.OTHERS;
	}

	/**
	 * Builds the config path as the binary folder plus "..\conf\rmm-product.conf". For C:\P\bin,
	 * that resolves to C:\P\conf\rmm-product.conf. It returns "" when the key is absent, but null
	 * when reading the file throws.
	 */
	public static String getProductProperty(String key) {
		String value = null;
		try {
			String fname = getInstallationPath("RmmCentral") + File.separator + ".." + File.separator + "conf" + File.separator
					+ "rmm-product.conf";
			logger.log(Level.FINE, "***********getProductProperty***********fname: " + fname);
			Properties props = FileAccessUtil.readProperties(fname);
			value = props.getProperty(key);
			if (value == null) {
				value = "";
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Caught exception while getting product property: " + key, ex);
		}
		return value;
	}
}
