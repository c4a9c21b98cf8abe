// Stand-in for the host server's credential of the signed-in user: login, domain and service names.
package com.adventnet.authentication;

public class Credential {

    private final String loginName;
    private final String domainName;
    private final String serviceName;

    public Credential(String loginName, String domainName, String serviceName) {
        this.loginName = loginName;
        this.domainName = domainName;
        this.serviceName = serviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
