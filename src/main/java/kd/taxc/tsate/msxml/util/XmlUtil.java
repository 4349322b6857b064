/*
 * Looks up one text value in a dom4j tree by walking a dotted path of child names down from the
 * root.
 */
package kd.taxc.tsate.msxml.util;

import org.dom4j.Element;

/**
 * Path lookups in a dom4j tree.
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Text of the first element on a dotted path that starts with the root's own name (e.g.
     * "taxML.SBSaveReturnVO.mesg"), or null when the path is not there.
     */
    public static String getSingleValueByPath(Element root, String path) {
        if (root == null || path == null) {
            return null;
        }
        String[] names = path.split("\\.");
        int start = 0;
        // The leading root name is optional: under root taxML, "SBSaveReturnVO.mesg" and
        // "taxML.SBSaveReturnVO.mesg" reach the same element, and only the first child of each
        // name is followed.
        if (names.length > 0 && names[0].equals(root.getName())) {
            start = 1;
        }
        Element current = root;
        for (int i = start; i < names.length; i++) {
            current = current.element(names[i]);
            if (current == null) {
                return null;
            }
        }
        // A path made of the root name alone returns the root's own trimmed text.
        return current.getTextTrim();
    }
}
