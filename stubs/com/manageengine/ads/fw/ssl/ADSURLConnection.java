// Stand-in for the host server's ADS URL connection factory: opens a plain java.net connection.
package com.manageengine.ads.fw.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ADSURLConnection {

    public static HttpURLConnection openADSURLConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Callers write request bodies straight to the connection, so output is on (a GET sends none).
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        return connection;
    }
}
