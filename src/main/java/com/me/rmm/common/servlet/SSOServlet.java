/*
 * Runs single sign-out for the web layer from a lazily created singleton. Each logout method first
 * calls the SSOutAPI singleton, then invalidates the HTTP session, then clears remember-me data
 * through AuthUtil. Both methods catch every exception, log it at SEVERE and return null, so a
 * null result tells the caller the sign-out failed.
 */
package com.me.rmm.common.servlet;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.sso.cookie.SSOutAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOServlet {
    private static Logger logger = Logger.getLogger("RmmLogger");
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile SSOServlet instance = null;

    public static SSOServlet getInstance() {
        if (instance == null) {
            synchronized (SSOServlet.class) {
                if (instance == null) {
                    instance = new SSOServlet();
                }
            }
        }

        return instance;
    }

    public String logoutAll(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.FINE, "Logging out all integrated products");
            SSOutAPI ssoUtilLogout = SSOutAPI.getInstance();
            // The URL from SSOutAPI is returned only after session invalidation and remember-me
            // cleanup have both succeeded.
            String url = ssoUtilLogout.logoutAll(request, response);

            // invalidate session
            request.getSession().invalidate();

            // RememberMeService - logout RememberMeService
            AuthUtil.getRememberMeService().removeRememberMeInfo(request, response);
            return url;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in calling SSOutAPI.logoutAll", e);
        }
        return null;
    }

    public String logout(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.FINE, "Logging out all integrated products");
            SSOutAPI ssoUtilLogout = SSOutAPI.getInstance();
            ssoUtilLogout.logout(request, response);

            // invalidate session
            request.getSession().invalidate();

            // RememberMeService - logout RememberMeService
            AuthUtil.getRememberMeService().removeRememberMeInfo(request, response);
            // An empty string marks success here, as opposed to null on failure.
            return "";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in calling SSOutAPI.logout", e);
        }
        return null;
    }
}
