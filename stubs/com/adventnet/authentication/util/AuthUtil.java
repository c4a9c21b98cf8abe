// Stand-in for the host server's authentication helper: the signed-in user's credential per request thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();
    private static final RememberMeService REMEMBER_ME = new RememberMeService();

    /** Set by the sign-in filter for the request being served (null clears it). */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static RememberMeService getRememberMeService() {
        return REMEMBER_ME;
    }
}
