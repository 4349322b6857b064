/*
 * Implements a Velocity line directive named query that loads records of an entity and assigns
 * their field values to a template variable. The template passes the target reference, an entity
 * name, a comma-separated field list and a condition string, as in #query($row "entity" "f1,f2"
 * "1001"). render loads the entity's field types through getFildType, turns the condition into a
 * QFilter with parseFilter, and picks the query style with queryMode. A condition without "=" is
 * an id and yields one map; a condition with "=" holds field=value pairs and yields a list of
 * maps. Each map is keyed by the requested field names exactly as they are split from the list.
 */
package kd.taxc.tsate.velocity;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.ASTReference;
import org.apache.velocity.runtime.parser.node.Node;

/**
 * 查询数据
 *
 */

public class Query extends Directive {

    Log logger = LogFactory.getLog(Query.class);
    private static final String ID = "id";
    /**
     * Modes returned by queryMode: QUERY_ID means a bare id and QUERY_MULTI means field=value
     * pairs.
     */
    private static final int QUERY_ID = 1;
    private static final int QUERY_MULTI = 2;

    /**
     * 返回指令的名称
     *
     * @return name
     */
    @Override
    public String getName() {
        return "query";
    }

    /**
     * 返回指令的类型
     *
     * @return type
     */
    @Override
    public int getType() {
        return 2;
    }


