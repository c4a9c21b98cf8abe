// Stand-in for the two integrated products' HTTP APIs: answers each seeded API path with its reply file and records every request.
package com.manageengine.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductsStandInServlet extends HttpServlet {

    private static final List<JSONObject> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /** The requests received so far, oldest first: method, path, query, headers (name: value), body, tag, api (query and api left out when none). */
    public static List<JSONObject> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void clearRequests() {
        REQUESTS.clear();
    }

    /** Reply files: the setting rmm.replies, else products/replies beside the install's ManagementCentral. */
    private static File getRepliesDir() {
        String dir = System.getProperty("rmm.replies");
        return dir != null ? new File(dir) : new File(System.getProperty("server.home"), "../products/replies");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String[] parts = path.split("/");
        String tag = parts.length > 2 ? parts[2] : "";
        Long productId = CommonUtil.getProductIdByTagName(tag);
        String apiName = null;
        if (productId != null) {
            for (Row api : CommonUtil.getRows("ADSProductAPIs", new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0))) {
                if (path.equals(api.get("URL"))) {
                    apiName = (String) api.get("API_NAME");
                }
            }
        }
        JSONObject headers = new JSONObject();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, request.getHeader(name));
        }
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        REQUESTS.add(new JSONObject().put("method", request.getMethod()).put("path", path).put("query", request.getQueryString())
                .put("headers", headers).put("body", body).put("tag", tag).put("api", apiName));

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        if ((apiName != null && apiName.contains("UPGRADE")) || path.toLowerCase().contains("upgrade")) {
            // The products run the free edition here: every license upgrade is refused, whatever is sent.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().write(new JSONObject().put("status", "failed").put("licenseUpgradeStatus", false)
                    .put("errorCode", 403).put("errorMsg", "License upgrade is not allowed: the free edition cannot be changed").toString());
        } else if (apiName == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getWriter().write(new JSONObject().put("status", "failed").put("errorMsg", "No such API: " + path).toString());
        } else {
            File reply = new File(getRepliesDir(), tag + "_" + apiName + ".json");
            if (reply.isFile()) {
                response.getWriter().write(new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8));
            } else {
                // No reply was given for this API: the product answers nothing made up.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.getWriter().write(new JSONObject().put("status", "failed").put("errorMsg", "No reply file for " + apiName).toString());
            }
        }
    }
}
