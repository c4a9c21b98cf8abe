// Stand-in for the host server's license file reader: a license file's components and their properties (counts only).
package com.adventnet.tools.prevalent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A license file here is JSON: an object of component name to an object of that component's
 * properties, e.g. {"EndpointManagement": {"NumberOfEndpoint": "50"}, "Technicians":
 * {"NumberOfTechnicians": "2"}}. It only describes counts; reading one changes no license.
 */
public class Details {

    private final JSONObject components;

    public Details(String licenseFilePath) throws IOException {
        this(new JSONObject(new String(Files.readAllBytes(Paths.get(licenseFilePath)), StandardCharsets.UTF_8)));
    }

    public Details(JSONObject components) {
        this.components = components;
    }

    /** The component's properties as text, or null when the license has no such component. */
    public Properties getComponentProperties(String componentName) {
        JSONObject component = components.optJSONObject(componentName);
        if (component == null) {
            return null;
        }
        Properties props = new Properties();
        for (String key : component.keySet()) {
            props.setProperty(key, String.valueOf(component.get(key)));
        }
        return props;
    }
}
