/*
 * Reads an employee feedback response into a task status and, once the task has finished, a list
 * of feedback entries. After the base parse, the outer code decides the path: "4001" means still
 * running, anything but "2000" means failed with the response message, and "2000" defers to
 * data.taskStatus. Only a successful task reaches the result array, which is bound to
 * EmployeeFeedbackInfo and appended to feedbackList.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

public class RepEmployeeFeedback extends RepData {
	/**
	 * 雇员反馈（其他综合所得税）
	 */
	
	private List<EmployeeFeedbackInfo> feedbackList = new ArrayList<>(10);
	
	/**
	 * 任务执行状态
	 */
	private QxyBusinessStatusEnum taskStauts;

	public List<EmployeeFeedbackInfo> getFeedbackList() {
		return feedbackList;
	}

	public QxyBusinessStatusEnum getTaskStauts() {
		return taskStauts;
	}

	public void setFeedbackList(List<EmployeeFeedbackInfo> feedbackList) {
		if (feedbackList != null) {
			this.feedbackList.addAll(feedbackList);
		}
	}


	@Override
	public void parse(JSONObject repJson) {
		// 基础字段的填充
		super.parse(repJson);
		// 数据的复杂转换，根据不同业务场景自己实现
		// 解析报文
		String repCode = repJson.getString("code");
		String repMsg = repJson.getString("message");
		// A running task counts as a successful call so callers can poll again; no data is read.
		if ("4001".equals(repCode)) {// 请求成功，任务执行中
			taskStauts = QxyBusinessStatusEnum.RUNNING;
			setSuccess(true);
			return;
		} 
		if(!"2000".equals(repCode)) {
			// 任务执行失败
			taskStauts = QxyBusinessStatusEnum.FAILD;
			setSuccess(false);
			setMessage(repMsg);
			return;
		}
		// 执行成功，且 任务执行成功
		JSONObject dataJ = repJson.getJSONObject("data");
		// With code "2000" but no data object, taskStauts stays null and success keeps the value
		// from the base parse.
		if (dataJ != null) {
			String taskStatus = dataJ.getString("taskStatus");// 3:任务执行成功；1：处理中；2：执行失败
			String taskmsg = dataJ.getString("message");
			// Inner codes map as "3" success and "1" running; any other value, including a missing
			// one, is a failure carrying data.message rather than the outer message.
			if ("3".equals(taskStatus)) {
				setSuccess(true);
				taskStauts = QxyBusinessStatusEnum.SUCCESS;
			} else if ("1".equals(taskStatus)) {
				setSuccess(true);
				taskStauts = QxyBusinessStatusEnum.RUNNING;
			} else {
				setSuccess(false);
				setMessage(taskmsg);
				taskStauts = QxyBusinessStatusEnum.FAILD;
			}
			// Running and failed tasks stop here, so feedbackList stays empty unless the task
			// completed.
			if(QxyBusinessStatusEnum.SUCCESS != taskStauts) {
				return;
			}
			
			JSONArray resultJ = dataJ.getJSONArray("result");
			if (resultJ != null) {
				List<EmployeeFeedbackInfo> list = resultJ.toJavaList(EmployeeFeedbackInfo.class);
				setFeedbackList(list);
			}
		}
	}

}
