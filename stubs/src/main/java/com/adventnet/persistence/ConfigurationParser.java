// Stand-in for the maker's persistence library: reads an XML configuration file whose elements carry name and value attributes (an element's own children with name and value make its properties).
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Properties> props = new HashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList all = f.newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (!e.hasAttribute("name")) {
                continue;
            }
            if (e.hasAttribute("value")) {
                values.putIfAbsent(e.getAttribute("name"), e.getAttribute("value"));
            }
            Properties p = new Properties();
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && ((Element) c).hasAttribute("name")) {
                    p.setProperty(((Element) c).getAttribute("name"), ((Element) c).getAttribute("value"));
                }
            }
            if (!p.isEmpty()) {
                props.put(e.getAttribute("name"), p);
            }
        }
    }

    /** The value of the named configuration, or null. */
    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    /** The properties under the named configuration (empty when there are none). */
    public Properties getConfigurationProps(String name) {
        return props.getOrDefault(name, new Properties());
    }
}
