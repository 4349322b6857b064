/*
 * Interprets a task query response as a business status and, for a completed task, the detail
 * array. The code must be the text "SUCCESS" and the success flag true; otherwise the result fails
 * with the top-level message. The business status is mapped through
 * QxyBusinessStatusEnum.valueOfCode, and only SUCCESS stores the detail array, so getDetailDatas
 * returns null for running or failed tasks.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

public class RepQueryTaxFundGainInfoData extends  RepTaskData{
     
       private QxyBusinessStatusEnum businessStatusEnum;

       private JSONArray detailDatas;


       
		public QxyBusinessStatusEnum getBusinessStatusEnum() {
			return businessStatusEnum;
		}



		@Override
		public void parse(JSONObject repJson) {
			// 基础字段的填充
			super.parse(repJson);
			String code = repJson.getString("code");
			boolean success =repJson.getBoolean("success");
			if(!"SUCCESS".equals(code)  ||  !success) {
				this.setSuccess(false);
				this.setMessage(repJson.getString("message"));
				return;
			}
			JSONObject dataJ = repJson.getJSONObject("data");
			// Without a data object, the result keeps the success set by the base parse and
			// businessStatusEnum stays null.
			if(dataJ != null) {
				String businessStatusCode = dataJ.getString("businessStatus");
				// An empty or missing businessStatus fails with the top-level message instead of
				// being mapped.
				if(StringUtils.isEmpty(businessStatusCode)) {
					this.setSuccess(false);
					this.setMessage(repJson.getString("message"));
					return;
				}
				this.businessStatusEnum = QxyBusinessStatusEnum.valueOfCode(businessStatusCode);
				if(this.businessStatusEnum == QxyBusinessStatusEnum.FAILD) {//请求错误或任务执行错误
					this.setSuccess(false);
					String serviceName = dataJ.getString("serviceName");
					String businessStatusName = dataJ.getString("businessStatusName");
					String msg = repJson.getString("message");
					// The message joins service name, status name and top-level message with
					// commas; a missing part appears as the text "null".
					this.setMessage(serviceName + "," + businessStatusName + "," + msg);
					return;
				}
				if(this.businessStatusEnum == QxyBusinessStatusEnum.SUCCESS) {
					this.setDetailDatas(dataJ.getJSONArray("detail"));
				}
			}
			
		}



		public JSONArray getDetailDatas() {
			return detailDatas;
		}



		public void setDetailDatas(JSONArray detailDatas) {
			this.detailDatas = detailDatas;
		}
		
}
