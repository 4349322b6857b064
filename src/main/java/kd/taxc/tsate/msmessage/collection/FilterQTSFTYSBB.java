/*
 * Post-processes collected declaration data for the general other-taxes form, registered under the
 * name qtsf_tysbb. The per-entity post call adds deduction code, name and policy fields from the
 * database to rows of the totf_sjfzsf_dtb detail list, plus a combined jmxzdm_mc label. The
 * whole-form post call runs unless returnMap marks the data as special. It looks for a matching
 * undeclared qtsf_fsstysbb declaration for the same org and period, merges that declaration's
 * separately collected data into returnMap, and then collapses the totf_sjfzsf_info rows into one
 * totals row. Both paths change returnMap in place and return nothing.
 */
package kd.taxc.tsate.msmessage.collection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;

import org.apache.commons.lang3.StringUtils;

/**
 * 综合/其他税费-通用申报表
 */
public class FilterQTSFTYSBB implements ISbbCollectionFilter {
    private static Log logger = LogFactory.getLog(FilterQTSFTYSBB.class);
    /**
     * Separator between the parts of the jmxzdm_mc label.
     */
    public static final String VERTICAL_LINE = "|";
    /**
     * Prefix used for the SL_NUMBER label; it has the same value as the default prefix set in
     * dealJmxzdm.
     */
    private static final String ZERO_PREFIX = "00";
    /**
     * Deduction code whose label always takes the short form prefix, code, separator, name, with
     * no second code or policy text.
     */
    private static final String SL_NUMBER = "99129901";

    @Override
    public String name() {
        return "qtsf_tysbb";
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // Returns true for all inputs; this filter does its work only in the post methods.
        return true;
    }

