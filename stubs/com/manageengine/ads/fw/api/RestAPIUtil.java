// Stand-in for the host server's ADS REST utility: finds a product API in ADSProductAPIs and calls it over HTTP.
package com.manageengine.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.ssl.ADSURLConnection;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestAPIUtil {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    private static Row api(Long apiId) {
        List<Row> rows = CommonUtil.getRows("ADSProductAPIs", new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Long getAPIId(Long productId, String apiName) {
        List<Row> rows = CommonUtil.getRows("ADSProductAPIs", new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0)
                .and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0)));
        return rows.isEmpty() ? null : (Long) rows.get(0).get("API_ID");
    }

    public static boolean checkApiExists(Long productId, String apiName) {
        return productId != null && getAPIId(productId, apiName) != null;
    }

    /** The full URL of a product's API, or null when the product or API is unknown. */
    public static String getAPIURL(String productName, String apiName) {
        Long productId = CommonUtil.getProductId(productName);
        return productId == null ? null : getAPIURL(getAPIId(productId, apiName));
    }

    /** The full URL of an API: its product's protocol://host:port followed by the API's URL path. */
    public static String getAPIURL(Long apiId) {
        Row api = apiId == null ? null : api(apiId);
        Object base = api == null ? null : CommonUtil.getProductURL((Long) api.get("PRODUCT_ID"));
        return base == null ? null : base + (String) api.get("URL");
    }

    /** The HTTP method of an API (GET when not set). */
    public static String getAPIMethod(Long apiId) {
        Row api = apiId == null ? null : api(apiId);
        return api == null || api.get("METHOD") == null ? "GET" : ((String) api.get("METHOD")).toUpperCase();
    }

    /** The header rows of an API. */
    static Properties headers(Long apiId) {
        Properties headers = new Properties();
        for (Row row : CommonUtil.getRows("ADSProductAPIsVsHeaders", new Criteria(Column.getColumn("ADSProductAPIsVsHeaders", "API_ID"), apiId, 0))) {
            headers.setProperty((String) row.get("HEADER_NAME"), (String) row.get("HEADER_VALUE"));
        }
        return headers;
    }

    /**
     * Calls a URL. params is either form text sent as a POST body, or Properties holding "header"
     * (Properties), "rawPayLoad" (body text) and "method".
     */
    public static String getConnectionResult(String url, Object params) throws Exception {
        Properties headers = new Properties();
        String method = "POST";
        String body;
        if (params instanceof Properties) {
            Properties props = (Properties) params;
            if (props.get("header") instanceof Properties) {
                headers.putAll((Properties) props.get("header"));
            }
            method = props.getProperty("method", method).toUpperCase();
            body = props.getProperty("rawPayLoad");
        } else {
            headers.setProperty("Content-Type", "application/x-www-form-urlencoded");
            body = params == null ? null : params.toString();
        }
        return send(url, method, headers, body)[1];
    }

    /** Sends one request; answers {status code, response text}. */
    static String[] send(String url, String method, Properties headers, String body) throws IOException {
        logger.log(Level.FINE, "{0} {1}", new Object[] {method, url});
        HttpURLConnection connection = ADSURLConnection.openADSURLConnection(url);
        try {
            connection.setRequestMethod(method);
            for (String name : headers.stringPropertyNames()) {
                connection.setRequestProperty(name, headers.getProperty(name));
            }
            if (body != null && !"GET".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            return new String[] {String.valueOf(status), getString(status < 300 ? connection.getInputStream() : connection.getErrorStream())};
        } finally {
            connection.disconnect();
        }
    }

    /** The text of a stream (UTF-8), or null for a null stream. */
    public static String getString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
