/*
 * Turns XML text into nested LinkedHashMaps: xml2ObjectMap checks for blank input, parse reads the
 * text with a SAXReader that refuses DOCTYPE and external entities, and elementToObject walks the
 * tree recursively. Child order is kept, attributes are not read, and an element with children
 * loses any text of its own.
 */
package kd.taxc.tsate.msxml.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * XML text to maps: an element with child elements becomes a map of child name to value, a
 * name that repeats becomes a list of the values, and an element without children its trimmed
 * text.
 */
public class XmlTJsonUtil {

    private XmlTJsonUtil() {
    }

    /**
     * The document as a one-entry map, root element name to its value; blank text gives an
     * empty map.
     */
    public static Map<String, Object> xml2ObjectMap(String xml) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (xml == null || xml.trim().isEmpty()) {
            return result;
        }
        Element root = parse(xml).getRootElement();
        result.put(root.getName(), elementToObject(root));
        return result;
    }

    public static Document parse(String xml) {
        try {
            SAXReader reader = new SAXReader();
            // DOCTYPE declarations are rejected and external entities are turned off, so input
            // carrying a DTD fails to parse instead of loading outside content.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The text is trimmed first because whitespace before an XML declaration makes the
            // document fail to parse.
            return reader.read(new StringReader(xml.trim()));
        } catch (DocumentException | SAXException e) {
            // Feature errors and parse errors both become IllegalArgumentException, with the cause
            // kept.
            throw new IllegalArgumentException("invalid XML: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object elementToObject(Element element) {
        List<Element> children = element.elements();
        if (children.isEmpty()) {
            // A leaf gives its trimmed text, so <a> x </a> becomes "x" and an empty element
            // becomes "".
            return element.getTextTrim();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : children) {
            String name = child.getName();
            Object value = elementToObject(child);
            Object existing = map.get(name);
            // The first child of a name is stored as its plain value; the containsKey check tells
            // a first sight apart from a name that is already stored.
            if (existing == null && !map.containsKey(name)) {
                map.put(name, value);
            } else if (existing instanceof RepeatedList) {
                ((List<Object>) existing).add(value);
            } else {
                // On the second occurrence the stored value and the new one form a RepeatedList,
                // and later occurrences append to it; for example <r><i>1</i><i>2</i><i>3</i></r>
                // gives {i=[1, 2, 3]}.
                List<Object> list = new RepeatedList();
                list.add(existing);
                list.add(value);
                map.put(name, list);
            }
        }
        return map;
    }

    /** The list made for a repeated element name (a plain ArrayList to callers). */
    private static class RepeatedList extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }
}
