/*
 * Parses taxML replies from the tax bureau with dom4j into maps, beans and lists. Every public
 * parser first calls parseRoot, which turns null, blank or malformed text into a null root. Each
 * parser treats that null root as no data. Values are looked up by element name anywhere under the
 * root through a depth-first search, so the first match in document order wins however deep it
 * sits. List parsers gather row elements with collect, and fill then copies each row's descendant
 * texts into a new bean through its public String setters.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.PayStatusInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;

/**
 * 税局业务报文（taxML）解析。元素按名称在整个报文中查找，非 xml 报文按无数据处理
 */
public class GxdzsjResponseHelper {

    /**
     * Reflection failures are logged at error level and non-XML replies at info level, so neither
     * one throws to the caller.
     */
    private static final Log logger = LogFactory.getLog(GxdzsjResponseHelper.class);

    /**
     * 按流水号查询申报结果：code、codeName、message
     */
    public static Map<String, String> parseDeclareStatusFromRequest(String xml) {
        // When the reply parses, all three keys are present, but a value is null if no element of
        // that name exists; a non-XML reply gives an empty map.
        Map<String, String> result = new HashMap<>(4);
        Element root = parseRoot(xml);
        if (root != null) {
            result.put("code", findText(root, "code"));
            result.put("codeName", findText(root, "codeName"));
            result.put("message", findText(root, "message"));
        }
        return result;
    }

    /**
     * 按税期查询申报信息：每个 sbxxGridlb 为一条，无数据返回空列表
     */
    public static List<DeclareInfo> parseDeclareInfoFromStatusQuery(String xml) {
        // Two sbxxGridlb elements anywhere in the reply give two DeclareInfo beans, in document
        // order.
        return parseRows(xml, "sbxxGridlb", DeclareInfo.class);
    }

    /**
     * 缴款结果：kkfhDm、kkfhmc
     */
    public static PayStatusInfo parsePayStatusFromPay(String xml) {
        // A bean is always returned; for a non-XML reply both fields are left unset rather than
        // the method returning null.
        PayStatusInfo info = new PayStatusInfo();
        Element root = parseRoot(xml);
        if (root != null) {
            info.setKkfhDm(findText(root, "kkfhDm"));
            info.setKkfhmc(findText(root, "kkfhmc"));
        }
        return info;
    }

    /**
     * 应缴税费查询：每个 yjsfxxGridlb 为一条，无数据返回空列表
     */
    public static List<YjsfInfo> parsePayInfoFromQuery(String xml) {
        return parseRows(xml, "yjsfxxGridlb", YjsfInfo.class);
    }

    /**
     * 电子凭证转开/查询结果，非 xml 报文返回 null
     */
    public static VoucherInfo parseVoucherFromIssure(String xml) {
        // Returning null here lets callers tell an unparseable reply from a parsed one that simply
        // lacked the voucher elements.
        Element root = parseRoot(xml);
        if (root == null) {
            return null;
        }
        VoucherInfo info = new VoucherInfo();
        fill(root, info);
        return info;
    }

    /**
     * Each bean class needs a no-argument constructor reachable by reflection; a row that cannot
     * be instantiated is logged and skipped while the remaining rows are still parsed.
     */
    private static <T> List<T> parseRows(String xml, String rowName, Class<T> clazz) {
        List<T> list = new ArrayList<>(8);
        Element root = parseRoot(xml);
        if (root == null) {
            return list;
        }
        List<Element> rows = new ArrayList<>(8);
        collect(root, rowName, rows);
        for (Element row : rows) {
            try {
                T bean = clazz.getDeclaredConstructor().newInstance();
                fill(row, bean);
                list.add(bean);
            } catch (ReflectiveOperationException e) {
                logger.error("gxsj 报文解析失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return list;
    }

    /**
     * 子元素文本按同名属性写入（setXxx(String)）
     */
    private static void fill(Element parent, Object bean) {
        // getMethods also returns inherited public setters, so a bean's superclass properties are
        // filled as well.
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            // Only one-argument setters taking a String qualify; a bare method named set, or a
            // setter taking a number or a date, is never called.
            if (!name.startsWith("set") || name.length() <= 3 || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != String.class) {
                continue;
            }
            // The element name comes from the setter name with its fourth character lower-cased:
            // setKkfhDm looks for kkfhDm and setXm looks for xm.
            String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            String value = findText(parent, field);
            // An absent element leaves the property at its existing value instead of overwriting
            // it with null.
            if (value != null) {
                try {
                    method.invoke(bean, value);
                } catch (ReflectiveOperationException e) {
                    logger.error("gxsj 报文解析失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    public static Element parseRoot(String xml) {
        // Blank input is rejected before dom4j is called, so it is reported as no data without an
        // exception being logged.
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            Document doc = DocumentHelper.parseText(xml);
            return doc.getRootElement();
        } catch (DocumentException e) {
            logger.info("gxsj 返回报文不是xml：" + e.getMessage());
            return null;
        }
    }

    /**
     * The element itself is checked before its children, so a row whose own name matches returns
     * its own text; an empty matching element returns an empty string, which still ends the
     * search.
     */
    public static String findText(Element element, String name) {
        if (name.equals(element.getName())) {
            // getTextTrim trims the text and normalises its inner whitespace.
            return element.getTextTrim();
        }
        for (Element child : element.elements()) {
            String text = findText(child, name);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Descent stops at a match, so a same-named element nested inside a collected row is not added
     * as a separate row.
     */
    private static void collect(Element element, String name, List<Element> found) {
        if (name.equals(element.getName())) {
            found.add(element);
            return;
        }
        for (Element child : element.elements()) {
            collect(child, name, found);
        }
    }
}
