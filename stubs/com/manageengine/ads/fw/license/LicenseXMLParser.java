// Stand-in for the host server's license file parser: the license text of each <Component Name="..."> element.
package com.manageengine.ads.fw.license;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseXMLParser {

    private final Map<String, String> components = new HashMap<>();

    public LicenseXMLParser(File licenseFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(licenseFile).getElementsByTagName("Component");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            components.put(element.getAttribute("Name"), element.getTextContent().trim());
        }
    }

    public boolean isComponentPresent(String componentName) {
        return components.containsKey(componentName);
    }

    public String getComponentLicense(String componentName) {
        return components.get(componentName);
    }
}
