/*
 * Holds one parsed API response. parse stores the raw text and lifts the top-level cause, message,
 * code and result fields, and each subclass calls it first before reading result further.
 */
package kd.taxc.tsate.msmessage.service.yzf.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

public class RepData {
    protected String originRepData;
    protected String cause;
    protected String code;
    protected String message;
    protected Object result;

    public Object getResult() {
        return result;
    }

    public String getOriginRepData() {
        return originRepData;
    }

    public String getCause() {
        return cause;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void parse(String originRepData) {
    	
    	// A null response becomes code "999" with a localized message and leaves originRepData and
    	// result unchanged, so when RepHelper re-parses such an object it also yields "999".
    	if(originRepData == null) {
    		code = "999";
    		message = ResManager.loadKDString("接口未返回数据，请检查接口设置和服务器连接情况。",  "RepData_0",  "taxc-tsate-mservice",  new Object[0]);
    		return;
    	}
    	
        this.originRepData = originRepData;
        JSONObject json = JSON.parseObject(this.originRepData);
        String cause = json.getString("cause");
        String message = json.getString("message");
        String code = json.getString("code");
        Object result = json.get("result");

        this.cause = cause;
        this.message = message;
        this.code = code;
        this.result = result;
    }

}
