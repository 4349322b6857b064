/*
 * Marks a send response successful on code "2000" with success true; otherwise the inherited parse
 * outcome stands.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class RepReportSend extends RepTaskData {

	@Override
	public void parse(JSONObject repJson) {
		super.parse(repJson);
		String code = repJson.getString("code");
		Boolean success = repJson.getBoolean("success");
		if ("2000".equals(code) && success) {  //已提交申报数据
						setSuccess(true);	
		}
	}
	
}
