/*
 * Parses an XML text and converts its root element through XmlTJsonUtil into a tree of maps, lists
 * and strings. The class only offers a static method and cannot be instantiated.
 */
package kd.taxc.tsate.common.util;

import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

/**
 * XML message to a map / list tree.
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * The content of the root element as a tree: maps for elements with children (a repeated
     * name gives a list), text for leaves. Blank text gives null.
     */
    public static Object parseXmlString(String xml) {
        // A null, empty or whitespace-only text returns null before any parsing is tried.
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        return XmlTJsonUtil.elementToObject(XmlTJsonUtil.parse(xml).getRootElement());
    }
}
