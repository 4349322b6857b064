/*
 * Adds product names to three detail lists of the zzsybnsr form. post gathers the ids in the cpmc
 * and hyncpmc columns of every row and reads the matching names from tcvat_ncp_declare_name in one
 * query. It then writes those names back to each row as cpmc_value and hyncpmc_value.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 增值税 - 增值税一般纳税人
 */
public class FilterZZSYBNSR implements ISbbCollectionFilter {


    /**
     * Keys in returnMap of the detail lists that carry product ids.
     */
    private static final String TEMPLATE_IDS = "tcvat_ybnsr_gjncpzjxshd,tcvat_ybnsr_trccfhdncp,tcvat_ybnsr_gjncpyyscjy";
    private static final String METADATA_KEY = "tcvat_ncp_declare_name";
    private static final String FILES_KEY = "id,name";


    @Override
    public String name() {
        return "zzsybnsr";
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // Returns true for all inputs; the per-entity post below does nothing, and all the work
        // happens in the whole-form post.
        return true;
    }

    @Override
    public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {

    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // Lists missing from returnMap are skipped in both passes.
        String [] templateIds = TEMPLATE_IDS.split(",");
        // 所有明细模型中的农产品名称id
        Set<Long> entryIds = new HashSet<>(16);
        for (String id:templateIds){
            // 生成 明细模型中的 所有农产品id
            genMetaDataIds(entryIds, (List<Map<String, String>>)returnMap.get(id));
        }
        // 没有数据 直接返回
        if (CollectionUtils.isEmpty(entryIds)){
            return;
        }
        // 查出所有的农产品名称
        DynamicObjectCollection metaDatas = QueryServiceHelper.query(METADATA_KEY, FILES_KEY, new QFilter("id", "in", entryIds).toArray());
        // 农产品 id 与 名称的map
        Map<String, String> metaMap = metaDatas.stream().collect(Collectors.toMap(each -> each.getString("id"), each-> each.getString("name")));
        // 添加名称到 明细模型
        for (String id:templateIds){
            List<Map<String, String>> datas = (List<Map<String, String>>)returnMap.get(id);
            if (CollectionUtils.isEmpty(datas)){
                continue;
            }
            for (Map<String, String> data:datas){
                // cpmc  hyncpmc
                data.put("cpmc_value", metaMap.get(data.get("cpmc")));
                data.put("hyncpmc_value", metaMap.get(data.get("hyncpmc")));
            }
            // 赋值更新数据
            returnMap.put(id, datas);
        }
    }

    /**
     * 生成 明细模型中的 所有农产品id
     * @param entryIds 返回
     * @param gjncpzjxshd 明细模型数据
     */
    private void genMetaDataIds(Set<Long> entryIds, List<Map<String, String>> gjncpzjxshd) {
        if (CollectionUtils.isEmpty(gjncpzjxshd)){
            return;
        }
        for (Map<String, String> gjn:gjncpzjxshd){
            String cpmc = gjn.get("cpmc");
            String fhyncpmc = gjn.get("hyncpmc");
            if (!StringUtils.isEmpty(cpmc)){
                // Each non-empty value must be a decimal number, or Long.valueOf throws; the Set
                // drops repeated ids.
                entryIds.add(Long.valueOf(cpmc));
            }
            if (!StringUtils.isEmpty(fhyncpmc)){
                entryIds.add(Long.valueOf(fhyncpmc));
            }
        }
    }
}
