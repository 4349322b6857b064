/*
 * Wraps one enriched land row and answers the AbstractTaxsourceParser getters straight from its
 * fields, or from fixed enum ids for the tax and source types. getBwTag builds the template data
 * once and caches it in bwTag. That data is the row itself, the date-sorted detail lines with
 * derived end dates, the valid deduction natures, the flattened deduction entries matched to them,
 * and the org. Building it also writes kd_* keys into the row's own nested objects, which changes
 * what getOriginBwTag returns afterwards.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.taxsource.AbstractTaxsourceParser;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

public class QxyTdsyxxParser extends AbstractTaxsourceParser {

    private JSONObject singleTdData;
    private Long orgId;
    private String batchNumber;

    public QxyTdsyxxParser(Long orgId, String batchNumber, JSONObject singleTdData) {
        this.singleTdData = singleTdData;
        this.orgId = orgId;
        this.batchNumber = batchNumber;
    }

    @Override
    public Long getOrg() {
        return this.orgId;
    }

    @Override
    public String getXzpc() {
        return this.batchNumber;
    }

    @Override
    public String getMainTaxOffice() {
        return singleTdData.getString("sszgsws");
    }

    @Override
    public Long getTaxType() {
        return TaxCategoryEnum.CZTDSYS.getId();
    }

    @Override
    public Long getTaxSourceType() {
        return TaxSourceTypeEnum.TDSYXX.getId();
    }

    @Override
    public String getTaxSourceNumber() {
        return singleTdData.getString("tdbh");
    }

    @Override
    public String getTaxSourceName() {
        return singleTdData.getString("tdmc");
    }

    @Override
    public Date getTakeDate() {
        return singleTdData.getDate("tdqdsj");
    }

    @Override
    public Date getEndDate() {
        return null;
    }

    @Override
    public String getKdTaxSourceNumber() {
        return null;
    }

    /**
     * A syzt of "0" maps to "1", and any other value, null included, maps to "0".
     */
    @Override
    public String getSyzt() {
        String syzt = singleTdData.getString("syzt");
        return "0".equals(syzt) ? "1" : "0";
    }

    /**
     * Only non-empty ysmx rows are wrapped by the data parser, so the ysmx array read here is
     * present.
     */
    @Override
    public String getBwTag() {
        if (StringUtils.isNotEmpty(bwTag)) {
            return bwTag;
        }

        Map<String, Object> data = new HashMap<>(8);
        data.put("qxy_data", singleTdData);
        JSONArray ysmxList = singleTdData.getJSONArray("ysmx");
        // Sorts ysmx in place by the yxqq string, entries without one first, which also reorders
        // the list inside singleTdData and therefore what getOriginBwTag returns afterwards.
        ysmxList.sort(Comparator.comparing(item -> (((JSONObject) item).getString("yxqq")), Comparator.nullsFirst(Comparator.naturalOrder())));
        for (int i = 0; i < ysmxList.size(); i++) {
            JSONObject ysmxJson = ysmxList.getJSONObject(i);
            // Entries without yxqq get no kd_bgdate.
            Date qq = ysmxJson.getDate("yxqq");
            if (qq != null) {
                // 结束时间= 本条开始时间-1天
                Date bgdate = DateUtils.addDay(qq, -1);
                ysmxJson.put("kd_bgdate", DateUtils.format(bgdate));
            }
        }
        // dealJmtz adds the deduction keys to the same data map before kd_common is added and the
        // template is rendered.
        dealJmtz(data);
        Map<String, Object> kd_common = new HashMap<>(8);
        kd_common.put("orgid", this.orgId);
        data.put("kd_common", kd_common);
        bwTag = getBw(data);
        return bwTag;
    }

    /**
     * Loads the land-use-tax deduction natures valid today under the same date and status rules as
     * the data parser, and keeps the first one when a number repeats. It then gathers the jmxx
     * entries of every detail line into one array and annotates each entry.
     */
    private void dealJmtz(Map<String, Object> data) {
        //减免性质
        QFilter q = new QFilter("taxcategory", "=", TaxCategoryEnum.CZTDSYS.getId());
        q.and("enable", "=", "1");
        q.and("status", "=", "C");
        q.and("startdate", "<=", new Date());
        QFilter enddataQ = new QFilter("enddate", "is null", null);
        enddataQ.or("enddate", ">=", new Date());

        DynamicObjectCollection jmxzDyns = QueryServiceHelper.query("tpo_taxdeduction", "id,number,name,secondcode", new QFilter[]{q, enddataQ});
        Map<String, Map<String, Object>> jmxzMap = jmxzDyns.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> {
            Map<String, Object> jmxzItem = new HashMap<>(8);
            jmxzItem.put("id", obj.getLong("id"));
            jmxzItem.put("number", obj.getString("number"));
            jmxzItem.put("name", obj.getString("name"));
            jmxzItem.put("secondcode", obj.getString("secondcode"));
            return jmxzItem;
        }, (v1, v2) -> v1));
        data.put("kd_jmxzinfo", jmxzMap);
        JSONArray jmtzArray = new JSONArray();
        JSONArray ysmxList = singleTdData.getJSONArray("ysmx");
        for (int i = 0; i < ysmxList.size(); i++) {
            JSONObject ysmx = ysmxList.getJSONObject(i);
            JSONArray jmxx = ysmx.getJSONArray("jmxx");
            if (jmxx != null) {
                // addAll copies the entry references, so keys put on jm below also land inside
                // singleTdData.
                jmtzArray.addAll(jmxx);
            }
        }
        for (int i = 0; i < jmtzArray.size(); i++) {
            JSONObject jm = jmtzArray.getJSONObject(i);
            String qxyJmxzDm = jm.getString("jmxzDm");
            if (StringUtils.isNotEmpty(qxyJmxzDm)) {
                Map<String, Object> jmxzItem = jmxzMap.get(qxyJmxzDm);
                // An unmatched code that starts with two zeros is retried without them, so a code
                // written as 0012345 can still match a stored 12345.
                if (jmxzItem == null && qxyJmxzDm.startsWith("00")) {
                    jmxzItem = jmxzMap.get(qxyJmxzDm.substring(2));
                }
                // Entries with no valid match get no kd_jmxzid.
                if (jmxzItem != null) {
                    jm.put("kd_jmxzid", jmxzItem.get("id"));
                }
            }
            String jmzzyf = jm.getString("jmzzyf");//减免终止月份
            // When no date pattern is found for jmzzyf, or it fails to parse, kd_jmzzyf is not
            // set.
            String format = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDatePattern(jmzzyf);
            if (format != null) {
                Date qz = DateUtils.stringToDate(jmzzyf, format);
                if (qz != null) {
                    Date monthLast = DateUtils.getLastDateOfMonth(qz);// 取该月的最后一天
                    jm.put("kd_jmzzyf", DateUtils.format(monthLast));
                }
            }
        }
        data.put("kd_jmtz", jmtzArray);
    }

    @Override
    public String getOriginBwTag() {
        return singleTdData.toJSONString();
    }

    /**
     * Renders the fixed land-use template with the keys qxy_data, kd_jmxzinfo, kd_jmtz and
     * kd_common.
     */
    private String getBw(Map<String, Object> data) {
        String templatePath = "message/qxy/sygl/tdsyxx.vm";
        return VmTemplateUtils.generateFromTemplate(templatePath, data);
    }

}
