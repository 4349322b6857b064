/*
 * Interprets a withholding feedback response as a task status and, when the task has completed, a
 * payment status. Code "4001" with success false is treated as a running task. Code "2000" with
 * success true is a finished call whose data.taskStatus is mapped through
 * QxyBusinessStatusEnum.valueOfCode. Any other code and flag pair leaves both statuses null and
 * success as set by the base parse.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPayStatusEnum;

public class RepGetWithholdingFeedback extends RepData {

	/**
	 * 代扣情况反馈
	 */

	private QxyBusinessStatusEnum taskStatus;
	
	private QxyPayStatusEnum payStatus;

	public QxyBusinessStatusEnum getTaskStatus() {
		return taskStatus;
	}

	public QxyPayStatusEnum getPayStatus() {
		return payStatus;
	}
	
	@Override
	public void parse(JSONObject repJson) {
		// 基础字段的填充
		super.parse(repJson);
		// 数据的复杂转换，根据不同业务场景自己实现
		String code = repJson.getString("code");
		Boolean success = repJson.getBoolean("success");
		// Code "4001" arrives with success false, so success is forced to true to mark the call as
		// not failed while the task keeps running.
		if ("4001".equals(code) && !success) {// 任务执行中
			this.setSuccess(true);//重新赋值为true
			this.taskStatus = QxyBusinessStatusEnum.RUNNING;
			return;
		}
		if("2000".equals(code) && success) {
			this.setSuccess(true);//重新赋值为true
			JSONObject dataJSON = repJson.getJSONObject("data");
			if(dataJSON == null) {
				return;
			}
			String taskStatus = dataJSON.getString("taskStatus");//3:任务执行成功；1：处理中；2：执行失败
			this.taskStatus = QxyBusinessStatusEnum.valueOfCode(taskStatus);
			// A failed task keeps success true and only copies the top-level message; payStatus
			// stays null.
			if(QxyBusinessStatusEnum.FAILD == this.taskStatus) {//任务执行失败
				this.setMessage(repJson.getString("message"));
				return ;
			}
			JSONObject resultJson = dataJSON.getJSONObject("result");
			if(resultJson == null) {
				return;
			}
			//代扣信息
			JSONArray zhsdjkArray = resultJson.getJSONArray("zhsdjk");
			if(zhsdjkArray == null) {
				return;
			}
			// Only the first entry of zhsdjk is read for the payment status.
			JSONObject zhsdjkJson = zhsdjkArray.getJSONObject(0);
			String jkzt = zhsdjkJson.getString("jkzt");
			payStatus = QxyPayStatusEnum.valueOfCode(jkzt);
			if(QxyPayStatusEnum.FAIL == payStatus) {
				// The payment failure reason is appended after any message already present,
				// separated by a space; a null message becomes an empty prefix, so a null message
				// and reason "X" give " X".
				String originMsg = this.getMessage() == null ? "":this.getMessage();
				this.setMessage(originMsg +" " + zhsdjkJson.getString("jksbyy"));//缴款失败原因
			}
		}

		
	}

}
