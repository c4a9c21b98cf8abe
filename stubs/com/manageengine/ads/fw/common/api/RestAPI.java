// Stand-in for the host server's ADS common REST API: holds the HTTP method names.
package com.manageengine.ads.fw.common.api;

public class RestAPI {

    public enum HTTPMethod {
        GET, POST, PUT, DELETE
    }
}
