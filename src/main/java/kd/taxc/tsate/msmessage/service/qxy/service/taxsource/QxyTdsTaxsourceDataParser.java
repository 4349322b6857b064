/*
 * Enriches the land-use rows of a tax-source reply and wraps each row that has detail lines in a
 * QxyTdsyxxParser. parse reads the rows, and beforParser runs five passes over the same JSONObject
 * instances. Those passes add kd_* keys for the region, the land area, the tax office, the
 * deduction nature and the org, so each later parser works on the enriched row. The static helpers
 * resolve a land-area id by comparing dot-separated admin-division long numbers segment by
 * segment.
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

public class QxyTdsTaxsourceDataParser extends AbstractQxyTaxsourceDataParser {

    private static Log logger = LogFactory.getLog(QxyTdsTaxsourceDataParser.class);


    /**
     * Returns one parser per land row that has a non-empty ysmx array; rows without detail lines
     * are enriched but then dropped.
     */
    @Override
    public List<ITaxsourceParser> parse() {
        logger.info("税种类型" + taxTypeId);
        List<ITaxsourceParser> list = new ArrayList<>(10);
        // Rows come from the first element of data.detail in the reply held by the base class.
        JSONArray tdDataList = JsonUtil.getJsonData(qxyRepData, "data.detail[0].dataList", JSONArray.class);
        // Enrichment runs on every row before filtering, and writes straight into the JSON objects
        // that the parsers later wrap.
        beforParser(tdDataList);
        for (int i = 0; i < tdDataList.size(); i++) {
            JSONObject tdData = tdDataList.getJSONObject(i);
            JSONArray ysmxArray = JsonUtil.getJsonData(tdData, "ysmx", JSONArray.class);
            if (ysmxArray == null || ysmxArray.size() <= 0) {
                //土地下没有明细，过滤掉这个土地
                continue;
            }

            QxyTdsyxxParser tdsyxx = new QxyTdsyxxParser(orgId, batchNumber, tdData);
            list.add(tdsyxx);
        }
        return list;
    }

    /**
     * The order matters only where a pass reads a key it wrote itself: dealSd and dealSdTaxoffice
     * each store a temporary key in the row and read it back in their own second loop.
     */
    private void beforParser(JSONArray fcDataList) {
        dealXzqf(fcDataList);
        dealSd(fcDataList);
        dealSdTaxoffice(fcDataList);
        dealJmxzdm(fcDataList);
        dealCommonInfo(fcDataList);
    }

    /**
     * Each row gets its own kd_common map, so a later change to one row's map does not touch the
     * others.
     */
    private void dealCommonInfo(JSONArray fcDataList) {
        // Looked up once for all rows; when no default accounting org exists, accountorgid is left
        // out and only orgid is set.
        Long defaultAccountOrgId = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(orgId);
        for (int i = 0; i < fcDataList.size(); i++) {
            JSONObject fcData = fcDataList.getJSONObject(i);
            Map<String, Object> kd_common = new HashMap<>(8);
            fcData.put("kd_common", kd_common);
            if (defaultAccountOrgId != null) {
                kd_common.put("accountorgid", defaultAccountOrgId);
            }
            kd_common.put("orgid", orgId);
        }
    }

    /**
     * Loads the deduction natures that are valid today: category 7, enabled, status C, started on
     * or before now, and with no end date or one not yet passed.
     */
    private void dealJmxzdm(JSONArray fcDataList) {
        //减免性质
        QFilter q = new QFilter("taxcategory", "=", 7L);
        q.and("enable", "=", "1");
        q.and("status", "=", "C");
        q.and("startdate", "<=", new Date());
        QFilter enddataQ = new QFilter("enddate", "is null", null);
        enddataQ.or("enddate", ">=", new Date());

        DynamicObjectCollection jmxzDyns = QueryServiceHelper.query("tpo_taxdeduction", "id,number,name,secondcode", new QFilter[]{q, enddataQ});
        // Keyed by the deduction number so that a row's jmxzdm can be matched directly.
        Map<String, Map<String, Object>> jmxzMap = jmxzDyns.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> {
            Map<String, Object> jmxzItem = new HashMap<>(8);
            jmxzItem.put("id", obj.getLong("id"));
            jmxzItem.put("number", obj.getString("number"));
            jmxzItem.put("name", obj.getString("name"));
            jmxzItem.put("secondcode", obj.getString("secondcode"));
            return jmxzItem;
        }));
        for (int i = 0; i < fcDataList.size(); i++) {
            JSONObject fcData = fcDataList.getJSONObject(i);
            String jmxzdm = fcData.getString("jmxzdm");
            if (!StringUtils.isEmpty(jmxzdm)) {
                // A code with no valid deduction still writes kd_jmxzdm, with a null value; rows
                // with an empty code get no key at all.
                fcData.put("kd_jmxzdm", jmxzMap.get(jmxzdm));
            }
        }
    }

    /**
     * Resolves each row's region from the jxdz and xzqhdz names with a single batched name lookup
     * for all rows.
     */
    private void dealXzqf(JSONArray fcDataList) {
        //找涉税区域
        Set<String> locationNamesIndex = new HashSet<>(8);
        for (int i = 0; i < fcDataList.size(); i++) {
            String location = fcDataList.getJSONObject(i).getString("jxdz");
            String loaction2 = fcDataList.getJSONObject(i).getString("xzqhdz");
            locationNamesIndex.add(location);
            locationNamesIndex.add(loaction2);
        }
        List<String> locationNames = new ArrayList<>(10);
        locationNames.addAll(locationNamesIndex);
        // The name list may hold null when a row lacks one of the two fields, since the set keeps
        // whatever getString returned.
        TaxResult<DynamicObject[]> sdR = AdminDivisionDataServiceHelper.getByNames(locationNames);
        // A failed lookup leaves every row without kd_locationid instead of stopping the parse.
        if (!sdR.isSuccess()) {
            return;
        }
        for (int i = 0; i < fcDataList.size(); i++) {
            String location = fcDataList.getJSONObject(i).getString("jxdz");
            String loaction2 = fcDataList.getJSONObject(i).getString("xzqhdz");
            // Only the first element of the returned array is used, and the id is written only
            // when it is non-null.
            DynamicObject[] targetLocation = getMatchlocation(sdR.getData(), location, loaction2, true);
            if (targetLocation[0] != null) {
                fcDataList.getJSONObject(i).put("kd_locationid", targetLocation[0].getLong("id"));
            }
        }
    }

    /**
     * Strips one of two fixed leading prefixes from the tax-office name, then maps the remaining
     * name to a tax-organ id with one query.
     */
    private void dealSdTaxoffice(JSONArray dataList) {
        Set<String> taxOfficeName = new HashSet<>(8);
        for (int i = 0; i < dataList.size(); i++) {
            String officeName = dataList.getJSONObject(i).getString("sszgsws");
            // Names of six characters or fewer, and empty names, are skipped and so get no
            // kd_realtaxofficename.
            if (StringUtils.isEmpty(officeName) || officeName.length() <= 6) {
                continue;
            }
            String base64Str1 = "5Zu95a6256iO5Yqh5bGA";
            String base64Str2 = "5Zu95a6256iO5Yqh5oC75bGA";
            String realName = officeName;
            // The first five characters, then the first six, are UTF-8 encoded and Base64 compared
            // with fixed strings; on a match that prefix is removed, otherwise the full name is
            // kept.
            if (base64Str1.equals(Base64.getEncoder().encodeToString(officeName.substring(0, 5).getBytes(StandardCharsets.UTF_8)))) {
                realName = officeName.substring(5);
            } else if (base64Str2.equals(Base64.getEncoder().encodeToString(officeName.substring(0, 6).getBytes(StandardCharsets.UTF_8)))) {
                realName = officeName.substring(6);
            }
            dataList.getJSONObject(i).put("kd_realtaxofficename", realName);
            taxOfficeName.add(realName);
        }
        QFilter q = new QFilter("name", "in", taxOfficeName);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bastax_taxorgan", "id,name", new QFilter[]{q});
        // Keyed by tax-organ name, so only an exact match on the stripped name finds an id.
        Map<String, Long> officeNameWitId = dyns.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
        for (int i = 0; i < dataList.size(); i++) {
            // Rows skipped above read null here, and HashMap.get(null) gives null, so
            // kd_realtaxofficeid is written as null for them.
            String realName = dataList.getJSONObject(i).getString("kd_realtaxofficename");
            dataList.getJSONObject(i).put("kd_realtaxofficeid", officeNameWitId.get(realName));
        }
    }

    /**
     * Builds a main/branch name pair for each row, resolves all pairs together, then writes
     * kd_sdid back to the row that owns each pair.
     */
    private void dealSd(JSONArray fcDataList) {
        //找涉税地号
        List<QxyFcsTaxsourceDataParser.NamePair> sdNamePairList = new ArrayList<>(10);
        Map<QxyFcsTaxsourceDataParser.NamePair, Long> sdNameWithIdMap = new HashMap<>(16);
        for (int i = 0; i < fcDataList.size(); i++) {
            JSONObject json = fcDataList.getJSONObject(i);
            String mainSd = json.getString("xzqhdz");
            String fzSd = json.getString("jxdz");
            // A missing main name becomes empty and a missing branch name falls back to the main
            // name, so the later equals calls never see null.
            mainSd = mainSd == null ? "" : mainSd;
            fzSd = fzSd == null ? mainSd : fzSd;

            QxyFcsTaxsourceDataParser.NamePair sdPair = new QxyFcsTaxsourceDataParser.NamePair(mainSd, fzSd);
            // The pair object itself is kept in the row so the second loop can find this row's
            // result using the same instance as the map key.
            json.put("sdPairIndex", sdPair);
            sdNamePairList.add(sdPair);
        }
        // The land-area map is loaded fresh on each call to dealSd.
        getSdNameWithId(sdNamePairList, this.getsdMapXzqhLongnumberWithId(), sdNameWithIdMap);
        for (int i = 0; i < fcDataList.size(); i++) {
            JSONObject json = fcDataList.getJSONObject(i);
            QxyFcsTaxsourceDataParser.NamePair sdPair = (QxyFcsTaxsourceDataParser.NamePair) json.get("sdPairIndex");
            Long sdId = sdNameWithIdMap.get(sdPair);
            if (sdId != null) {
                json.put("kd_sdid", sdId);
            }
        }
    }

    /**
     * Holder for a main region name and a branch region name; the fields are package-private and
     * also have setters.
     */
    public static class NamePair {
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

    /**
     * Fills sdNameWithIdMap from each pair to a land-area id. A single lookup by name gives admin
     * divisions, each pair picks one division, and getSdIdByXzqh turns that division into the land
     * area whose long number shares the most leading segments with it.
     */
    public static void getSdNameWithId(List<QxyFcsTaxsourceDataParser.NamePair> fcsdNameArrays, Map<String, Long> fcsdMap, Map<QxyFcsTaxsourceDataParser.NamePair, Long> sdNameWithIdMap) {
        List<String> allNames = new ArrayList<>(10);
        for (QxyFcsTaxsourceDataParser.NamePair namePair : fcsdNameArrays) {
            allNames.add(namePair.getFzName());
            allNames.add(namePair.getMainName());
        }

        TaxResult<DynamicObject[]> sdR = AdminDivisionDataServiceHelper.getByNames(allNames);
        // On a failed or empty lookup the map is left unchanged, so no row gets kd_sdid.
        if (!sdR.isSuccess() || sdR.getData().length == 0) {
            return;
        }
        for (QxyFcsTaxsourceDataParser.NamePair sdNamePair : fcsdNameArrays) {
            String nameMain = sdNamePair.getMainName();
            String nameFz = sdNamePair.getFzName();
            List<DynamicObject> sdMainDyns = new ArrayList<>(4);
            List<DynamicObject> sdFzDyns = new ArrayList<>(4);
            for (DynamicObject sdXzqfDyn : sdR.getData()) {
                String sdName = sdXzqfDyn.getString("name");
                // A division whose name equals the main name goes only to the main list, so when
                // the branch name defaulted to the main name the branch list stays empty.
                if (nameMain.equals(sdName)) {
                    sdMainDyns.add(sdXzqfDyn);
                } else if (nameFz.equals(sdName)) {
                    sdFzDyns.add(sdXzqfDyn);
                }
            }
            // One main-name match is used as is; when there is no main match, nothing is put for
            // the pair.
            if (sdMainDyns.size() == 1) {
                //有明确的一个总名称
                DynamicObject targetSdDyn = sdMainDyns.get(0);
                Long fcsdId = getSdIdByXzqh(targetSdDyn, fcsdMap);
                sdNameWithIdMap.put(sdNamePair, fcsdId);
                continue;
            } else if (sdMainDyns.size() > 1) {
                DynamicObject targetXzqhDyn = null;

                //总名称有多个
                for (DynamicObject sdMainXzqfDyn : sdMainDyns) {
                    String mainLongNumber = sdMainXzqfDyn.getString("longnumber");
                    // Without branch candidates, the first main candidate is taken as is.
                    if (sdFzDyns == null || sdFzDyns.size() <= 0) {
                        //地号只有总名称，没有分支名称
                        targetXzqhDyn = sdMainXzqfDyn;
                        break;
                    }
                    for (DynamicObject sdFzXzqfDyn : sdFzDyns) {
                        //找到自己的分支编号
                        String fzLongNumber = sdFzXzqfDyn.getString("longnumber");
                        if (matchPathNode(mainLongNumber, fzLongNumber) > 0) {
                            targetXzqhDyn = sdFzXzqfDyn;
                            break;
                        }
                    }
                }
                // If no branch matched any main candidate, the target stays null and the pair is
                // mapped to null.
                Long fcsdId = getSdIdByXzqh(targetXzqhDyn, fcsdMap);
                sdNameWithIdMap.put(sdNamePair, fcsdId);
            }

        }
    }

    /**
     * Returns the id whose long-number key shares the most leading segments with the division; for
     * example, division 1.2.3 against keys 1.2 and 1.5 picks 1.2 with depth 2. It returns null
     * when the division is null or no key shares even the first segment.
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
            int matchDeepSize = QxyTdsTaxsourceDataParser.matchPathNode(targetXzqyLongnumber, sdLongNumber);
            // The strict comparison keeps the first entry reached on a tie, and that entry depends
            // on HashMap iteration order.
            if (maxMatchDeepSize < matchDeepSize) {
                maxMatchDeepSize = matchDeepSize;
                sdIdBestMatch = sdId;
                sdNumberBestMatch = sdLongNumber;
            }
        }
        return sdIdBestMatch;
    }


    /**
     * Counts how many leading dot-separated segments two paths share: 1.2.3 and 1.2.5 give 2, and
     * 1 and 2 give 0. A null path gives -1, which callers treat as no match.
     */
    public static int matchPathNode(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return -1;
        }
        String[] path1Nodes = path1.split("\\.");
        String[] path2Nodes = path2.split("\\.");

        // The loop is bounded by the shorter path so the index never passes the end of either
        // array.
        int maxMatchIndex = (path1Nodes.length > path2Nodes.length ? path2Nodes.length : path1Nodes.length) - 1;
        int match = -1;
        for (int i = 0; i <= maxMatchIndex; i++) {
            if (path1Nodes[i].equals(path2Nodes[i])) {
                match = i;
            } else {
                break;
            }
        }
        // The loop stores the last matching index, so adding one turns it into a count, and a
        // first-segment mismatch gives 0.
        return match + 1;
    }

    /**
     * Maps each fcs apanage name to its id; toMap has no merge function here, so two records with
     * the same name make it throw.
     */
    public static Map<String, Long> getFcsdMap() {
        DynamicObjectCollection dyns = QueryServiceHelper.query("tpo_tcret_fcs_apanage", "id,name,number,apanagearea", new QFilter[]{});
        return dyns.stream().collect(Collectors.toMap(dyn -> dyn.getString("name"), dyn -> dyn.getLong("id")));
    }

    /**
     * Maps an admin-division long number to the land apanage whose apanagearea points at that
     * division, using two queries joined in memory.
     */
    public static Map<String, Long> getsdMapXzqhLongnumberWithId() {
        //土地
        DynamicObjectCollection sdDyns = QueryServiceHelper.query("tpo_tcret_tds_apanage", "id,name,number,apanagearea", new QFilter[]{});
        // If the same apanage id appears twice, the first area is kept.
        Map<Long, Long> sdIdWithXzqhId = sdDyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getLong("apanagearea"), (v1, v2) -> v1));

        DynamicObjectCollection xzqfDyns = QueryServiceHelper.query("bd_admindivision", "id,longnumber", new QFilter[]{new QFilter("id", "in", sdIdWithXzqhId.values())});
        Map<Long, String> qhLongNumberWithId = xzqfDyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("longnumber"), (v1, v2) -> v1));
        Map<String, Long> result = new HashMap<>(8);
        for (Map.Entry<Long, Long> sdEntry : sdIdWithXzqhId.entrySet()) {
            Long sdId = sdEntry.getKey();
            Long qhId = sdEntry.getValue();
            String qhLongNumber = qhLongNumberWithId.get(qhId);
            // When two apanages share a division, the one iterated later overwrites the key; a
            // division that is not found gives a null key.
            result.put(qhLongNumber, sdId);
        }
        return result;
    }
}
