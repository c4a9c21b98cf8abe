// Stand-in for the host server's SSO sign-out: clears the session's SSO attributes and cookies.
package com.manageengine.ads.fw.sso.cookie;

import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SSOutAPI {

    private static final SSOutAPI INSTANCE = new SSOutAPI();

    public static SSOutAPI getInstance() {
        return INSTANCE;
    }

    /** Signs out of the SSO of all products: the same as logout; answers "Success". */
    public String logoutAll(HttpServletRequest request, HttpServletResponse response) {
        logout(request, response);
        return "Success";
    }

    /** Removes session attributes and expires cookies whose names contain "SSO" (any case). */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            for (String name : Collections.list(session.getAttributeNames())) {
                if (name.toUpperCase().contains("SSO")) {
                    session.removeAttribute(name);
                }
            }
        }
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().toUpperCase().contains("SSO")) {
                    Cookie expired = new Cookie(cookie.getName(), "");
                    expired.setMaxAge(0);
                    expired.setPath("/");
                    response.addCookie(expired);
                }
            }
        }
    }
}