    /**
     * 调用入口
     *
     * @param internalContextAdapter
     * @param writer                 指令流程解析后的输出
     * @param node                   节点,可渲染指令的名称、类型和内容
     * @return boolean
     * @throws IOException               IOException
     * @throws ResourceNotFoundException ResourceNotFoundException
     * @throws ParseErrorException       ParseErrorException
     * @throws MethodInvocationException MethodInvocationException
     */
    @Override
    public boolean render(InternalContextAdapter internalContextAdapter, Writer writer, Node node) throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {
        //参数数量
        int size = node.jjtGetNumChildren();
        // Exactly four arguments are required: child 0 is the target reference, and children 1 to
        // 3 evaluate to the entity name, field list and condition.
        if (size != 4) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：query指令参数数量应==4，实际数量", "Query_0", "taxc-tsate-mservice", new Object[0])).append(size);
            logger.error(detailLog.toString());
            throw new KDBizException(detailLog.toString());
        }
        //得到第1个参数
        String metaname = (String) node.jjtGetChild(1).value(internalContextAdapter);
        if (StringUtils.isEmpty(metaname)) {
            return false;
        }
        //得到第2个参数--所需要的查询的字段
        String filds = (String) node.jjtGetChild(2).value(internalContextAdapter);
        if (StringUtils.isEmpty(filds)) {
            return false;
        }
        //得到第3个参数--查询条件
        String queryStr = (String) node.jjtGetChild(3).value(internalContextAdapter);
        //生成Qfilter
        QFilter filter = parseFilter(queryStr, getFildType(metaname));
        // A null filter means the condition was null or empty, was the id "0", or had no usable
        // pair; unlike the argument-count check, this case only logs and returns false.
        if (filter == null) {
            StringBuilder detailLog = getDetailLog(node);
            detailLog.append(ResManager.loadKDString(" velocity错误：解析查询条件失败：请求参数-", "Query_1", "taxc-tsate-mservice", new Object[0])).append(queryStr);
            logger.info(detailLog.toString());
            return false;
        }
        // queryStr is non-empty here because parseFilter produced a filter, and this picks the
        // same mode parseFilter used.
        int queryMode = queryMode(queryStr);
        if (QUERY_ID == queryMode) {
            //单个查询
            DynamicObject dyn = QueryServiceHelper.queryOne(metaname, filds, new QFilter[]{filter});
            Map<String, Object> map = new HashMap<>(8);
            if (dyn != null) {
                // Keys come from splitting the field list on "," without trimming, so field names
                // must be written without surrounding spaces.
                Arrays.stream(filds.split(",")).forEach(key ->
                        map.put(key, dyn.get(key))
                );
            }
            //设置进变量中
            Node ref = node.jjtGetChild(0);
            // Assignment happens only when child 0 is a reference such as $row; otherwise the
            // query result is discarded.
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                if (map != null) {
                    refNode.setValue(internalContextAdapter, map);
                }
            }
        } else {
            //多个查询
            List<Map<String, Object>> list = new ArrayList<>(8);
            // Multi mode: each matching row becomes one map with the same keys, in the order the
            // query returns them, and no match assigns an empty list.
            DynamicObjectCollection dyns = QueryServiceHelper.query(metaname, filds, new QFilter[]{filter});
            dyns.forEach(dyn -> {
                Map<String, Object> map = new HashMap<>(8);
                String[] keys = filds.split(",");
                for (String k : keys) {
                    map.put(k, dyn.get(k));
                }
                list.add(map);
            });
            //设置进变量中
            Node ref = node.jjtGetChild(0);
            if (ref instanceof ASTReference) {
                ASTReference refNode = (ASTReference) ref;
                if (list != null) {
                    refNode.setValue(internalContextAdapter, list);
                }
            }
        }
        return true;
    }

    private StringBuilder getDetailLog(Node node) {
        StringBuilder detailLog = new StringBuilder();
        // A failure while building the location text is logged and the partial text is still
        // returned, so the caller's error path goes on.
        try {
            detailLog.append(ResManager.loadKDString("文件 ", "Query_2", "taxc-tsate-mservice", new Object[0]))
                    .append(node.getTemplateName())
                    .append(ResManager.loadKDString(" 行号", "Query_3", "taxc-tsate-mservice", new Object[0]))
                    .append(node.getLine())
                    .append(ResManager.loadKDString(" 列号", "Query_4", "taxc-tsate-mservice", new Object[0]))
                    .append(node.getColumn())
                    .append(ResManager.loadKDString(" 字符串", "Query_5", "taxc-tsate-mservice", new Object[0]))
                    .append(node.literal())
                    .append("\n");
        } catch (Exception e) {
            logger.info("append info error msg={}", ExceptionUtil.toString(e));
        }
        return detailLog;
    }

    /**
     * 查询模式 1:根据id 查询 2：根据条件查询
     *
     * @param queryStr
     * @return
     */
    private int queryMode(String queryStr) {
        // Any "=" selects pair mode, so "1001" gives QUERY_ID while "org=1001,status=C" or even
        // "number=A1" gives QUERY_MULTI.
        if (queryStr.indexOf("=") != -1) {
            return QUERY_MULTI;
        }
        return QUERY_ID;
    }


    /**
     * 根据字符串条件生成filter
     *
     * @param queryStr
     * @return
     */
    private QFilter parseFilter(String queryStr, Map<String, Class> fildsTypes) {
        if (StringUtils.isEmpty(queryStr)) {
            return null;
        }
        QFilter filter = null;

        /**
         *  queryStr 格式 1：String 格式id     查询失败返回null
         *              2: String 字段名=字段值，字段名=字段值，字段名=字段值
         */
        int quryMode = queryMode(queryStr);
        if (QUERY_MULTI == quryMode) {
            //格式 字段名=字段值，字段名=字段值，字段名=字段值
            Map<String, Object> params = new HashMap<String, Object>(8);
            // Pieces are split on "," and then on "="; a piece without exactly one "=", such as
            // "flag" or "a=b=c", is skipped, and a repeated field keeps its last value.
            Arrays.stream(queryStr.split(",")).forEach(row -> {
                if (StringUtils.isNotEmpty(row)) {
                    String[] condition = row.split("=");
                    if (condition.length == 2) {
                        String filed = condition[0];
                        String valueStr = condition[1];
                        // A name not among the entity's fields has no type entry, so its value
                        // stays a String.
                        Object value = stringToObj(valueStr, fildsTypes.get(filed));
                        if (value != null) {
                            params.put(filed, value);
                        } else {
                            logger.info("值为空不解析为QFilter：" + queryStr);
                        }
                    }
                }
            });
            // Pairs are combined with and into equality terms; e.g. "org=100,status=C" with org a
            // DynamicObject field gives org = 100L and status = "C", in HashMap order rather than
            // template order.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (filter == null) {
                    filter = new QFilter(key, "=", value);
                } else {
                    filter.and(key, "=", value);
                }
            }

        } else if (QUERY_ID == quryMode) {
            // "0" is treated as no id, so the render returns false instead of querying id 0.
            if (StringUtils.isEmpty(queryStr) || "0".equals(queryStr)) {
                return null;
            }
            //格式id
            filter = new QFilter(ID, "=", Long.parseLong(queryStr));
        } else {
            return null;
        }
        return filter;
    }

    /**
     * Maps each field key of the entity's metadata to its property type; it is rebuilt on every
     * render.
     */
    private Map<String, Class> getFildType(String metaKey) {
        Map<String, Class> fildTypes = new HashMap<>(32);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaKey);
        mainEntityType.getAllFields().entrySet().forEach(entry -> {
            String key = entry.getKey();
            IDataEntityProperty value = entry.getValue();
            fildTypes.put(key, value.getPropertyType());
        });
        return fildTypes;
    }

    private Object stringToObj(String str, Class clazz) {
        //只对long 类型强转long类型
        if (clazz == Long.class || clazz == DynamicObject.class) {
            if (StringUtils.isNotEmpty(str)) {
                return Long.parseLong(str);
            } else {
                return null;
            }
        }
        return str;

    }
}
