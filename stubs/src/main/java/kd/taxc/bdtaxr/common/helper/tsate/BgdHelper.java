// Stand-in for the sibling tax module's customs-declaration store kd.taxc.bdtaxr.common.helper.tsate.BgdHelper.
// Saves each downloaded declaration into entity "bdtaxr_bgd" (org, mode, cusciqno, bgddata = JSON text of the
// declaration, modifytime), replacing the earlier copy of the same org and cusciqno.
package kd.taxc.bdtaxr.common.helper.tsate;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.StoreRows;

public class BgdHelper {

    public static final String ENTITY = "bdtaxr_bgd";

    /** Mode of declarations downloaded from the customs provider. */
    public static final String MODE_DOWNLOAD = "1";

    public static String getBgdMode() {
        return MODE_DOWNLOAD;
    }

    public static void saveBgd(Long orgId, String mode, String jsonArrayText) {
        JSONArray array = JSON.parseArray(jsonArrayText);
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            String cusCiqNo = null;
            if (item instanceof JSONObject) {
                JSONObject json = (JSONObject) item;
                cusCiqNo = json.getString("cusCiqNo") != null ? json.getString("cusCiqNo") : json.getString("cusciqno");
            }
            DynamicObject obj = null;
            if (cusCiqNo != null) {
                QFilter filter = new QFilter("org", "=", orgId);
                filter.and("cusciqno", "=", cusCiqNo);
                List<DynamicObject> old = StoreRows.loadAll(ENTITY, filter);
                obj = old.isEmpty() ? null : old.get(0);
            }
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            }
            obj.set("org", orgId);
            obj.set("mode", mode);
            obj.set("cusciqno", cusCiqNo);
            obj.set("bgddata", JSON.toJSONString(item));
            obj.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }
}
