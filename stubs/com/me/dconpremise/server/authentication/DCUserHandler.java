// Stand-in for the host server's on-premise user handler: the framework user handler's count.
package com.me.dconpremise.server.authentication;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

public class DCUserHandler {

    public static int getUsersCountWithLogin() {
        return DMUserHandler.getUsersCountWithLogin();
    }
}
