/*
 * Turns a property-tax response into per-record parsers. parse reads the array at
 * data.detail[0].dataList from the inherited qxyRepData and enriches every element in place
 * through beforParser. It then creates a QxyFcjcxxParser for each element with a non-empty cjjz
 * array and a QxyFcczxxParser for each element with a non-empty czjz array, each built with the
 * inherited orgId and batchNumber. Enrichment adds kd_-prefixed keys: an administrative-division
 * id, a tpo_tcret_fcs_apanage id (kd_sdid), a tax-office name and id, a matched tpo_taxdeduction
 * record and a common organisation map. Each step runs one batch lookup over the whole array
 * before writing to each element, and apanage matching compares division longnumber paths node by
 * node through matchPathNode.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.tsate.business.taxsource.ITaxsourceParser;
import kd.taxc.tsate.common.util.JsonUtil;

public class QxyFcsTaxsourceDataParser extends AbstractQxyTaxsourceDataParser {

    private static Log logger = LogFactory.getLog(QxyFcsTaxsourceDataParser.class);


    @Override
    public List<ITaxsourceParser> parse() {
        logger.info("税种类型"+taxTypeId);

        List<ITaxsourceParser> list = new ArrayList<>(10);
        // Only the first detail entry is read. Every enrichment step mutates the JSONObjects of
        // this same array, so the parsers created below receive elements that already carry the
        // kd_ keys.
        JSONArray fcDataList = JsonUtil.getJsonData(qxyRepData, "data.detail[0].dataList",
                JSONArray.class);

        // 解析数据之前，处理一下共同信息
        beforParser(fcDataList);

        // An element can yield two parsers, one for each non-empty array, or none when both arrays
        // are absent or empty. Both parsers receive the whole element.
        for (int i=0; i<fcDataList.size(); i++) {
            JSONObject fcData = fcDataList.getJSONObject(i);
            JSONArray cjjzArray = JsonUtil.getJsonData(fcData, "cjjz", JSONArray.class);
            if (cjjzArray != null
                    && cjjzArray.size() > 0) {
                QxyFcjcxxParser cjjz = new QxyFcjcxxParser(orgId, batchNumber, fcData);
                list.add(cjjz);
            }

            JSONArray czjzArray = JsonUtil.getJsonData(fcData, "czjz", JSONArray.class);

            if (czjzArray != null
                    && czjzArray.size() > 0) {
                QxyFcczxxParser czjz = new QxyFcczxxParser(orgId, batchNumber, fcData);
                list.add(czjz);
            }
        }

        return list;
    }


    /**在解析单个数据前，先处理共同信息
     * @param fcDataList
     */
    public void beforParser(JSONArray fcDataList) {

        // 处理行政区划信息
        dealXzqf(fcDataList);

        // 处理房产税地
        dealSd(fcDataList);

        // 处理房屋所属税务机关
        dealSdTaxoffice(fcDataList);

        // 处理减免性质代码
        dealJmxzdm(fcDataList);

        // 处理共同信息（纳税组织和核算组织）
        dealCommonInfo(fcDataList);
    }


    /**处理共同信息
     * @param fcDataList
     */
    public void dealCommonInfo(JSONArray fcDataList) {

        // Looked up once for orgId and shared by all elements. When it is null the accountorgid
        // key is left out, while orgid is written for every element.
        Long defaultAccountOrgId = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(orgId);
        for (int i=0; i<fcDataList.size(); i++) {
            JSONObject fcData = fcDataList.getJSONObject(i);
            // Each element gets its own map. Because the element holds the map reference, the puts
            // made after attaching it still appear in the element.
            Map<String, Object> kd_common = new HashMap<>(8);
            fcData.put("kd_common", kd_common);
            if (defaultAccountOrgId != null) {
                kd_common.put("accountorgid", defaultAccountOrgId);
            }
            kd_common.put("orgid", orgId);

        }
    }



    /**处理减免性质代码
     * @param fcDataList
     */
    public void dealJmxzdm(JSONArray fcDataList) {

        // 查询出来，并且提前组织数据
        QFilter q = new QFilter("taxcategory", "=", 7L);
        // Rows must match taxcategory 7, be enabled, have status C and have started by now.
        q.and("enable", "=", "1");
        q.and("status", "=", "C");
        q.and("startdate", "<=", new Date());
        // The enddate condition is built as its own filter, so its is-null-or-later test stays
        // grouped rather than joining q's and-chain.
        QFilter enddataQ = new QFilter("enddate", "is null", null);
        enddataQ.or("enddate", ">=", new Date());
        DynamicObjectCollection jmxzDyns = QueryServiceHelper.query("tpo_taxdeduction",
                "id,number,name,secondcode", new QFilter[]{q, enddataQ});

        // Keyed by number. Collectors.toMap has no merge function here, so two returned rows with
        // the same number make it throw IllegalStateException.
        Map<String, Map<String, Object>> jmxzMap = jmxzDyns.stream().collect(
                Collectors.toMap(obj -> obj.getString("number"), obj -> {
                    Map<String, Object> jmxzItem = new HashMap<>(8);
                    jmxzItem.put("id", obj.getLong("id"));
                    jmxzItem.put("number", obj.getString("number"));
                    jmxzItem.put("name", obj.getString("name"));
                    jmxzItem.put("secondcode", obj.getString("secondcode"));
                    return jmxzItem;
                }));

        for (int i=0; i<fcDataList.size(); i++) {
            JSONObject fcData = fcDataList.getJSONObject(i);
            String jmxzdm = fcData.getString("jmxzdm");
            // An empty or missing code leaves kd_jmxzdm unset. A code with no matching record is
            // written with a null value.
            if (!StringUtils.isEmpty(jmxzdm)) {
                fcData.put("kd_jmxzdm", jmxzMap.get(jmxzdm));
            }
        }

    }

    /**根据 fwzldzscjx 和 fwzldzxzqh 两个地址字段匹配行政区划
     * @param fcDataList
     */
    public void dealXzqf(JSONArray fcDataList) {

        // 汇总所有地址名称，批量查询行政区划
        Set<String> locationNamesIndex = new HashSet<>(8);
        // Both address fields of every element go into one set, so duplicates and empty values are
        // dropped before the single getByNames call.
        for (int i=0; i<fcDataList.size(); i++) {
            String location = fcDataList.getJSONObject(i).getString("fwzldzscjx");
            String loaction2 = fcDataList.getJSONObject(i).getString("fwzldzxzqh");
            if (StringUtils.isNotEmpty(location)) {
                locationNamesIndex.add(location);
            }

            if (StringUtils.isNotEmpty(loaction2)) {
                locationNamesIndex.add(loaction2);
            }
        }

        List<String> locationNames = new ArrayList<>(10);
        locationNames.addAll(locationNamesIndex);
        TaxResult<DynamicObject[]> sdR = AdminDivisionDataServiceHelper.getByNames(locationNames);
        // When the lookup fails, no element gets kd_locationid.
        if (!sdR.isSuccess()) {
            return;
        }

        for (int i=0; i<fcDataList.size(); i++) {
            String location = fcDataList.getJSONObject(i).getString("fwzldzscjx");
            String loaction2 = fcDataList.getJSONObject(i).getString("fwzldzxzqh");

            // The inherited getMatchlocation chooses from the batch result using both fields. Only
            // a non-null first slot of what it returns is used.
            DynamicObject[] targetLocation = getMatchlocation(sdR.getData(), location, loaction2, true);
            if (targetLocation[0] != null) {
                fcDataList.getJSONObject(i).put("kd_locationid", targetLocation[0].getLong("id"));
            }

        }


    }


    /**处理房屋所属税务机关名称，并查询对应的税务机关
     * @param fcDataList
     */
    public void dealSdTaxoffice(JSONArray fcDataList) {
        Set<String> taxOfficeName = new HashSet<>(8);
        for (int i=0; i<fcDataList.size(); i++) {
            String officeName = fcDataList.getJSONObject(i).getString("fwssswskfj");
            // 名称长度大于6时，按前5位或前6位的 base64 编码判断是否带有前缀，带有则去掉前缀
            String base64Str1 = "5Zu95a6256iO5Yqh5bGA";
            String base64Str2 = "5Zu95a6256iO5Yqh5oC75bGA";

            // Null names and names of 6 characters or fewer get neither kd_realtaxofficename nor a
            // place in the query set. A prefix is recognised by comparing the Base64 of the UTF-8
            // bytes of the first 5 characters, then of the first 6, with the two constants, and it
            // is cut off on a match. For example, an 8-character name whose first 5 characters
            // match keeps only its last 3 characters.
            if (officeName != null && officeName.length() > 6) {
                String realName = officeName;
                if (base64Str1.equals(Base64.getEncoder().encodeToString(
                        officeName.substring(0, 5).getBytes(StandardCharsets.UTF_8)))) {
                    realName = officeName.substring(5);
                }
                else if (base64Str2.equals(Base64.getEncoder().encodeToString(
                        officeName.substring(0, 6).getBytes(StandardCharsets.UTF_8)))) {
                    realName = officeName.substring(6);
                }

                fcDataList.getJSONObject(i).put("kd_realtaxofficename", realName);
                taxOfficeName.add(realName);
            }

        }
        // 批量查询税务机关
        QFilter q = new QFilter("name", "in", taxOfficeName);
        // Two returned offices with the same name make toMap throw IllegalStateException.
        DynamicObjectCollection dyns = QueryServiceHelper.query("bastax_taxorgan", "id,name", new QFilter[]{q});
        Map<String, Long> officeNameWitId = dyns.stream().collect(Collectors.toMap(
                obj -> obj.getString("name"), obj -> obj.getLong("id")
        ));
        // Every element is written, including those without a real name. Their lookup uses a null
        // key and gives null, so kd_realtaxofficeid may hold null.
        for (int i=0; i<fcDataList.size(); i++) {
            String realName = fcDataList.getJSONObject(i).getString("kd_realtaxofficename");
            fcDataList.getJSONObject(i).put("kd_realtaxofficeid", officeNameWitId.get(realName));
        }

    }


    /** 处理房产税地：以 fwzldzxzqh 为主地址、fwzldzscjx 为副地址匹配税地
     * @param fcDataList
     */

    public void dealSd(JSONArray fcDataList) {
        List<NamePair> sdNamePairList = new ArrayList<>(10);
        Map<NamePair, Long> sdNameWithIdMap = new HashMap<>(16);

        for (int i=0; i<fcDataList.size(); i++) {
            JSONObject json = fcDataList.getJSONObject(i);
            String mainSd = json.getString("fwzldzxzqh");
            String fzSd = json.getString("fwzldzscjx");
            // A missing main name becomes the empty string, and a missing secondary name copies
            // the main name. This keeps both non-null when getFcsdNameWithId calls equals on them.
            if (mainSd == null) {
                mainSd = "";
            }
            if (fzSd == null) {
                fzSd = mainSd;
            }

            NamePair sdPair = new NamePair(mainSd, fzSd);
            // The pair object itself is stored on the element and is used later as the map key.
            // NamePair defines no equals or hashCode, so the lookup works by identity, and
            // elements with equal names are matched separately.
            json.put("sdPairIndex", sdPair);
            sdNamePairList.add(sdPair);
        }

        // 匹配各地址对应的税地
        getFcsdNameWithId(sdNamePairList, getFcsdMapXzqhLongnumberWithId(), sdNameWithIdMap);

        for (int i=0; i<fcDataList.size(); i++) {
            JSONObject json = fcDataList.getJSONObject(i);
            NamePair sdPair = (NamePair) json.get("sdPairIndex");
            Long sdId = sdNameWithIdMap.get(sdPair);
            // A pair with no entry, or with a null id, leaves kd_sdid unset.
            if (sdId != null) {
                json.put("kd_sdid", sdId);
            }
        }

    }


    /**
     * Fills sdNameWithIdMap for each pair with the id that getSdIdByXzqh chooses from fcsdMap.
     * Records from one batch getByNames call are split by name: a record equal to the main name
     * goes to the main list, otherwise a record equal to the secondary name goes to the secondary
     * list. When both names are equal, every record lands in the main list. A pair whose main name
     * matches no record gets no entry, even if its secondary name does.
     */
    public static void getFcsdNameWithId(List<NamePair> fcsdNameArrays, Map<String, Long> fcsdMap, Map<NamePair, Long> sdNameWithIdMap) {
        // 批量查询所有地址名称对应的行政区划
        List<String> allNames = new ArrayList<>(10);
        for (NamePair namePair : fcsdNameArrays) {
            allNames.add(namePair.getFzName());
            allNames.add(namePair.getMainName());
        }

        TaxResult<DynamicObject[]> sdR = AdminDivisionDataServiceHelper.getByNames(allNames);
        // A failed or empty lookup leaves the map untouched, so no element gets kd_sdid.
        if (!sdR.isSuccess() || sdR.getData().length == 0) {
            return;
        }

        for (NamePair sdNamePair : fcsdNameArrays) {
            String nameMain = sdNamePair.getMainName();
            String nameFz = sdNamePair.getFzName();
            List<DynamicObject> sdMainDyns = new ArrayList<>(4);
            List<DynamicObject> sdFzDyns = new ArrayList<>(4);
            // 1、先根据行政区划名字，获取到行政区划数据
            for (DynamicObject sdXzqfDyn : sdR.getData()) {
                String sdName = sdXzqfDyn.getString("name");
                if (nameMain.equals(sdName)) {
                    sdMainDyns.add(sdXzqfDyn);
                }
                else if (nameFz.equals(sdName)) {
                    sdFzDyns.add(sdXzqfDyn);
                }
            }

            // 先从主要地址判断，如果主要地址找到了唯一一个，那么说明就是主要地址
            if (sdMainDyns.size() == 1) {
                // A single main candidate is taken as the division, without consulting the
                // secondary name.
                DynamicObject targetSdDyn = sdMainDyns.get(0);
                Long fcsdId = getSdIdByXzqh(targetSdDyn, fcsdMap);
                sdNameWithIdMap.put(sdNamePair, fcsdId);
            }
            // 主地址匹配到多个时，借助副地址按层级匹配
            else if (sdMainDyns.size() > 1) {
                // With several main candidates and an empty secondary list, the first main
                // candidate is used. Otherwise each main candidate is checked in turn, taking the
                // first secondary record whose longnumber shares at least its first node. The
                // outer loop does not stop at a match, so the record kept is the one found for the
                // last main candidate with any match. If nothing matches, the target stays null
                // and a null id is stored.
                DynamicObject targetXzqhDyn = null;

                for (DynamicObject sdMainXzqfDyn : sdMainDyns) {
                    String mainLongNumber = sdMainXzqfDyn.getString("longnumber");
                    if (sdFzDyns != null
                            && sdFzDyns.size() > 0) {
                        // 取第一个与主地址层级有匹配的副地址
                        for (DynamicObject sdFzXzqfDyn : sdFzDyns) {
                            String fzLongNumber = sdFzXzqfDyn.getString("longnumber");
                            if (matchPathNode(mainLongNumber, fzLongNumber) > 0) {
                                targetXzqhDyn = sdFzXzqfDyn;
                                break;
                            }
                        }
                    }

                    // 如果副地址没找到，根据主地址判断
                    else {
                        targetXzqhDyn = sdMainXzqfDyn;
                        break;
                    }
                }

                Long fcsdId = getSdIdByXzqh(targetXzqhDyn, fcsdMap);
                sdNameWithIdMap.put(sdNamePair, fcsdId);
            }
        }

    }


    /**
     * Picks the id whose longnumber key shares the most leading nodes with the division's
     * longnumber. The comparison is strict, so a tie keeps the entry seen first in the map's
     * iteration order, and zero shared nodes returns null. Example: for 100.110.111, with key
     * 100.110 mapped to 5 and key 100.120 mapped to 6, the depths are 2 and 1, so 5 is returned.
     */
    public static Long getSdIdByXzqh(DynamicObject xzqhDyn, Map<String, Long> sdLongNumberWithId) {
        if (xzqhDyn == null) {
            return null;
        }
        String targetXzqyLongnumber = xzqhDyn.getString("longnumber");

        Long sdIdBestMatch = null;
        String sdNumberBestMatch = null;
        int maxMatchDeepSize = 0;

        for (Map.Entry<String, Long> sdlongNumberWithId : sdLongNumberWithId.entrySet()) {
            String sdLongNumber = sdlongNumberWithId.getKey();
            Long sdId = sdlongNumberWithId.getValue();
            int matchDeepSize = QxyFcsTaxsourceDataParser.matchPathNode(targetXzqyLongnumber, sdLongNumber);
            if (maxMatchDeepSize < matchDeepSize) {
                maxMatchDeepSize = matchDeepSize;
                sdIdBestMatch = sdId;
                sdNumberBestMatch = sdLongNumber;
            }
        }

        return sdIdBestMatch;
    }


    /**比较两个以“.”分隔的路径，返回从首节点起连续相同的节点数；任一路径为空时返回-1
     */
    public static int matchPathNode(String path1, String path2) {
        // A null path yields -1, which is distinct from the 0 returned for paths whose first nodes
        // differ.
        if (path1 == null || path2 == null) {
            return -1;
        }

        String[] path1Nodes = path1.split("\\.");
        String[] path2Nodes = path2.split("\\.");

        int maxMatchIndex = path1Nodes.length > path2Nodes.length ? path2Nodes.length - 1 : path1Nodes.length - 1;

        int match = -1;

        for (int i=0; i<=maxMatchIndex; i++) {
            if (path1Nodes[i].equals(path2Nodes[i])) {
                match = i;
            }
            else {
                break;
            }
        }


        // match holds the last matched index, so adding 1 turns it into a count, which is 0 when
        // nothing matched.
        return match + 1;

    }




    /**
     * 税地名称与税地ID的映射关系
     */
    public static Map<String, Long> getFcsdMap() {
        // Reads every record with no filter. Two records with the same name make toMap throw
        // IllegalStateException.
        DynamicObjectCollection dyns = QueryServiceHelper.query("tpo_tcret_fcs_apanage",
                "id,name,number,apanagearea", new QFilter[0]);
        return dyns.stream().collect(Collectors.toMap(
                obj -> obj.getString("name"), obj -> obj.getLong("id")
        ));
    }


    /**这里返回的结果是“行政区划longnumber——税地ID”的映射关系。相比于getFcsdMap方法，key值不是name而是longnumber
     * @return
     */
    public static Map<String, Long> getFcsdMapXzqhLongnumberWithId() {
        // 税地数据
        DynamicObjectCollection sdDyns = QueryServiceHelper.query("tpo_tcret_fcs_apanage", "id,name,number,apanagearea", new QFilter[0]);
        // 税地ID与行政区划ID的映射
        Map<Long, Long> sdIdWithXzqhId = sdDyns.stream().collect(Collectors.toMap(
                dyn -> dyn.getLong("id"), dyn -> dyn.getLong("apanagearea"), (v1, v2)->v1
        ));

        // Fetches longnumbers only for the division ids referenced by the apanage records mapped
        // above. A duplicate id keeps its first row.
        DynamicObjectCollection xzqfDyns = QueryServiceHelper.query("bd_admindivision", "id,longnumber",
                new QFilter[]{new QFilter("id", "in", sdIdWithXzqhId.values())});
        Map<Long, String> qhLongNumberWithId = xzqfDyns.stream().collect(Collectors.toMap(
                dyn -> dyn.getLong("id"), dyn -> dyn.getString("longnumber"), (v1, v2)->v1
        ));


        Map<String, Long> result = new HashMap<>(8);

        // Inverts the mapping to longnumber-to-id. Records that share one division's longnumber
        // overwrite each other, so the last in iteration order wins. A record whose division was
        // not found is stored under a null key, which matchPathNode scores -1, so getSdIdByXzqh
        // never picks it.
        for (Map.Entry<Long, Long> sdEntry : sdIdWithXzqhId.entrySet()) {
            Long sdId = sdEntry.getKey();
            Long qhId = sdEntry.getValue();
            String qhLongNumber = qhLongNumberWithId.get(qhId);
            result.put(qhLongNumber, sdId);
        }

        return result;

    }



    /** 税地匹配用的主地址名称和副地址名称
     */
    public static class NamePair {
        /**
         * dealSd sets these fields so the main name is never null and the secondary name defaults
         * to the main name.
         */
        String mainName;
        String fzName;

        public NamePair() {
        }

        public NamePair(String mainName, String fzName) {
            this.mainName = mainName;
            this.fzName = fzName;
        }

        public String getMainName() {
            return mainName;
        }

        public void setMainName(String mainName) {
            this.mainName = mainName;
        }

        public String getFzName() {
            return fzName;
        }

        public void setFzName(String fzName) {
            this.fzName = fzName;
        }
    }



}
