/*
 * Holds the settings of one integrated product and derives the address used to open it. The
 * JSONObject constructor copies flags, names and icon data from upper-case keys. It then takes
 * port, host and protocol either from the same JSON or, for a custom app, from the database row of
 * the parent product. After that it sets the context and a home path looked up by product id, and
 * builds a base domain URL and a full URL from these values. The no-argument constructor plus
 * setters lets callers fill the object field by field, in which case nothing is derived.
 */
package com.me.rmm.server.api.v1.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.DBUtil;
import com.me.rmm.util.RmmUtil;

import org.json.JSONObject;

public class IntegratedProductsDto {
    private String productName;
    private Long productId;
    private Long customProductId;
    private String productDisplayName;
    private String componentName;
    private String tagName;
    private Boolean isRemotelyHosted;
    private Boolean isCustomApp;
    private Boolean isIntegrated;
    private Boolean isEnabled;
    private Boolean isVisible;
    private Boolean isPrimaryProduct;
    private String iconDisplayName;
    private String iconStyle;
    private Integer port;
    private String host;
    private String protocol;
    /**
     * Full address built from protocol, host, port, context and pathUrl; domainUrl below carries
     * only protocol, host and port.
     */
    private String url;
    private String domainUrl;
    /**
     * Filled from the PRIORITY_ID key, not a key named PRIORITY.
     */
    private Long priority;
    private String onClickOptionForCustomProduct;
    private String pathUrl;
    private String context;

    public IntegratedProductsDto() {
    }

    /**
     * Missing keys do not fail here: the org.json opt getters give "" for strings, 0 for numbers
     * and false for booleans. So a JSON without PORT yields port 0, and one without IS_CUSTOM_APP
     * takes the non-custom branch. Exceptions from the database lookup or the URL helpers
     * propagate to the caller.
     */
    public IntegratedProductsDto(JSONObject jsonObject) throws Exception {
        productName = jsonObject.optString("PRODUCT_NAME");
        // Read before the URLs are built because the home path lookup depends on it; a missing
        // PRODUCT_ID gives 0, and that 0 is what the lookup receives.
        productId = jsonObject.optLong("PRODUCT_ID");
        productDisplayName = jsonObject.optString("DISPLAY_NAME");
        componentName = jsonObject.optString("COMPONENT_NAME");
        tagName = jsonObject.optString("TAG_NAME");
        isRemotelyHosted = jsonObject.optBoolean("IS_REMOTELY_HOSTED");
        isCustomApp = jsonObject.optBoolean("IS_CUSTOM_APP");
        isIntegrated = jsonObject.optBoolean("IS_INTEGRATED");
        isEnabled = jsonObject.optBoolean("IS_ENABLED");
        isVisible = jsonObject.optBoolean("IS_VISIBLE");
        isPrimaryProduct = jsonObject.optBoolean("IS_PRIMARY_PRODUCT");
        iconDisplayName = jsonObject.optString("ICON_DISPLAY_NAME");
        iconStyle = jsonObject.optString("ICON_STYLE");
        // For a custom app the JSON's own PORT, HOST and PROTOCOL are ignored. All three come from
        // the ADSProductDetails table, each read with the same criteria on the parent product id.
        if(isCustomApp){
            // Custom apps are served from the parent product's host
            Criteria parentProduct = new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"),
                    AdsCommonUtilExtn.getParentProductId(), QueryConstants.EQUAL);
            // The casts expect PORT to come back as an Integer and HOST and PROTOCOL as Strings;
            // any other type raises ClassCastException out of the constructor.
            port = (Integer) DBUtil.getColumnValue("ADSProductDetails", "PORT", parentProduct);
            host = (String) DBUtil.getColumnValue("ADSProductDetails", "HOST", parentProduct);
            protocol = (String) DBUtil.getColumnValue("ADSProductDetails", "PROTOCOL", parentProduct);
        }else {
            port = jsonObject.optInt("PORT");
            host = jsonObject.optString("HOST");
            protocol = jsonObject.optString("PROTOCOL");
        }
        // These steps must stay after the port, host and protocol branch, because both URLs below
        // are built from whichever source that branch chose.
        priority = jsonObject.optLong("PRIORITY_ID");
        context = jsonObject.optString("CONTEXT");
        // The home path is looked up by productId, so it reflects the PRODUCT_ID value read above,
        // or 0 when that key was absent.
        pathUrl = RmmUtil.getHomeURI(productId);
        domainUrl = new String(AdsCommonUtilExtn.constructURL(protocol, host, port));
        // Uses the same protocol, host and port as domainUrl, adding the context and the home
        // path, so url extends the domain address.
        url = new String(AdsCommonUtilExtn.constructURL(protocol, host, port, context, pathUrl));
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getCustomProductId() {
        return customProductId;
    }

    public void setCustomProductId(Long customProductId) {
        this.customProductId = customProductId;
    }

    public String getProductDisplayName() {
        return productDisplayName;
    }

    public void setProductDisplayName(String productDisplayName) {
        this.productDisplayName = productDisplayName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Boolean getRemotelyHosted() {
        return isRemotelyHosted;
    }

    public void setRemotelyHosted(Boolean remotelyHosted) {
        isRemotelyHosted = remotelyHosted;
    }

    public Boolean getCustomApp() {
        return isCustomApp;
    }

    public void setCustomApp(Boolean customApp) {
        isCustomApp = customApp;
    }

    public Boolean getIntegrated() {
        return isIntegrated;
    }

    public void setIntegrated(Boolean integrated) {
        isIntegrated = integrated;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getVisible() {
        return isVisible;
    }

    public void setVisible(Boolean visible) {
        isVisible = visible;
    }

    public Boolean getPrimaryProduct() {
        return isPrimaryProduct;
    }

    public void setPrimaryProduct(Boolean primaryProduct) {
        isPrimaryProduct = primaryProduct;
    }

    public String getIconDisplayName() {
        return iconDisplayName;
    }

    public void setIconDisplayName(String iconDisplayName) {
        this.iconDisplayName = iconDisplayName;
    }

    public String getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public String getOnClickOptionForCustomProduct() {
        return onClickOptionForCustomProduct;
    }

    public void setOnClickOptionForCustomProduct(String onClickOptionForCustomProduct) {
        this.onClickOptionForCustomProduct = onClickOptionForCustomProduct;
    }

    public String getPathUrl() {
        return pathUrl;
    }

    public void setPathUrl(String pathUrl) {
        this.pathUrl = pathUrl;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
