// Stand-in for the host server's remember-me service: clears the remember-me cookie on sign-out.
package com.adventnet.authentication.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RememberMeService {

    public static final String COOKIE_NAME = "rememberme";

    /** Answers an expired, empty remember-me cookie so the browser drops it. */
    public void removeRememberMeInfo(HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(COOKIE_NAME, "");
        cookie.setMaxAge(0);
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }
}
