/*
 * Serves as the base for qxy tax-source parsers: callers fill the response JSON, organisation,
 * batch, source type ids and tax type through the setters, and the subclass's parse then reads
 * those fields. It also gives subclasses two helpers: one resolves tax office names to
 * bastax_taxorgan ids, the other picks the closest pair of region records by their dotted
 * longnumber paths. extParse defaults to an empty list.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public abstract class AbstractQxyTaxsourceDataParser implements IQxyTaxsourceDataParser,IQxyExtDataParser  {

    //税源数据json
    protected JSONObject qxyRepData;

    //税源所属组织
    protected Long orgId;

    //税源所属批次
    protected String batchNumber;

    //税源解析类型集合
    protected List<Long> taxSourceTypeIds;

    //税种
    protected Long taxTypeId;

    public JSONObject getQxyRepData() {
        return qxyRepData;
    }

    public void setQxyRepData(JSONObject qxyRepData) {
        this.qxyRepData = qxyRepData;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public List<Long> getTaxSourceTypeIds() {
        return taxSourceTypeIds;
    }

    public void setTaxSourceTypeIds(List<Long> taxSourceTypeIds) {
        this.taxSourceTypeIds = taxSourceTypeIds;
    }

    public Long getTaxTypeId() {
        return taxTypeId;
    }

    public void setTaxTypeId(Long taxTypeId) {
        this.taxTypeId = taxTypeId;
    }

    /**
     * This is the default for subclasses that produce no extra records, and the returned list
     * cannot be modified.
     */
    @Override
    public List<DynamicObject> extParse() {
        return Collections.emptyList();
    }

    /**
     * Builds the candidate names for one office. A null or empty name gives an empty list, and a
     * name of six or fewer characters gives just itself. A longer name gives itself plus a second
     * entry: the name with a fixed five- or six-character prefix removed, or the name again when
     * neither prefix matches.
     */
    public List<String> getTaxofficeMatchNames(String officeName){
        if(StringUtils.isEmpty(officeName)){
            return new ArrayList<>(0);
        }
        List<String> names = new ArrayList<>(4);
        names.add(officeName);
        if(StringUtils.isEmpty(officeName) || officeName.length()<=6){
            return names;
        }
        //名称以固定前缀开头时，额外加入去掉前缀后的名称
        String base64Str1 = "5Zu95a6256iO5Yqh5bGA";
        String base64Str2 = "5Zu95a6256iO5Yqh5oC75bGA";
        String realName = officeName;
        // The prefix test compares the Base64 of the UTF-8 bytes of the first five characters,
        // then the first six, against fixed strings. The length check above keeps both substring
        // calls in range.
        if(base64Str1.equals(Base64.getEncoder().encodeToString(officeName.substring(0,5).getBytes(StandardCharsets.UTF_8)))){
            realName = officeName.substring(5);
        }else if(base64Str2.equals(Base64.getEncoder().encodeToString(officeName.substring(0,6).getBytes(StandardCharsets.UTF_8)))){
            realName = officeName.substring(6);
        }
        names.add(realName);
        return names;
    }

    public Map<String, Long> getTaxofficeNameWithIdByName(List<String> taxOfficeNames){
        QFilter q = new QFilter("name", "in", taxOfficeNames);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bastax_taxorgan", "id,name", new QFilter[]{q});
        // If two returned rows share a name, Collectors.toMap throws IllegalStateException.
        Map<String, Long> officeNameWitId = dyns.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
        return officeNameWitId;
    }
    /**
     * Returns one record named locationName1 and one named locationName2 whose dotted longnumber
     * paths share their first segment, chosen by a difference score. If either name is empty the
     * result is {null, null}. If no pair shares a root, both entries stay null.
     */
    DynamicObject[] getMatchlocation(DynamicObject[] xzqfDyns, String locationName1, String locationName2, Boolean priority){
        if(StringUtils.isEmpty(locationName1) || StringUtils.isEmpty(locationName2)){
            return new DynamicObject[]{null, null};
        }
        List<DynamicObject> list1 = new ArrayList<>(10);
        List<DynamicObject> list2 = new ArrayList<>(10);

        // A null name is replaced with "none" so that equals cannot throw. When the two names are
        // equal, a record lands in both lists.
        for(DynamicObject xzqh : xzqfDyns){
            String xzqhName = xzqh.getString("name");
            if(xzqhName == null){
                xzqhName = "none";
            }
            if(xzqhName.equals(locationName1)){
                list1.add(xzqh);
            }
            if(xzqhName.equals(locationName2)){
                list2.add(xzqh);
            }
        }

        DynamicObject target1 = null;
        DynamicObject target2 = null;
        int diffScore = 99;
        for(DynamicObject dyn1:list1){
            String path1 = dyn1.getString("longnumber");
            if(StringUtils.isEmpty(path1)){
                continue;
            }
            for(DynamicObject dyn2: list2 ){
                String path2 = dyn2.getString("longnumber");
                if(StringUtils.isEmpty(path2)){
                    continue;
                }
                String[] p1 = path1.split("\\.");
                String[] p2 = path2.split("\\.");
                if(!p1[0].equals(p2[0])){
                    continue;
                }
                int maxDeep = Math.max(p1.length, p2.length);
                //先计算最大范围内的差异节点个数
                int diffSize =0;
                for(int i=0;i<maxDeep;i++){
                    String node1="none1";
                    if(i<p1.length){
                        node1=p1[i];
                    }
                    String node2="none2";
                    if(i<p2.length){
                        node2=p2[i];
                    }
                    if(!node1.equals(node2)){
                        diffSize++;
                    }
                }
                //计算得分
                int temDiffScore = diffSize;
                // The sign shows which path is deeper. In the example above, true gives +2 because
                // the second path is deeper, false gives -2, and null keeps 2.
                if(priority!= null && priority){//优先匹配2 正分
                    temDiffScore = p1.length>p2.length?-diffSize:diffSize;
                }else if(priority!= null && !priority){//优先匹配1 负分，负分越小越好
                    temDiffScore = p1.length>p2.length?diffSize:-diffSize;
                }

                //组装结果
                if(priority == null){//不优先，找最小的差异量
                    // Because the test uses <=, a later pair with an equal score replaces the
                    // earlier one.
                    if(temDiffScore <= diffScore){
                        target1 = dyn1;
                        target2 = dyn2;
                        diffScore = temDiffScore;
                    }
                }else if(priority){//优先匹配2 正分
                    //已有分数大于0且当前分数不大于它，或已有分数小于0且当前分数不大于0且绝对值更小
                    if(( diffScore > 0 && temDiffScore <= diffScore )
                            ||(diffScore < 0 && temDiffScore<=0 &&Math.abs(temDiffScore) < Math.abs(diffScore))){
                        // In the true branch the best starts at 99, so the first pair is taken,
                        // and any lower score replaces a positive best. Once the best is negative,
                        // only a non-positive score of smaller magnitude replaces it. A positive
                        // score then never displaces a negative one, and a best of 0 is kept.
                        target1 = dyn1;
                        target2 = dyn2;
                        diffScore = temDiffScore;
                    }
                }else if(!priority){//优先匹配1 负分，负分越小越好
                    // The first qualifying pair is always taken, so a negative score can become
                    // the best even though the best starts at 99.
                    if(target1 == null || ( diffScore < 0 && temDiffScore >= diffScore )
                            ||(diffScore > 0 && temDiffScore>=0 &&Math.abs(temDiffScore) < Math.abs(diffScore))){
                        // Once the best is negative, any score at least as high replaces it,
                        // positive ones included. Once it is positive, only a non-negative score
                        // of smaller magnitude does, so the result can depend on the order of the
                        // rows.
                        target1 = dyn1;
                        target2 = dyn2;
                        diffScore = temDiffScore;
                    }
                }
            }
        }
        // Either slot is null only when no qualifying pair was found.
        return new DynamicObject[]{target1, target2};
    }
}
