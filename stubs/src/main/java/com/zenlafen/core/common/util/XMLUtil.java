// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtil {

    /**
     * Converts an XML document to a mutable Map: {rootName: value}, where the value of an element is its text
     * if it has no child elements, else a Map of its children by name (a List for repeated names).
     * Attributes are ignored.
     */
    public static Map<String, Object> convertNodesFromXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(root.getNodeName(), convertElement(root));
        return map;
    }

    private static Object convertElement(Element element) {
        Map<String, Object> children = new LinkedHashMap<String, Object>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = node.getNodeName();
            Object value = convertElement((Element) node);
            if (!children.containsKey(name)) {
                children.put(name, value);
            } else {
                Object previous = children.get(name);
                List<Object> list;
                if (previous instanceof List) {
                    list = (List<Object>) previous; // element values are Strings or Maps, so a List means a repeated name
                } else {
                    list = new ArrayList<Object>();
                    list.add(previous);
                    children.put(name, list);
                }
                list.add(value);
            }
        }
        if (children.isEmpty()) {
            return element.getTextContent();
        }
        return children;
    }
}
