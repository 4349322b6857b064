/*
 * Splits a tax-source response into one parser per result_cls_list entry and one per
 * result_cbs_list entry. Before those parsers are built, parse enriches the entries in place. It
 * resolves each office name to a tax office id with one batched query, attaches deduction records
 * looked up by code, and adds a shared common block plus a month number taken from the sbqx text.
 * Entries go to the parsers as they are, so the added kd_ keys travel with them. orgId,
 * batchNumber and qxyRepData must be set before parse is called.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.tsate.business.taxsource.ITaxsourceParser;
import kd.taxc.tsate.common.util.JsonUtil;

public class QxyCcsTaxsourceDataParser extends AbstractQxyTaxsourceDataParser {

    private static Log logger = LogFactory.getLog(QxyCcsTaxsourceDataParser.class);
    @Override
    public List<ITaxsourceParser> parse() {
        logger.info("税种类型"+this.taxTypeId);

        List<ITaxsourceParser> list = new ArrayList<>(10);
        //获取列表
        JSONObject ccData = JsonUtil.getJsonData(this.qxyRepData, "data.detail[0].dataList", JSONObject.class);
        //数据预处理
        beforParser(ccData);
        // Entries from result_cls_list come first in the returned list, followed by those from
        // result_cbs_list. A missing or empty array adds nothing.
        JSONArray clArray =  JsonUtil.getJsonData(ccData, "result_cls_list", JSONArray.class);
        if(clArray != null && clArray.size()>0){
            for(int i=0;i<clArray.size();i++){
                JSONObject clData = clArray.getJSONObject(i);
                QxyClsyxxParser clsyxx = new QxyClsyxxParser(orgId, batchNumber, clData);
                list.add(clsyxx);
            }
        }

        JSONArray cbArray =  JsonUtil.getJsonData(ccData, "result_cbs_list", JSONArray.class);
        if(cbArray != null && cbArray.size()>0){
            for(int i=0;i<cbArray.size();i++){
                JSONObject cbData = cbArray.getJSONObject(i);
                QxyCbsyxxParser tdsyxx = new QxyCbsyxxParser(orgId, batchNumber, cbData);
                list.add(tdsyxx);
            }
        }
        return list;
    }

    private void beforParser(JSONObject ccData){
        //数据预处理：税务机关、减免性质代码、公共信息

        dealSdTaxoffice(ccData);

        dealJmxzdm(ccData);

        dealCommonInfo(ccData);
    }

    private void dealCommonInfo(JSONObject ccData) {
        //根据当前组织获取对应的核算组织
        Long defaultAccountOrgId = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(this.orgId);
        Map<String,Object> kd_common = new HashMap<>(8);
        if(defaultAccountOrgId != null){//核算组织信息
            kd_common.put("accountorgid", defaultAccountOrgId);
        }
        kd_common.put("orgid", this.orgId);//当前组织信息
        JSONArray clArray =  ccData.getJSONArray("result_cls_list");
        JSONArray cbArray =  ccData.getJSONArray("result_cbs_list");
        // find takes the first one or two digits standing right before 月, so "12月31日" gives "12"
        // and "3月" gives "3". Text with no such match leaves kd_sbqx unset, and a missing sbqx
        // skips it too.
        Pattern pattern = Pattern.compile("(\\d{1,2})月");
        if(clArray != null){
            for(int i=0;i<clArray.size();i++){
                JSONObject item = clArray.getJSONObject(i);
                item.put("kd_common", kd_common);
                String sbqx = item.getString("sbqx");
                if(sbqx == null){
                    continue;
                }
                Matcher matcher = pattern.matcher(sbqx);
                if(matcher.find()){
                    String monthStr =  matcher.group(1);
                    item.put("kd_sbqx", monthStr);
                }
            }
        }
        if(cbArray != null){
            for(int i=0;i<cbArray.size();i++){
                JSONObject item = cbArray.getJSONObject(i);
                item.put("kd_common", kd_common);
                String sbqx = item.getString("sbqx");
                if(sbqx == null){
                    continue;
                }
                Matcher matcher = pattern.matcher(sbqx);
                if(matcher.find()){
                    String monthStr =  matcher.group(1);
                    item.put("kd_sbqx", monthStr);
                }
            }
        }

    }

    //处理减免性质代码
    private void dealJmxzdm(JSONObject ccData) {
        // Uses the same active-record filter as the ship parser's deduction lookup, but with
        // category id 11. There is no merge function, so two rows sharing a number make toMap
        // throw IllegalStateException.
        QFilter q = new QFilter("taxcategory", "=", 11L);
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
        }));

        JSONArray clArray =  ccData.getJSONArray("result_cls_list");
        JSONArray cbArray =  ccData.getJSONArray("result_cbs_list");

        if(clArray != null){
            for(int i=0;i<clArray.size();i++){
                JSONObject item = clArray.getJSONObject(i);
                // Each code keeps only the part before the first |, so "0012|abc" looks up "0012".
                // A missing code or an unknown number stores null under the kd_ key.
                String jmxzdm1 = item.getString("jmxzdm1");
                String jmxzdm2 = item.getString("jmxzdm2");
                if(StringUtils.isNotEmpty(jmxzdm1)){
                    jmxzdm1 = jmxzdm1.split("\\|")[0];
                }
                if(StringUtils.isNotEmpty(jmxzdm2)){
                    jmxzdm2 = jmxzdm2.split("\\|")[0];
                }
                item.put("kd_jmxzdm1", jmxzMap.get(jmxzdm1));
                item.put("kd_jmxzdm2", jmxzMap.get(jmxzdm2));
            }
        }
        if(cbArray != null){
            for(int i=0;i<cbArray.size();i++){
                JSONObject item = cbArray.getJSONObject(i);
                String jmxzdm = item.getString("jmxzdm");
                if(StringUtils.isNotEmpty(jmxzdm)){
                    jmxzdm = jmxzdm.split("\\|")[0];
                }
                item.put("kd_jmxzdm",jmxzMap.get(jmxzdm));
            }
        }

    }

    //处理税务机关
    private void dealSdTaxoffice(JSONObject ccData) {
        JSONArray clArray =  ccData.getJSONArray("result_cls_list");
        JSONArray cbArray =  ccData.getJSONArray("result_cbs_list");

        // The first pass gathers the candidate names of every entry so that a single query
        // resolves them all. The list may contain repeats.
        List<String> officeNameList = new ArrayList<>(10);
        if(clArray != null){
            for(int i=0;i<clArray.size();i++){
                JSONObject item = clArray.getJSONObject(i);
                String officeName = item.getString("zgsws");
                List<String> allMatchName = this.getTaxofficeMatchNames(officeName);
                officeNameList.addAll(allMatchName);
            }
        }
        if(cbArray != null){
            for(int i=0;i<cbArray.size();i++){
                JSONObject item = cbArray.getJSONObject(i);
                String officeName = item.getString("zgsws");
                List<String> allMatchName = this.getTaxofficeMatchNames(officeName);
                officeNameList.addAll(allMatchName);
            }
        }
        // Both passes call getTaxofficeMatchNames with the same names, so the lookup keys line up
        // with the candidates checked below.
        Map<String, Long> officeNameWithId = this.getTaxofficeNameWithIdByName(officeNameList);
        //设置实际税务机关id
        if(clArray != null){
            // The second pass takes the first candidate that matched, so the full office name wins
            // over the prefix-stripped one. An entry with no match gets no kd_realtaxofficeid.
            for(int i=0;i<clArray.size();i++){
                JSONObject item = clArray.getJSONObject(i);
                String officeName = item.getString("zgsws");
                List<String> allMatchName = this.getTaxofficeMatchNames(officeName);
                for(String matchName: allMatchName){
                    if(officeNameWithId.containsKey(matchName)) {
                        item.put("kd_realtaxofficeid", officeNameWithId.get(matchName));
                        break;
                    }
                }
            }
        }
        if(cbArray != null){
            // Ship entries follow the same first-match rule.
            for(int i=0;i<cbArray.size();i++){
                JSONObject item = cbArray.getJSONObject(i);
                String officeName = item.getString("zgsws");
                List<String> allMatchName = this.getTaxofficeMatchNames(officeName);
                for(String matchName: allMatchName){
                    if(officeNameWithId.containsKey(matchName)){
                        item.put("kd_realtaxofficeid",officeNameWithId.get(matchName));
                        break;
                    }
                }
            }
        }
    }

}
