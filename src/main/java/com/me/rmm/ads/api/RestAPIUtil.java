/*
 * Builds and sends HTTP requests to integrated product APIs and turns their replies into text or
 * JSON. Per-API headers are read from the ADSProductAPIsVsHeaders table into a Properties object,
 * which each getConnectionResult variant copies onto the connection as request properties. Each
 * variant appends any query text to the URL and opens the connection, then writes a body (JSON or
 * form text, or multipart file parts), and then reads the reply. Failures in the first phase, and
 * non-I/O failures in the second, are rethrown as Exceptions carrying fixed code messages. Helpers
 * also flatten Properties into a query fragment and servlet cookies into a Cookie header value.
 */
package com.me.rmm.ads.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.ssl.ADSURLConnection;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; it extends the framework RestAPIUtil, so inherited helpers such as
 * getString, getAPIId and checkApiExists are reachable through this class.
 */
public class RestAPIUtil extends  com.manageengine.ads.fw.api.RestAPIUtil{
	private static Logger logger = Logger.getLogger("RmmLogger");	
	/**
	 * CRLF separator placed between multipart headers, the blank line, file bytes and boundaries.
	 */
	private static final String LINE_FEED = "\r\n";
	
	/*
	 *  Gets the customizable headers for calling particular API 
	 */
	public static Properties getAPIHeaders(Long apiId) {
		Properties properties = new Properties();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIsVsHeaders", "API_ID"), apiId, QueryConstants.EQUAL); 
			
			DataObject dO = AdsCommonUtilExtn.getPersistence().get("ADSProductAPIsVsHeaders", criteria);
			
			// An empty result leaves the Properties empty, so callers send no extra headers.
			if (!dO.isEmpty()) {
				Iterator adsProductAPIsVsHeadersItr = dO.getRows("ADSProductAPIsVsHeaders");
				
				while (adsProductAPIsVsHeadersItr.hasNext()) {
					Row row = (Row) adsProductAPIsVsHeadersItr.next();
					// Each row becomes one header name/value pair; if two rows share a
					// HEADER_NAME, the last one read wins.
					properties.put(row.get("HEADER_NAME"), row.get("HEADER_VALUE"));
				}
			}
		} catch (DataAccessException e) {
			// Database failures are logged and swallowed, and the caller still gets a Properties
			// object, possibly empty.
			logger.log(Level.SEVERE, "DataAccess Error in getting API header for API ID "+ apiId);
		}
		return properties;
	}
	
	/*
	 *  Converts properties object to string request parameter
	 */
	public static String paramsToStr(Properties params) {
		StringBuilder paramsStr = new StringBuilder();
		for(Enumeration e = params.keys(); e.hasMoreElements();) {
	        String key = (String) e.nextElement();
	        // Each pair is prefixed with '&', so {a=1, b=2} yields "&a=1&b=2" in Properties
	        // enumeration order; values are not URL-encoded and an empty input yields "".
	        paramsStr.append("&"+key+"="+params.get(key));
	    }
		return new String(paramsStr);
	}
	
	/*
	 * Get Response Object i.e. convert API response in string format to object type
	 */
	public static Object getResponseObject(String responseText) {
		try {
			if(responseText == null) {
				return responseText;
			}
			// Only the first character decides the type: "[1,2]" becomes a JSONArray, "{"a":1}" a
			// JSONObject, and anything else, including text with leading whitespace, is returned
			// as the raw string.
			if (responseText.startsWith("[")) {
				return new JSONArray(responseText);
			} else if (responseText.startsWith("{")) {
				return new JSONObject(responseText);
			} else {
				return responseText;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting response object", e);
			// Text that starts like JSON but fails to parse yields null rather than the raw
			// string.
			return null;
		}
	}
	
	/*
	 * Returns the String result after making  HttpUrlConnection 
	 */
	public static String getConnectionResult(String url, String jsonParams, String queryParam, Properties headers, String requestMethod) throws Exception {
		
		HttpURLConnection connection = null;
		OutputStreamWriter oSW = null;
		String result = null;
		
		logger.log(Level.FINE, "Going to make {0} request for URL: {1}", new Object[]{requestMethod, url});
		try {
			if(queryParam!=null && !queryParam.isEmpty()) {
				url += url.contains("?") ? "&"+queryParam : "?"+queryParam;
			}
			connection = ADSURLConnection.openADSURLConnection(url);
			connection.setRequestMethod(requestMethod.toUpperCase());
			
			if(headers!=null) {
				for(Enumeration e = headers.keys(); e.hasMoreElements();) {
			        String key = (String) e.nextElement();
			        connection.setRequestProperty(key, headers.getProperty(key));
				}
			}
		} catch(Exception ex) {
			// Any failure while opening or configuring the connection is replaced by a coded
			// exception, and its cause is not logged.
			throw new Exception("00000002");
		}
		
		try {
			// A body is written only when jsonParams is non-empty, and it must be written before
			// getResponseCode sends the request.
			if(jsonParams!=null && !jsonParams.isEmpty()) {
				oSW = new OutputStreamWriter(connection.getOutputStream());
				oSW.write(jsonParams);
				oSW.flush();
				
			}
			// Status codes below 300 are read from the input stream and all others from the error
			// stream, so an HTTP error returns its body as the result instead of throwing.
			if(connection.getResponseCode() < 300) {
				result = getString(connection.getInputStream());
			} else {
				result = getString(connection.getErrorStream());
			}
		} catch(SSLHandshakeException e) {
			// SSLHandshakeException is a subclass of IOException, so its handler must stay ahead
			// of the IOException one. Handshake failures are logged only at FINE and mapped to a
			// coded exception.
			logger.log(Level.FINE, "SSLHandshake Error in URL "+url, e);
			throw new Exception("00000012");
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IOError in URL "+url, e);
			throw e;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "IOError in URL "+url, e);
			throw new Exception("00000011");
		} finally {
			try {
				// Closing the writer also closes the connection's output stream.
				if(oSW != null) {
					oSW.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error in closing outputstream", e);
			}
		}
		
		return result;
	}
	
	/*
	 * Retuns the String result after making  HttpUrlConnection 
	 * Sends the files in the map as a multipart request
	 */
	public static String getConnectionResult(String url,String params,Properties headers,String requestMethod,Map<String,List<File>> map,String boundary) throws Exception {
		
		HttpURLConnection connection = null;
		OutputStreamWriter oSW = null;
		String result = null;
		
		boolean isGetRequest = requestMethod.equalsIgnoreCase(com.manageengine.ads.fw.common.api.RestAPI.HTTPMethod.GET.toString());
		
		logger.log(Level.FINE, "Going to make {0} request for URL: {1}", new Object[]{requestMethod, url});
		try {
			
			// In this variant params always goes into the URL; the body carries only the multipart
			// file parts.
			if(params!=null && !params.isEmpty()) {
				url += url.contains("?") ? "&"+params : "?"+params;
			}
			connection = ADSURLConnection.openADSURLConnection(url);
			connection.setRequestMethod(requestMethod.toUpperCase());
			
			if(headers!=null) {
				for(Enumeration e = headers.keys(); e.hasMoreElements();) {
			        String key = (String) e.nextElement();
			        connection.setRequestProperty(key, headers.getProperty(key));
				}
			}
		} catch(Exception ex) {
			throw new Exception("00000002");
		}
		
		DataOutputStream request = null;
		FileInputStream fileInStream = null;	
		
		try {
			// The output stream is opened unconditionally, so a body is always sent, and map must
			// be non-null.
			OutputStream outputStream = connection.getOutputStream();
			request = new DataOutputStream(outputStream);
			int amountRead;
			
			for(String paramName:map.keySet()) {
				List<File> fileList = map.get(paramName);
				
				for(File file:fileList) {
					// Each file becomes its own part: a boundary line, a Content-Disposition
					// header naming the field and the file, a blank line, the raw bytes, then
					// CRLF. Two files under one name give two parts with the same field name.
					request.writeBytes("--" + boundary + LINE_FEED);
					request.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED);
					request.writeBytes(LINE_FEED);
						
					fileInStream = new FileInputStream(file);
					// Files are copied in 1024-byte chunks until read returns -1, so a whole file
					// is never held in memory.
					byte[] buffer = new byte[1024];	
					while (true) 
					{
						synchronized (buffer) 
						{
							amountRead = fileInStream.read(buffer);
						}
						if (amountRead == -1) 
						{
							break;
						}
						request.write(buffer, 0, amountRead);
					}
					request.writeBytes(LINE_FEED);
					try 
					{
						// Each file's stream is closed as soon as it has been copied; a failure to
						// close is logged and the loop continues.
						if(fileInStream != null)
						{
							fileInStream.close();
						}
					} 
					catch (Exception fe) 
					{
						logger.log(Level.INFO,"Error in closing fileInStream",fe );
					}
				}
				
			}
			// The closing delimiter is the boundary followed by "--"; with boundary "ss" the body
			// ends in "--ss--".
			request.writeBytes("--" + boundary + "--");
			request.flush();
			// Unlike the other variants, the reply is read only from the input stream, so a status
			// of 400 or more surfaces as an IOException rather than as a body.
			result = getString(connection.getInputStream());
		} catch(SSLHandshakeException e) {
			logger.log(Level.FINE, "SSLHandshake Error in URL "+url, e);
			throw new Exception("00000012");
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IOError in URL "+url, e);
			throw e;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "IOError in URL "+url, e);
			throw new Exception("00000011");
		} finally {
			try {
					// fileInStream still refers to the last file opened. After a normal run,
					// closing it again has no effect; after a failure mid-copy, this releases the
					// open file.
					if(fileInStream != null)
					{	
						fileInStream.close();
					}
					if(request != null)
					{
						request.close();
					}
					if(oSW != null) 
					{
						oSW.close();
					}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error in closing outputstream", e);
			}
		}
		
		return result;
	}
	
	/*
	 * Returns the String result after making  HttpUrlConnection 
	 */
	public static String getConnectionResult(String url,String params,Properties headers,String requestMethod) throws Exception {
		
		HttpURLConnection connection = null;
		OutputStreamWriter oSW = null;
		String result = null;
		
		boolean isGetRequest = requestMethod.equalsIgnoreCase(com.manageengine.ads.fw.common.api.RestAPI.HTTPMethod.GET.toString());
		
		logger.log(Level.FINE, "Going to make {0} request for URL: {1}", new Object[]{requestMethod, url});
		try {
			
			// For GET the params go into the URL; any other method writes them as the request body
			// instead.
			if(isGetRequest) {
				url += url.contains("?") ? "&"+params : "?"+params;
			}
			connection = ADSURLConnection.openADSURLConnection(url);
			connection.setRequestMethod(requestMethod.toUpperCase());
			
			if(headers!=null) {
				for(Enumeration e = headers.keys(); e.hasMoreElements();) {
			        String key = (String) e.nextElement();
			        connection.setRequestProperty(key, headers.getProperty(key));
				}
			}
		} catch(Exception ex) {
			throw new Exception("00000002");
		}
		
		try {
			if(!isGetRequest) {
				oSW = new OutputStreamWriter(connection.getOutputStream());
				oSW.write(params);
				oSW.flush();
				
			}
			// Uses the same split as the JSON variant: below 300 the reply comes from the input
			// stream, otherwise from the error stream.
			if(connection.getResponseCode() < 300) {
				result = getString(connection.getInputStream());
			} else {
				result = getString(connection.getErrorStream());
			}
		} catch(SSLHandshakeException e) {
			// The log text is blank; the logged exception carries the detail.
			logger.log(Level.FINE, " ", e);
			throw new Exception("00000012");
		} catch(IOException e) {
			logger.log(Level.SEVERE, "", e);
			throw e;
		} catch(Exception e) {
			logger.log(Level.FINE, " ", e);
			throw new Exception("00000011");
		} finally {
			try {
				if(oSW != null) {
					oSW.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
			}
		}
		
		return result;
	}
	
	/*
	 * Fetches entire cookie list from request object 
	 */
	public static String getCookies(HttpServletRequest request) {
		// An empty filter list means no filtering, so every cookie is included.
		return getCookies(request, new ArrayList<String>());
	}
	
	/*
	 * Returns the cookie list specified in the cookieList 
	 */
	public static String getCookies(HttpServletRequest request, List<String> cookieParams) {
		Cookie[] cookies = request.getCookies(); 
		StringBuffer sb= new StringBuffer();
		
		// A request without cookies yields null
		if(cookies == null) {
			// Returns an empty string in that case.
			return new String(sb);
		}
		
		for(Cookie c : cookies) {
			String cookieName = c.getName();
			boolean isToAppend = true;
			// A cookie is skipped only when a non-empty filter does not contain its name; both a
			// null and an empty filter keep all cookies.
			if(cookieParams != null && !cookieParams.isEmpty() && !cookieParams.contains(cookieName)) {
				isToAppend = false;
			}
			
			if(isToAppend) {
				sb.append(c.getName());
				sb.append("=");
				sb.append(c.getValue());
				// Each pair ends with "; ", so cookies a=1 and b=2 give "a=1; b=2; " with a
				// trailing separator.
				sb.append("; ");
			}
		}
		return new String(sb);
	}
	
}
