/*
 * Reads a product purchase reply into a map from productCode to its success flag, which
 * getPurchaseStatus then looks up.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ProductPurchaseRep extends RepData {

    Map<String, Boolean> purchaseStatus = new HashMap<>(8);

    /**
     * 获取产品是否购买
     */
    public Boolean getPurchaseStatus(String productCode) {
        // Returns null for a product code absent from the reply, which callers must tell apart
        // from false.
        return this.purchaseStatus.get(productCode);
    }


    @Override
    public void parse(JSONObject repJson) {
        super.parse(repJson);
        super.parse(repJson);
        // Unlike the sibling beans, this reply signals success with the code "SUCCESS" rather than
        // "2000".
        if ("SUCCESS".equals(this.erroCode) && repJson.getBoolean("success")) {
            setSuccess(true);

            JSONObject dataJson = repJson.getJSONObject("data");

            // A successful reply without a data object leaves the map empty.
            if (dataJson == null) {
                return;
            }

            JSONArray array = dataJson.getJSONArray("purchaseDetailList");

            for (int i = 0; i < array.size(); i++) {

                JSONObject item = array.getJSONObject(i);
                // If a product code repeats, the later entry overwrites the earlier one.
                purchaseStatus.put(item.getString("productCode"), item.getBoolean("success"));
            }


        } else {
            setSuccess(false);
        }
    }
}
