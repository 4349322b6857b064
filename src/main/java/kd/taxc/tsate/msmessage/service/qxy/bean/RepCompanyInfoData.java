/*
 * Reads the remote company id from the reply to a company create or update request.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 企业新建/修改响应：data 中含企享云企业id（aggOrgId）与任务id
 */
public class RepCompanyInfoData extends RepTaskData {

    /**
     * data 不是对象时返回 null
     */
    public String getQyxOrgId() {
        // Reads the data node that RepData.parse stored, so this returns null until parse has run.
        Object data = this.getOriginData();
        if (data instanceof JSONObject) {
            return ((JSONObject) data).getString("aggOrgId");
        }
        return null;
    }
}
