/*
 * Turns one environmental-protection-tax reply into tax-source parsers, one per group of rows that
 * share a source number (sybh). The data object read from the reply holds a jbxx object with three
 * row lists. A preparation pass adds lookup results to jbxx before any parser is built: the permit
 * row id on the organisation's tax main record, a map from location name to id, and two maps from
 * project name to base-data record. createParserObject then reads those maps back from jbxx. Each
 * group becomes one header JSON with an entrylist, wrapped in a QxyPwkjcxxParser.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.taxsource.ITaxsourceParser;
import kd.taxc.tsate.business.taxsource.TaxsourceBusiness;
import kd.taxc.tsate.common.constant.taxsource.HbsTaxSourceTypeEnum;
import kd.taxc.tsate.common.util.JsonUtil;

public class QxyHbsTaxsourceDataParser extends AbstractQxyTaxsourceDataParser {
    private static final Log logger = LogFactory.getLog(QxyHbsTaxsourceDataParser.class);

    @Override
    public List<ITaxsourceParser> parse() {
        logger.info("环保税税源下载-税种类型：{}", taxTypeId);
        List<ITaxsourceParser> list = new ArrayList<>(10);

        // The reply is read through the path data.detail[0].dataList; an empty result returns an
        // empty list before any database query or save.
        JSONObject hbData = JsonUtil.getJsonData(qxyRepData, "data.detail[0].dataList", JSONObject.class);
        if (ObjectUtils.isEmpty(hbData)) {
            logger.info("环保税税源下载-hbData为空。");
            return Collections.emptyList();
        }

        logger.info("环保税税源下载-taxSourceData:{}", hbData);
        // This must run before the lists are grouped, because createParserObject reads pwxkzbh_id,
        // locationIdMap, entryMap and wrwmcMap, which only this step puts into jbxx.
        beforParser(hbData);

        JSONObject jbxx = hbData.getJSONObject("jbxx");
        JSONArray dqswr_list = jbxx.getJSONArray("dqswr_list");
        JSONArray zs_list = jbxx.getJSONArray("zs_list");
        JSONArray gtfw_list = jbxx.getJSONArray("gtfw_list");
        // Each list is grouped on its own, so a sybh found in both dqswr_list and zs_list yields
        // two separate parsers.
        Map<String, List<Object>> groupedDqswrList = taxSourceGroupingBy(dqswr_list, "sybh");
        list.addAll(createParserObject(groupedDqswrList, jbxx));
        Map<String, List<Object>> groupedZsList = taxSourceGroupingBy(zs_list, "sybh");
        list.addAll(createParserObject(groupedZsList, jbxx));
        Map<String, List<Object>> groupedGtfwList = taxSourceGroupingBy(gtfw_list, "sybh");
        list.addAll(createParserObject(groupedGtfwList, jbxx));
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<ITaxsourceParser> createParserObject(Map<String, List<Object>> groupedList, JSONObject jbxx) {
        List<ITaxsourceParser> list = new ArrayList<>(groupedList.size());
        for (Map.Entry<String, List<Object>> entry : groupedList.entrySet()) {
            List<Object> entryList = entry.getValue();
            JSONObject itemObject = new JSONObject();
            // pwxkzbh_id is null when dealHbsTaxMain skipped, found no tax main record, or found
            // several and saved nothing new.
            itemObject.put("pwxkzbh_id", jbxx.get("pwxkzbh_id"));
            itemObject.put("gjhbjgDm", jbxx.getString("gjhbjgDm"));
            itemObject.put("datasource", "sjxz");
            itemObject.put("enable", "0");
            if (!ObjectUtils.isEmpty(entryList)) {
                JSONObject firstItem = (JSONObject) entryList.get(0);
                itemObject.put("sybh", firstItem.getString("sybh"));
                itemObject.put("symc", firstItem.getString("wrwmc"));
                itemObject.put("pfkbh", firstItem.getString("pfkbh"));
                itemObject.put("pfkmc", firstItem.getString("pfkmc"));

                String scjyszjx = firstItem.getString("scjyszjx");
                // The map is absent when the admin-division lookup failed, and then scjyszjx_id is
                // left out of the header.
                Map<String, Long> locationIdMap = (Map<String, Long>) jbxx.get("locationIdMap");
                if (!StringUtils.isEmpty(scjyszjx)) {
                    if (locationIdMap != null && locationIdMap.containsKey(scjyszjx)) {
                        itemObject.put("scjyszjx_id", locationIdMap.get(scjyszjx));
                    }
                }
                itemObject.put("pfkdlzb_jdd", firstItem.get("pfkdlzb_jdd"));
                itemObject.put("pfkdlzb_jdf", firstItem.get("pfkdlzb_jdf"));
                itemObject.put("pfkdlzb_jdm", firstItem.get("pfkdlzb_jdm"));
                itemObject.put("pfkdlzb_wdd", firstItem.get("pfkdlzb_wdd"));
                itemObject.put("pfkdlzb_wdf", firstItem.get("pfkdlzb_wdf"));
                itemObject.put("pfkdlzb_wdm", firstItem.get("pfkdlzb_wdm"));
                itemObject.put("yxqq", firstItem.get("yxqq"));
                itemObject.put("yxqz", firstItem.get("yxqz"));

                HbsTaxSourceTypeEnum firstTaxSourceTypeEnum = HbsTaxSourceTypeEnum.getByName(firstItem.getString("wrwlb"));
                if (firstTaxSourceTypeEnum != null) {
                    // The header wrwlb holds the enum's type id, while each entry's wrwlb below
                    // holds a WRWZL base-data id, so the two fields carry different kinds of id.
                    itemObject.put("wrwlb", firstTaxSourceTypeEnum.getTypeId());
                }

                List<JSONObject> entrylist = new ArrayList<>(entryList.size());
                Map<String, DynamicObject> entryMap = jbxx.get("entryMap") != null ? (Map<String, DynamicObject>) jbxx.get("entryMap") : new HashMap<>();
                Map<String, DynamicObject> wrwmcMap = jbxx.get("wrwmcMap") != null ? (Map<String, DynamicObject>) jbxx.get("wrwmcMap") : new HashMap<>();
                //查wrwlb
                List<String> nameList = entryList.stream().map(s -> ((JSONObject) s).getString("wrwlb")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                // Resolves each row's category name to the id of a WRWZL base-data record; a name
                // with no record gives null in nameMaps.
                Map<String, Long> nameMaps = TaxsourceBusiness.getHbsEntryLists(Collections.singletonList("WRWZL"), nameList).stream().collect(Collectors.toMap(s -> s.getString("projectname"), s -> s.getLong("id")));
                for (Object item : entryList) {
                    JSONObject entryObj = new JSONObject();
                    JSONObject itemObj = (JSONObject) item;
                    //污染物类别,用的hb的污染物
                    String wrwlb = itemObj.getString("wrwlb");
                    HbsTaxSourceTypeEnum hbsTaxSourceTypeEnum = HbsTaxSourceTypeEnum.getByName(wrwlb);
                    // An entry gets wrwlb only when the name is a known enum name; it can still be
                    // null if no WRWZL record carries that name.
                    if (hbsTaxSourceTypeEnum != null) {
                        entryObj.put("wrwlb", nameMaps.get(wrwlb));
                    }
                    // 税务污染物种类
                    String swrwzl = itemObj.getString("swrwzl");
                    // The three codes swrwzl, zszm and wrwpfljsff share entryMap, because
                    // dealOtherInfo loads all three categories into one map. The first key that
                    // passes fastMatch wins. Its order comes from a HashMap, so when several keys
                    // share a prefix the pick is not fixed. 0 is stored when nothing matches.
                    Long swrwzlId = entryMap.entrySet().stream().filter(s -> fastMatch(s.getKey(), swrwzl))
                            .map(s -> s.getValue().getLong("id"))
                            .findFirst()
                            .orElseGet(() -> 0L);
                    entryObj.put("swrwzl", swrwzlId);

                    //污染物名称
                    String wrwmc = itemObj.getString("wrwmc");
                    // wrwmcMap is keyed by names gathered from the swrwmc field, but it is matched
                    // here against the row's wrwmc value.
                    Long wrwmcId = wrwmcMap.entrySet().stream().filter(s -> fastMatch(s.getKey(), wrwmc))
                            .map(s -> s.getValue().getLong("id"))
                            .findFirst()
                            .orElseGet(() -> 0L);
                    entryObj.put("wrwmc", wrwmcId);
                    // 征收品目
                    String zszm = itemObj.getString("zszm");
                    Long zszmId = entryMap.entrySet().stream().filter(s -> fastMatch(s.getKey(), zszm))
                            .map(s -> s.getValue().getLong("id"))
                            .findFirst()
                            .orElseGet(() -> 0L);
                    entryObj.put("zszm", zszmId);
                    String wrwpfljsff = itemObj.getString("wrwpfljsff");
                    Long wrwpfljsffId = entryMap.entrySet().stream().filter(s -> fastMatch(s.getKey(), wrwpfljsff)).map(s -> s.getValue().getLong("id"))
                            .findFirst()
                            .orElseGet(() -> 0L);
                    entryObj.put("wrwpfljsff", wrwpfljsffId);
                    entryObj.put("dqswrwwbzpfxz_bzndz", itemObj.get("dqswrwwbzpfxz_bzndz"));

                    // Only rows whose category enum has type number "103" carry the three extra
                    // values.
                    if (hbsTaxSourceTypeEnum != null && "103".equals(hbsTaxSourceTypeEnum.getTypeNumber())) {
                        entryObj.put("zyproduction", itemObj.get("zyproduction"));
                        entryObj.put("zjstand", itemObj.get("zjstand"));
                        entryObj.put("yjstand", itemObj.get("yjstand"));
                    }
                    entrylist.add(entryObj);
                }
                itemObject.put("entrylist", entrylist);
            }
            // Every group yields one parser, even a group whose rows produced no entrylist.
            QxyPwkjcxxParser clsyxx = new QxyPwkjcxxParser(orgId, batchNumber, itemObject);
            list.add(clsyxx);
        }
        return list;
    }

    /**
     * Rows that are not JSON objects, or that have no value for groupKey, are skipped. A null array
     * gives an empty map.
     */
    private Map<String, List<Object>> taxSourceGroupingBy(JSONArray sourceArray, String groupKey) {
        if (sourceArray == null) {
            return Collections.emptyMap();
        }
        // groupingBy builds a HashMap, so groups, and the parsers built from them, come out in no
        // set order.
        return sourceArray.stream()
                .filter(object -> object instanceof JSONObject && ((JSONObject) object).getString(groupKey) != null)
                .collect(Collectors.groupingBy(
                        object -> ((JSONObject) object).getString(groupKey)
                ));
    }

    /**
     * The order is fixed: the tax-main step, then locations, then base data. The later steps only
     * read the row lists, so nothing they do depends on pwxkzbh_id.
     */
    private void beforParser(JSONObject hbData) {
        if (ObjectUtils.isEmpty(hbData)) {
            logger.info("环保税税源下载-dataList为空。");
            return;
        }
        dealHbsTaxMain(hbData);
        // 处理地区etl
        dealXzqh(hbData);
        // 处理其他的
        dealOtherInfo(hbData);
    }

    /**
     * 收集行政区划,并放到jbxx中
     */
    private void dealXzqh(JSONObject hbData) {
        // Gathers scjyszjx from all three lists; the set removes names that appear more than once.
        Set<String> locationNamesIndex = new HashSet<>(8);
        JSONObject jbxx = hbData.getJSONObject("jbxx");
        setLocationNameByKey(jbxx, locationNamesIndex, Collections.singletonList("scjyszjx"));

        List<String> locationNames = new ArrayList(locationNamesIndex);
        TaxResult<DynamicObject[]> adminResult = AdminDivisionDataServiceHelper.getByNames(locationNames);
        if (!adminResult.isSuccess()) {
            return;
        }
        Map<String, Long> locationIdMap = new HashMap<>(locationNames.size());
        for (String locationName : locationNames) {
            // getMatchlocation is called with the same name twice; its first slot, when not null,
            // supplies the id.
            DynamicObject[] targetLocation = getMatchlocation(adminResult.getData(), locationName, locationName, true);
            if (targetLocation[0] != null) {
                locationIdMap.put(locationName, targetLocation[0].getLong("id"));
            }
        }
        // Only names that matched are stored, so a lookup with containsKey fails for an unknown
        // name.
        jbxx.put("locationIdMap", locationIdMap);
    }

    /**
     * Adds the value under key from every row of one list; a null or empty list adds nothing.
     */
    private void setLocationNameByKey(JSONArray list, Set<String> locationNamesIndex, String key) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            String itemName = item.getString(key);
            locationNamesIndex.add(itemName);
        }
    }

    /**
     * 收集其他的字段批量设置
     */
    private void dealOtherInfo(JSONObject hbData) {
        logger.info("环保税税源下载-处理其他字段更新。");
        JSONObject jbxx = hbData.getJSONObject("jbxx");
        Set<String> namesIndex = new HashSet<>(8);
        // 批量处理污染物等基础数据
        setLocationNameByKey(jbxx, namesIndex, Arrays.asList("zszm", "swrwzl", "wrwpfljsff"));
        List<String> entryNames = new ArrayList(namesIndex);
        // A single query covers the ZSZM, SWRWZL and WRWPFLJSFF categories for all names collected
        // from the three fields.
        DynamicObjectCollection zszmCollection = TaxsourceBusiness.getHbsEntryLists(Lists.newArrayList("ZSZM", "SWRWZL", "WRWPFLJSFF"), entryNames);
        if (!CollectionUtils.isEmpty(zszmCollection)) {
            // When several records share a projectname, only the first in query order is kept, so
            // each name maps to exactly one record.
            Map<String, DynamicObject> entryMap = zszmCollection.stream().collect(
                    Collectors.groupingBy(
                            item -> item.getString("projectname"),
                            Collectors.collectingAndThen(Collectors.toList(), list -> list.get(0))
                    ));
            jbxx.put("entryMap", entryMap);
        }

        Set<String> wrwmcIndex = new HashSet<>(8);
        setLocationNameByKey(jbxx, wrwmcIndex, Collections.singletonList("swrwmc"));
        List<String> wrwmcs = new ArrayList(wrwmcIndex);
        DynamicObjectCollection wrwmcCollection = TaxsourceBusiness.getHbsEntryLists(Lists.newArrayList("SWRWMC", "DQWRW", "ZSWRWMC", "GTFWWRMC"), wrwmcs);
        if (!CollectionUtils.isEmpty(wrwmcCollection)) {
            Map<String, DynamicObject> entryMap = wrwmcCollection.stream().collect(
                    Collectors.groupingBy(
                            item -> item.getString("projectname"),
                            Collectors.collectingAndThen(Collectors.toList(), list -> list.get(0))
                    ));
            jbxx.put("wrwmcMap", entryMap);
        }
    }

    /**
     * Runs every key over all three lists, so for two keys there are six single-list passes
     * feeding the same set.
     */
    private void setLocationNameByKey(JSONObject jbxx, Set<String> entryNamesIndex, List<String> keyList) {
        JSONArray dqswr_list = jbxx.getJSONArray("dqswr_list");
        JSONArray zs_list = jbxx.getJSONArray("zs_list");
        JSONArray gtfw_list = jbxx.getJSONArray("gtfw_list");
        for (String key : keyList) {
            setLocationNameByKey(dqswr_list, entryNamesIndex, key);
            setLocationNameByKey(zs_list, entryNamesIndex, key);
            setLocationNameByKey(gtfw_list, entryNamesIndex, key);
        }
    }

    /**
     * 如果纳税主体中没有对应的排污许可证, 则更新, 反填值id
     */
    private void dealHbsTaxMain(JSONObject hbData) {
        // With no orgId, nothing is looked up or saved, and pwxkzbh_id stays unset.
        if (ObjectUtils.isEmpty(orgId)) {
            return;
        }
        JSONObject jbxx = hbData.getJSONObject("jbxx");
        String pwxkzbh = jbxx.getString("pwxkzbh");
        logger.info("环保税税源下载-查询纳税主体信息，orgId={}", orgId);
        // Looks for the organisation's tax main record under the CHN taxation system; only the
        // first id found is loaded.
        QFilter orgFilter = new QFilter("orgid", "=", orgId).and("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
        DynamicObjectCollection query = QueryServiceHelper.query("tctb_tax_main", "id", new QFilter[]{orgFilter});
        if (!CollectionUtils.isEmpty(query)) {
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(query.get(0).getLong("id"), "tctb_tax_main");
            DynamicObjectCollection hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity");
            if (!CollectionUtils.isEmpty(query)) {
                Map<String, DynamicObject> pwxkzbhMap = hjbhsentity.stream().collect(Collectors.toMap(o -> o.getString("hjbhs_number"), o -> o));
                // The permit number is compared exactly with hjbhs_number. A new one adds an entry
                // row and saves the whole record; a known one only copies that row's id into jbxx.
                if (!pwxkzbhMap.containsKey(pwxkzbh)) {
                    DynamicObject dynamicObject = hjbhsentity.addNew();
                    setHjbhsEntity(dynamicObject, jbxx);
                    SaveServiceHelper.save(new DynamicObject[]{taxMain});
                }else {
                    DynamicObject dynamicObject = pwxkzbhMap.get(pwxkzbh);
                    jbxx.put("pwxkzbh_id", dynamicObject.getLong("id"));
                }
            } else {
                DynamicObject dynamicObject = hjbhsentity.addNew();
                setHjbhsEntity(dynamicObject, jbxx);
                SaveServiceHelper.save(new DynamicObject[]{taxMain});
            }
        }
    }

    /**
     * Writes the permit row from jbxx. The id is taken from DBUtils before the save, so jbxx holds
     * pwxkzbh_id even though the row is not yet stored.
     */
    private void setHjbhsEntity(DynamicObject dynamicObject, JSONObject jbxx) {
        // 污染物类别   多选码
        String wrwlbs = jbxx.getString("wrwlbs");
        // Each flag is stored as "1" only for the exact value "Y"; null, "N" or any other value
        // gives "0".
        String acsb = "Y".equals(jbxx.getString("acsb")) ? "1" : "0";
        String sfczhygc = "Y".equals(jbxx.getString("sfczhygc")) ? "1" : "0";
        // 是否实行污水集中处理设施检测
        String sfscxwsjzclcs = "Y".equals(jbxx.getString("sfscxwsjzclcs")) ? "1" : "0";
        // 是否实行生活垃圾集中处理设施检测
        String sfsshljjzclcs = "Y".equals(jbxx.getString("sfsshljjzclcs")) ? "1" : "0";
        String pwxkzbh = jbxx.getString("pwxkzbh");

        Long fid = DBUtils.getLongId("t_tctb_hjbhs_entry");
        jbxx.put("pwxkzbh_id", fid);
        dynamicObject.set("id", fid);
        dynamicObject.set("hjbhs_acsb", acsb);
        dynamicObject.set("hjbhs_cshygc", sfczhygc);
        dynamicObject.set("hjbhs_cxwsjzclcs", sfscxwsjzclcs);
        dynamicObject.set("hjbhs_shljjzclcs", sfsshljjzclcs);
        dynamicObject.set("hjbhs_number", pwxkzbh);
        List<String> lblist = new ArrayList(6);
        // Without wrwlbs the method returns after id, flags and number are set, and
        // hjbhs_pollutanttype stays unset.
        if (StringUtils.isEmpty(wrwlbs)) {
            return;
        }
        // 将污染物类别名称分配成代码
        for (HbsTaxSourceTypeEnum hbsTaxSourceTypeEnum : HbsTaxSourceTypeEnum.values()) {
            // This is a substring test on the raw text. Every enum name found anywhere in wrwlbs
            // adds its type number, in enum declaration order. Two matches are stored as "a,b".
            if (wrwlbs.contains(hbsTaxSourceTypeEnum.getName())) {
                lblist.add(hbsTaxSourceTypeEnum.getTypeNumber());
            }
        }
        if (!lblist.isEmpty()) {
            String pollutanttype = String.join(",", lblist);
            dynamicObject.set("hjbhs_pollutanttype", pollutanttype);
        }
    }

    // 括号匹配
    private static final Pattern BRACKET_PATTERN = Pattern.compile("[()（）]");

    /**
     * Returns true when str1, with all ASCII and full-width round brackets removed, begins with
     * str2 stripped the same way. For example, "SO2(x)" and "SO2" give "SO2x" and "SO2", which is
     * a match. A blank str2 never matches.
     */
    public static boolean fastMatch(String str1, String str2) {
        // 预规范化字符串
        return (StringUtil.isNotBlank(str2)) && normalize(str1).startsWith(normalize(str2));
    }

    // 公共规范化方法
    private static String normalize(String str) {
        return BRACKET_PATTERN.matcher(str).replaceAll("");
    }
}