    @Override
    public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // Only the totf_sjfzsf_dtb entity is acted on; dealJmxzdm ignores any other entity id.
        dealJmxzdm(businessId, entityId, returnMap);
    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // The merge is skipped only when isspecial is present and equals the string 1; a missing
        // key or any other value, including a Boolean true, lets it run.
        if (!returnMap.containsKey("isspecial") || !"1".equals(returnMap.get("isspecial"))){
            dealfsTysbb(businessId, returnMap);
        }
    }

    /**
     * 将减免性质代码转换为编码、名称等信息，并拼接 jmxzdm_mc
     *
     * @param businessId 申报表单id
     * @param entityId   明细实体
     * @param returnMap  采集数据
     */
    private void dealJmxzdm(String businessId, String entityId, Map<Object, Object> returnMap) {
        // Maps an entity id to the reference fields to expand; it holds one entry, so only
        // totf_sjfzsf_dtb with deductioncode is processed.
        Map<String, List<String>> entityMap = new HashMap<>();
        List<String> targetField = new ArrayList<>();
        targetField.add("deductioncode");
        entityMap.put("totf_sjfzsf_dtb", targetField);
        for (Map.Entry<String, List<String>> entry : entityMap.entrySet()) {
            if (entry.getKey().equals(entityId)) {
                // The filter starts with businessId as a string; the metadata loop below swaps in
                // a Long when sbbid is stored as BigInt, so the value matches the column type.
                QFilter q1 = new QFilter("sbbid", "=", businessId);
                EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
                List<EntityField> fieldList = entityInfo.getFieldList();
                for (EntityField entityField : fieldList) {
                    String fieldId = entityField.getFieldId();
                    String fieldType = entityField.getFieldType();
                    if ("sbbid".equals(fieldId)) {

                        if ("BigInt".equals(fieldType)) {
                            q1.__setValue(Long.valueOf(businessId));
                        }
                        // The loop stops at the sbbid field; any other type for that field keeps
                        // the string value.
                        break;
                    }
                }
                for (String fieldId : targetField) {
                    // Reads the row id together with the referenced deduction record's number,
                    // name, second code, policy name and policy clause through dotted paths.
                    String queryField = "id," + fieldId + ".number," + fieldId + ".name," + fieldId+".secondcode," + fieldId+".policyname," + fieldId+".policycaluse";
                    DynamicObjectCollection collection = QueryServiceHelper.query(entityId, queryField, new QFilter[]{q1});
                    // returnMap is expected to hold this entity's collected rows as a list of
                    // maps; any other shape is left untouched.
                    Object data = returnMap.get(entityId);
                    if (entityId != null) {
                        if (data instanceof List) {
                            List<Map<String, String>> list = (List<Map<String, String>>) data;
                            for (Map item : list) {
                                // Rows are matched to query results by id compared as strings, and
                                // each collected row is checked against every result row.
                                String itemid = (String) item.get("id");
                                for (DynamicObject obj : collection) {
                                    String id = obj.getString("id");
                                    if (itemid.equals(id)) {
                                        item.put("jmxzdm", obj.getString(fieldId + ".number"));
                                        item.put("jmxzmc", obj.getString(fieldId + ".name"));
                                        item.put("jmsxdm", obj.getString(fieldId + ".secondcode"));
                                        item.put("policyname", obj.getString(fieldId + ".policyname"));
                                        item.put("policycaluse", obj.getString(fieldId + ".policycaluse"));
                                        //只有减免性质代码不为空 才进行下面拼接
                                        if (StringUtils.isNotBlank(obj.getString(fieldId + ".number"))) {
                                            String policycaluse = obj.getString(fieldId + ".policycaluse");
                                            // The default prefix is 00 for codes under ten
                                            // characters and empty from ten on; e.g. code 12345678
                                            // becomes 0012345678, while 1234567890 stays as it is.
                                            String prefix = "00";
                                            if (obj.getString(fieldId + ".number").length() >= 10) {
                                                prefix = "";
                                            }
                                            // A missing policy clause is treated as empty, so it
                                            // adds nothing when appended to the policy name.
                                            if (StringUtils.isEmpty(policycaluse)) {
                                                policycaluse = "";
                                            }
                                            if (StringUtils.isNotBlank(obj.getString(fieldId + ".secondcode"))) {
                                                // The SL_NUMBER code always gets the short label of
                                                // 00 plus code, separator and name, whether or not a
                                                // second code exists.
                                                if (StringUtils.isNotBlank(obj.getString(fieldId + ".number")) && SL_NUMBER.equals(obj.getString(fieldId + ".number"))) {
                                                    prefix = ZERO_PREFIX;
                                                    item.put("jmxzdm_mc", prefix + obj.getString(fieldId + ".number") + VERTICAL_LINE + obj.getString(fieldId + ".name"));
                                                } else {
                                                    // With a second code the label has four parts; e.g.
                                                    // number 12345678, second code A, policy name P,
                                                    // clause C and name N give 0012345678|A|PC|N.
                                                    item.put("jmxzdm_mc", prefix + obj.getString(fieldId + ".number") + VERTICAL_LINE + obj.getString(fieldId + ".secondcode")
                                                            + VERTICAL_LINE + obj.getString(fieldId + ".policyname") + policycaluse + VERTICAL_LINE + obj.getString(fieldId + ".name"));
                                                }
                                            } else {
                                                if (StringUtils.isNotBlank(obj.getString(fieldId + ".number")) && SL_NUMBER.equals(obj.getString(fieldId + ".number"))) {
                                                    prefix = ZERO_PREFIX;
                                                    item.put("jmxzdm_mc", prefix + obj.getString(fieldId + ".number") + VERTICAL_LINE + obj.getString(fieldId + ".name"));
                                                } else {
                                                    // Without a second code that part is dropped, so the
                                                    // same values give 0012345678|PC|N.
                                                    item.put("jmxzdm_mc", prefix + obj.getString(fieldId + ".number") + VERTICAL_LINE + obj.getString(fieldId + ".policyname") + policycaluse + VERTICAL_LINE + obj.getString(fieldId + ".name"));
                                                }
                                            }
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 电子税务局申报表综合其他税费 —— 通用表单
     * 合并保存电子税务申报
     *
     * @param businessId 申报表单id
     * @param returnMap  拉取的电子税务申报数据
     */
    private void dealfsTysbb(String businessId, Map<Object, Object> returnMap) {
        try {
            // businessId must parse as a long. A parse failure or any other exception in this
            // method is caught below and only logged, so returnMap may be left partly merged.
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(businessId), "tcvat_nsrxx");
            if (declare != null) {
                // 判断是否为电子税务申报数据
                DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
                String channelNumber;
                if (channelObj != null) {
                    channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
                    if (SupplierEnum.SZYH.getCode().equals(channelNumber)){
                        DynamicObject org = declare.getDynamicObject("org");
                        Date skssqq = declare.getDate("skssqq");
                        Date skssqz = declare.getDate("skssqz");
                        // The partner declaration must match the same org and have type
                        // qtsf_fsstysbb. Its tax period must lie inside the current skssqq to
                        // skssqz range, its bill status must be C, it must not yet be declared,
                        // and its declaretype must be other than 0.
                        QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                        QFilter typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
                        QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
                        QFilter billstatusFilter =  new QFilter("billstatus", "=", "C");
                        QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=","declared");
                        QFilter declareTypeQfilter = new QFilter("declaretype", "!=","0");

                        DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", "id,type,nsrsbh", new QFilter[]{qFilter, typeFilter,skssqqzFilter,billstatusFilter,delcareStatusQfilter,declareTypeQfilter});

                        if (tysbDeclare != null) {
                            // The partner declaration must also be on the SZYH channel before its
                            // data is merged.
                            channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
                            if (channelObj != null) {
                                channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
                                if (SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                                    // The merge must come before the totals step, so that
                                    // dealHjData sums rows from both declarations.
                                    dealHbData(returnMap, tysbDeclare);
                                    dealHjData(returnMap);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Only the message is logged and the exception is not rethrown, so the caller
            // continues with whatever returnMap holds.
            logger.error("合并处理失败 msg={}", e.getMessage());
        }
    }

    /**
     * Collects the partner declaration's data through MessageService without a template and folds
     * it into returnMap. New keys are added. Where both sides hold lists, the partner's rows are
     * appended to the existing list in place. Where either value is not a list, the existing value
     * is kept.
     */
    private void dealHbData(Map<Object, Object> returnMap, DynamicObject tysbDeclare) throws MessageException {
        MessageSend templateMessage = new MessageSend();
        templateMessage.setMsgtype("declare");
        templateMessage.setBusinessid(tysbDeclare.getString("id"));
        templateMessage.setBusinesstype(tysbDeclare.getString("type"));
        templateMessage.setNsrType(tysbDeclare.getString("type"));
        templateMessage.setSupplier(SupplierEnum.SZYH.getName());
        // The request is marked special and carries the partner's id, and it passes the partner's
        // type as both business type and taxpayer type.
        templateMessage.setIsspecial(true);
        Map<Object,Object> map = MessageService.collectionWithoutTemplate(templateMessage, tysbDeclare.getString("nsrsbh"));
        for (Map.Entry<Object,Object> tysbItem:map.entrySet()){
            if (!returnMap.containsKey(tysbItem.getKey())){
                returnMap.put(tysbItem.getKey(),tysbItem.getValue());
            }else {
                Object tysbValue = tysbItem.getValue();
                Object value = returnMap.get(tysbItem.getKey());
                if (value instanceof List && tysbValue instanceof List){
                    List<Map<String, String>> list = (List<Map<String, String>>) value;
                    if (tysbValue instanceof List){
                        list.addAll((List)tysbValue);
                    }
                    returnMap.put(tysbItem.getKey(),list);
                }
            }
        }
    }

    /**
     * Replaces the totf_sjfzsf_info list with a single row. That row holds ewblxh 1, the first
     * non-empty enddate, startdate, qtgrzjsfft and yzjsr found in row order, and the five hj
     * amounts summed over all rows.
     */
    private void dealHjData(Map<Object, Object> returnMap) {
        if (returnMap.containsKey("totf_sjfzsf_info")){
            Object tysbInfo = returnMap.get("totf_sjfzsf_info");
            if (tysbInfo instanceof List){
                List<Map<Object, Object>> list = (List<Map<Object, Object>>) tysbInfo;
                Map<Object,Object> valueMap = new HashMap<>();
                valueMap.put("ewblxh","1");

                // Sums start at zero, so an empty list yields a row with zero totals and no dates.
                BigDecimal hjybse = BigDecimal.ZERO;
                BigDecimal hjyjse = BigDecimal.ZERO;
                BigDecimal hjynse = BigDecimal.ZERO;
                BigDecimal hjjmse = BigDecimal.ZERO;
                BigDecimal hjxgmjze = BigDecimal.ZERO;
                for (Map<Object,Object> item:list){
                    if (EmptyCheckUtils.isNotEmpty(item.get("enddate")) && !valueMap.containsKey("enddate")){
                        valueMap.put("enddate",item.get("enddate"));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("startdate")) && !valueMap.containsKey("startdate")){
                        valueMap.put("startdate",item.get("startdate"));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("qtgrzjsfft")) && !valueMap.containsKey("qtgrzjsfft")){
                        valueMap.put("qtgrzjsfft",item.get("qtgrzjsfft"));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("yzjsr")) && !valueMap.containsKey("yzjsr")){
                        valueMap.put("yzjsr",item.get("yzjsr"));
                    }

                    if (EmptyCheckUtils.isNotEmpty(item.get("hjybse"))) {
                        // Values are parsed from their string form; e.g. hjybse 100.50 and 20 in
                        // two rows total 120.50. A non-numeric value throws NumberFormatException,
                        // which dealfsTysbb catches.
                        hjybse = hjybse.add(new BigDecimal(String.valueOf(item.get("hjybse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjyjse"))) {
                        hjyjse = hjyjse.add(new BigDecimal(String.valueOf(item.get("hjyjse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjynse"))) {
                        hjynse = hjynse.add(new BigDecimal(String.valueOf(item.get("hjynse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjjmse"))) {
                        hjjmse = hjjmse.add(new BigDecimal(String.valueOf(item.get("hjjmse"))));
                    }
                    if (EmptyCheckUtils.isNotEmpty(item.get("hjxgmjze"))) {
                        hjxgmjze = hjxgmjze.add(new BigDecimal(String.valueOf(item.get("hjxgmjze"))));
                    }
                }
                valueMap.put("hjybse",hjybse);
                valueMap.put("hjyjse",hjyjse);
                valueMap.put("hjynse",hjynse);
                valueMap.put("hjjmse",hjjmse);
                valueMap.put("hjxgmjze",hjxgmjze);

                // Collections.singletonList is immutable, so later code must replace this list
                // rather than add to it.
                returnMap.put("totf_sjfzsf_info",Collections.singletonList(valueMap));
            }
        }

    }

}
