/*
 * Builds and shows a troubleshooting page when the server fails to start. The static initializer
 * reads the troubleshoot on/off flag once. getRootCauseSolutionForStartupFailure fills the static
 * page-text fields for a failure case and then calls showSolutionPage. That method checks the flag
 * and calls invokeTroubleShooterWindow, which reads those same static fields. The fields must
 * therefore be filled before the page is shown, and every caller shares them.
 */
package com.me.rmm.util;

import com.me.devicemanagement.onpremise.start.DCStarter;
import com.me.devicemanagement.onpremise.start.servertroubleshooter.util.ServerTroubleshooterUtil;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMTroubleShooterUtil
{
    public static Logger logger = Logger.getLogger("ServerTroubleshooterLogger");
    public static String serverHome = System.getProperty("server.home");
    public static RMMTroubleShooterUtil rmmTroubleShooterUtil = null;
    /**
     * Set only by the static initializer below, and left unassigned when system_properties.conf
     * does not exist.
     */
    static String isTroubleShootEnabled;
    /**
     * The page-text fields from here through subject are shared by every caller.
     * getRootCauseSolutionForStartupFailure writes them and invokeTroubleShooterWindow reads them.
     */
    static String pageTitle ="";
    static String heading="";
    static String unReachableMsg="";
    static String solution="";
    static String solutionDetails="";
    static String recommendation="";
    static String solutionHeading="";
    static String productUrl = WebServerUtil.getProductUrl();
    static String uploadLogsUrl=WebServerUtil.getUploadLogsUrl();
    /**
     * Built once during class initialization. Static fields initialize in textual order, so
     * uploadLogsUrl on the previous line is already set when this link is embedded.
     */
    static String contactSupportMsg="If the problem persists, please <a target=\"_blank\" href=\""+uploadLogsUrl+"\">upload</a> the logs to support for further assistance.";
    static String mailContent="";
    static String subject ="";

    /**
     * When the file exists but has no enable.server.troubleshoot key, the flag defaults to "true",
     * so troubleshooting stays on unless it is turned off explicitly.
     */
    static
    {
        String systemProperties = System.getProperty("server.home") + "/conf/system_properties.conf";
        if (new File(systemProperties).exists()) {
            Properties prop = ServerTroubleshooterUtil.getProperties(systemProperties);
            if (prop.containsKey("enable.server.troubleshoot")) {
                isTroubleShootEnabled = prop.getProperty("enable.server.troubleshoot");
            }
            else {
                isTroubleShootEnabled = "true";
            }
        }
    }
    
    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static RMMTroubleShooterUtil getInstance() {
        if (rmmTroubleShooterUtil == null) {
            rmmTroubleShooterUtil = new RMMTroubleShooterUtil();
        }
        return rmmTroubleShooterUtil;
    }
    
    /**
     * Resolves the text entries for failureCase, stores them in the static fields and, for the
     * supported cases, shows the page. The product display name comes from general_properties.conf
     * and is used both in the title and as a formatting argument.
     */
    public void getRootCauseSolutionForStartupFailure(final String failureCase) throws Exception {
        final String generalProperty = serverHome + File.separator + "conf" + File.separator + "general_properties.conf";
        final Properties general_prop = ServerTroubleshooterUtil.getInstance().getProperties(generalProperty);
        final String product = general_prop.getProperty("displayname");
        pageTitle ="Unable to start "+product+" server";
        final String supportID = "rmmcentral-support";
        // The solution heading is the literal "Solution" whenever the
        // troubleshooter_solution_header entry resolves to a non-empty string, and an empty string
        // otherwise.
        final String genSolutionHeading = ServerTroubleshooterUtil.getInstance().getString("troubleshooter_solution_header", null);
        if (genSolutionHeading.equals("")) {
            RMMTroubleShooterUtil.solutionHeading="";
        }else{
            RMMTroubleShooterUtil.solutionHeading="Solution";
        }
        // Each lookup key is failureCase plus a suffix. For example,
        // "dcrmm_build_number_incompatible" plus "_solution" gives
        // "dcrmm_build_number_incompatible_solution".
        final String genHeading = ServerTroubleshooterUtil.getInstance().getString(failureCase, null);
        if (genHeading.equals("")) {
            RMMTroubleShooterUtil.heading="";
        }
        final String genUnReachableMsg = ServerTroubleshooterUtil.getInstance().getString(failureCase + "_unreachableMsg", null);
        if (genUnReachableMsg.equals("")) {
            RMMTroubleShooterUtil.unReachableMsg="";
        }
        final String genSolution = ServerTroubleshooterUtil.getInstance().getString(failureCase + "_solution", null);
        if (genSolution.equals("")) {
            RMMTroubleShooterUtil.solution="";
        }
        final String genSolutionDetails = ServerTroubleshooterUtil.getInstance().getString(failureCase + "_solutionDetail", null);
        if (genSolutionDetails.equals("")) {
            RMMTroubleShooterUtil.solutionDetails="";
        }
        final String genRecommendation = ServerTroubleshooterUtil.getInstance().getString(failureCase + "_recommendation", null);
        if (genRecommendation.equals("")) {
            RMMTroubleShooterUtil.recommendation="";
        }
        final String genMailContent = ServerTroubleshooterUtil.getInstance().getString(failureCase + "_mailContent", null);
        if (genMailContent.equals("")) {
            RMMTroubleShooterUtil.mailContent="";
        }
        final String genSubject = ServerTroubleshooterUtil.getInstance().getString(failureCase + "_mailSubject", null);
        if (genSubject.equals("")) {
            RMMTroubleShooterUtil.subject="";
        }
        ServerTroubleshooterUtil.getDBPropertiesFromFile();
        // Only the two build-number cases assign the resolved text and open the page. Any other
        // failureCase returns without showing anything.
        switch (failureCase) {
            case "dcrmm_build_number_incompatible":
            case "opmrmm_build_number_incompatible":{
                RMMTroubleShooterUtil.heading=genHeading;
                // getValue formats each template with its own argument set: the solution gets the
                // product and upload URL, the mail content gets the product and support ID, and
                // the subject gets only the product.
                RMMTroubleShooterUtil.solution=ServerTroubleshooterUtil.getInstance().getValue(genSolution, new Object[] { product, uploadLogsUrl });
                RMMTroubleShooterUtil.mailContent=ServerTroubleshooterUtil.getInstance().getValue(genMailContent, new Object[] { product, supportID });
                RMMTroubleShooterUtil.subject=ServerTroubleshooterUtil.getInstance().getValue(genSubject, new Object[] { product });
                this.showSolutionPage(failureCase);
                break;
            }
        }
    }
    
    /**
     * Shows the page only when the flag equals "true", ignoring case. Exceptions raised here are
     * logged as SEVERE and rethrown to the caller.
     */
    public void showSolutionPage(String failureCase) throws Exception {
        try {
            // This empty Properties object is what invokeTroubleShooterWindow passes to the nginx
            // configuration step.
            Properties wsProps = new Properties();
            String generalProperty = RMMTroubleShooterUtil.serverHome + File.separator + "conf" + File.separator + "general_properties.conf";
            Properties general_prop = ServerTroubleshooterUtil.getInstance().getProperties(generalProperty);
            String product = general_prop.getProperty("displayname");

            if (RMMTroubleShooterUtil.isTroubleShootEnabled.equalsIgnoreCase("true")) {
                invokeTroubleShooterWindow(wsProps);
            }
        }
        catch (Exception e) {
            RMMTroubleShooterUtil.logger.log(Level.SEVERE, "Exception while showing the server startup failure html(maintenace_mode) to customer.", e);
            throw e;
        }
    }
    
    /**
     * Starts the web server, writes the HTML page from the static fields and points the user at
     * it.
     */
    private static void invokeTroubleShooterWindow(Properties wsProps) {
        try {
            final String nginxWebServer = "nginx";
            // The nginx standalone configuration is regenerated only when the configured web
            // server name is exactly "nginx".
            if (WebServerUtil.getWebServerName().equals(nginxWebServer)) {
                NginxServerUtils.generateNginxStandaloneConf(wsProps);
            }
            boolean isStarted = WebServerUtil.startWebServer(RMMTroubleShooterUtil.serverHome);
            // The page is generated whether or not the server started. The solution details and
            // the recommendation are concatenated into a single argument.
            WebServerUtil.generateHtmlRedirectionFile(RMMTroubleShooterUtil.pageTitle, RMMTroubleShooterUtil.heading, RMMTroubleShooterUtil.unReachableMsg, RMMTroubleShooterUtil.solution, (RMMTroubleShooterUtil.solutionDetails + RMMTroubleShooterUtil.recommendation), RMMTroubleShooterUtil.solutionHeading, RMMTroubleShooterUtil.contactSupportMsg);
            String pageUrlToOpen = "";
            if (!isStarted) {
                pageUrlToOpen = WebServerUtil.getServerHomeCanonicalPath() + File.separator + WebServerUtil.MAINTENANCE_MODE_FILE;
            }
            else {
                pageUrlToOpen = "http://localhost:" + WebServerUtil.getAvailablePort();
            }
            // A running startup status notifier receives the URL. Otherwise a browser is opened
            // directly.
            if (DCStarter.getStartupStatusNotifier() != null && DCStarter.getStartupStatusNotifier().isStatusNotifierRunning()) {
                DCStarter.getStartupStatusNotifier().removeStatusNotifier(pageUrlToOpen);
            }
            else {
                WebServerUtil.openBrowserUsingDCWinutil(pageUrlToOpen);
            }
        }
        catch (Exception e) {
            // Failures here are logged as warnings and not rethrown, so the catch in
            // showSolutionPage never sees them.
            RMMTroubleShooterUtil.logger.log(Level.WARNING, "Exception while invoking Trouble Shooter Window ", e);
        }
    }
}
