/*
 * Wraps one ship entry of a tax-source response and serves its fields through the
 * AbstractTaxsourceParser getters, with a fixed tax category and source type. The message body is
 * rendered once from the .vm template over the raw entry, the deduction records active today and
 * the organisation id, and the result is then cached.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.taxsource.AbstractTaxsourceParser;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

/**
 * 车船税 船舶税源数据解析
 */
public class QxyCbsyxxParser extends AbstractTaxsourceParser {

    //单条船舶税源数据
    private JSONObject singleCbData;
    //税源所属组织
    private Long orgId;
    //税源所属批次
    private String batchNumber;
    /**
     * The entry object is held by reference, so keys the caller added to it before getBwTag runs
     * show up in the rendered body.
     */
    public QxyCbsyxxParser(Long orgId,String batchNumber, JSONObject singleCbData) {
        this.singleCbData = singleCbData;
        this.orgId = orgId;
        this.batchNumber = batchNumber;
    }

    @Override
    public Long getOrg() {
        return orgId;
    }

    @Override
    public String getXzpc() {
        return batchNumber;
    }

    @Override
    public String getMainTaxOffice() {
        return singleCbData.getString("zgsws");
    }

    @Override
    public Long getTaxType() {
        return TaxCategoryEnum.CCS.getId();
    }

    @Override
    public Long getTaxSourceType() {
        return TaxSourceTypeEnum.CBSYXX.getId();
    }

    @Override
    public String getTaxSourceNumber() {
        return singleCbData.getString("cbsbh");
    }

    @Override
    public String getTaxSourceName() {
        return singleCbData.getString("zwcm");
    }

    @Override
    public Date getTakeDate() {
        return singleCbData.getDate("qdsyqrq");
    }

    @Override
    public Date getEndDate() {
        return null;
    }

    @Override
    public String getKdTaxSourceNumber() {
        return null;
    }

    @Override
    public String getSyzt() {
        // Inverts the flag: "0" becomes "1", any other non-empty value becomes "0", and a missing
        // or empty value gives null.
        String syzt = singleCbData.getString("syzt");
        if(StringUtils.isEmpty(syzt)){
            return null;
        }
        return "0".equals(syzt)?"1":"0";
    }

    @Override
    public String getBwTag() {
        // bwTag is inherited and works as a cache: once it is non-empty, later calls return it
        // without querying or rendering again.
        if(StringUtils.isNotEmpty(this.bwTag)){
            return this.bwTag;
        }
        // The template sees three keys: qxy_data holds the raw entry, kd_jmxzinfo holds deductions
        // keyed by number, and the top-level kd_common holds only orgid.
        Map<String, Object> data = new HashMap<>(8);
        data.put("qxy_data", singleCbData);
        dealJmtz(data);
        Map<String, Object> kd_common = new HashMap<>(8);
        kd_common.put("orgid", orgId);
        data.put("kd_common", kd_common);
        this.bwTag = getBw(data);
        return this.bwTag;
    }

    /**
     * Loads the deduction records for this tax category that are enabled, in status C, already
     * started, and either open-ended or not yet ended as of now. When two rows share a number, the
     * first one is kept.
     */
    private void dealJmtz(Map<String, Object> data){
        QFilter q = new QFilter("taxcategory", "=", TaxCategoryEnum.CCS.getId());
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
    }


    @Override
    public String getOriginBwTag() {
        // Returns the raw entry as JSON text, including any kd_ keys added to it before this call.
        return singleCbData.toJSONString();
    }

    private String getBw(Map<String,Object> data){
        String templatePath="message/qxy/sygl/cbsyxx.vm";
        return VmTemplateUtils.generateFromTemplate(templatePath, data);
    }
}
