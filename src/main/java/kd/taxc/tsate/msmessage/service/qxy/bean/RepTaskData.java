/*
 * Reads task records from the origin data, which is either one JSON object or an array of them,
 * keyed by taskId. A task's status comes from businessStatus. A SUCCESS status is overridden by
 * the first detail entry's code: "2000" gives SUCCESS and any other code gives FAILD. These
 * statuses are cached once, on the first getTaskStatus call. afterParse appends the first task's
 * resultMessage and its joined detail messages to any message already set.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;

public class RepTaskData  extends RepData{
	
	/**
	 * Filled only by initTaskStatusMap; once taskStatusInit is true, later origin data is not
	 * re-read.
	 */
	private  Map<String, QxyBusinessStatusEnum > taskStatusMap = new HashMap<>(8);
	private  boolean taskStatusInit = false;

	
	/**
	 * 响应结果处理
	 */
	public void initTaskStatusMap() {
		if(taskStatusInit) {
			return;
		}
		Map<String,JSONObject> allTask = this.getAllTask();
		 for(JSONObject task : allTask.values()) {
			 buildStatus(task);
		 }
		 taskStatusInit = true;
		
	}

	private void buildStatus(JSONObject task) {
		if(task != null) {
			 String taskId = task.getString("taskId");
			 QxyBusinessStatusEnum status  = parseResultStatus(task);
			 // Example: businessStatus SUCCESS with detail[0].code "5000" is stored as FAILD; with
			 // no detail or no code it stays SUCCESS.
			 if(QxyBusinessStatusEnum.SUCCESS == status ) { //如果状态是成功的，再看detail的状态是不是
				 QxyBusinessStatusEnum codeStatus = parseDetailCodeStatus(task);
				 if(codeStatus != null ) {
					 status = codeStatus;
				 }
			 }
			 taskStatusMap.put(taskId, status);
		}
	}

	/**
	 * Null array entries are skipped, and a repeated taskId keeps the later entry. Origin data
	 * that is neither an object nor an array gives an empty map.
	 */
	private Map<String,JSONObject> getAllTask() {
		Map<String,JSONObject> taskMap = new HashMap<>(8);
		 Object originData = this.getOriginData(); 
		 
		 
		 if(originData instanceof JSONArray) {
			 JSONArray tasks = (JSONArray)originData; 
			 for(int i =0 ;i< tasks.size() ; i++) {
				 JSONObject task = tasks.getJSONObject(i); 
				 if(task != null) { 
					 String taskId = task.getString("taskId");
					 taskMap.put(taskId, task);  
				 } 
			 }
		}
		 
		if(originData instanceof JSONObject) {
			 JSONObject task = (JSONObject)originData; 
			 String taskId = task.getString("taskId");
			 taskMap.put(taskId, task);  
		 }
		return taskMap;
	}
	

	/**
	 * Rebuilt from the origin data on each call with no caching, and it ignores the detail
	 * override.
	 */
	public QxyBusinessStatusEnum getResultStatus(String taskId) {
		 Map<String,JSONObject> taskMap = getAllTask();
		 JSONObject task = taskMap.get(taskId);
		return  parseResultStatus(task);
	}
	



	private QxyBusinessStatusEnum parseResultStatus(JSONObject task) {
		 String statusCode = task.getString("businessStatus");
		 return QxyBusinessStatusEnum.valueOfCode(statusCode);
	}
	

	public QxyBusinessStatusEnum  getDetailCodeStatus(String taskId) {
		QxyBusinessStatusEnum status = null;
		Map<String,JSONObject> taskMap = getAllTask();
		JSONObject task = taskMap.get(taskId);
		return parseDetailCodeStatus(task);
	}

	/**
	 * Only the first detail entry is consulted. A null result tells buildStatus to keep the
	 * businessStatus value.
	 */
	protected QxyBusinessStatusEnum parseDetailCodeStatus(JSONObject task) {
		QxyBusinessStatusEnum status =null;
		JSONArray details = task.getJSONArray("detail");
		if(details != null && details.size()> 0) {
			JSONObject detail = details.getJSONObject(0);
			if(detail != null) {
				String code = detail.getString("code");
				if(code != null ) {
					if(!"2000".equals(code)) {
						 status = QxyBusinessStatusEnum.FAILD;
					}else {
						status = QxyBusinessStatusEnum.SUCCESS;
					}
				}
			}
		}
		return status;
	}

	/**
	 * Only a single-object origin yields an id; an array or other data gives null.
	 */
	public String getTaskId() {
		String taskId = null;
		if(this.getOriginData() instanceof JSONObject) {
			JSONObject valueData =  (JSONObject) this.getOriginData();
			taskId =valueData.getString("taskId");
		}
		
		return taskId;
	}



	public QxyBusinessStatusEnum getTaskStatus(String taskId) {
		initTaskStatusMap();
		return taskStatusMap.get(taskId);
	}
	
	/**
	 * Returns the first non-null status in HashMap iteration order, so with several tasks the pick
	 * does not follow array position.
	 */
	public QxyBusinessStatusEnum getTaskStatus() {
		initTaskStatusMap();
		for(QxyBusinessStatusEnum status : taskStatusMap.values()) {
			if(status != null) {
				return status;
			}
		}
		return null;
		
	}
	

	public String getTaskResultMessage() {
		// An empty array or non-object data leaves this empty string, while a task without
		// resultMessage gives null.
		String resultMessage = "";//任务处理结果
		Object originData = this.getOriginData();
		JSONObject item =null;
		if(originData instanceof JSONArray) {
			JSONArray detail= (JSONArray)originData;
			if(detail.size()>0) {
				item  = (JSONObject)detail.get(0);
			}
		}
		if(originData instanceof JSONObject) {
			item  = (JSONObject)originData;
		}
		
		
		if(item != null) {
			resultMessage = item.getString("resultMessage");
		}
		return resultMessage;
	}
	
	/**
	 * 获取任务详细信息
	 */
	public JSONObject getDetailInfo() {
		Object originData = this.getOriginData();
		JSONObject item =null;
		JSONObject detail =null;
		// Both this and the detail read accept an array, using its first element, or a single
		// object.
		if(originData instanceof JSONArray && ((JSONArray)originData).size() > 0) {
			 item  = ((JSONArray)originData).getJSONObject(0);
		}
		if(originData instanceof JSONObject) {
			item  = (JSONObject)originData;
		}
		
		
		if(item != null) {
			Object detailData = item.get("detail");
			if(detailData instanceof JSONArray && ((JSONArray)detailData).size() > 0) {
				detail = ((JSONArray)detailData).getJSONObject(0);
			}
			if(detailData instanceof JSONObject) {
			    detail = (JSONObject)detailData;
			}
			
		}
		return detail;
	}
	
	
	/**
	 * 如果解析结果失败，被子调用在设置message后继续加附加的messsage
	 */
	@Override
	public void afterParse() {
		String msg = this.getMessage();
		if(msg == null ) {
			msg = "";
		}
		StringBuilder finalMsg = new StringBuilder(msg);
		
		String resultMsg = getTaskResultMessage();  // 返回报文的message
		String detailMsg = getTaskDetailMessage();  // 返回报文的detailmessage,多条拼接
		if(resultMsg == null) {
			resultMsg = "";
		}
		
		if(detailMsg == null) {
			detailMsg = "";
		}
		
		finalMsg.append(resultMsg);
		
		// Example: message "E", resultMessage "A", detail messages "B" and "C" give "EA :BC"; if
		// the joined details equal "A", they are not repeated.
		if(!resultMsg.equals(detailMsg) && StringUtil.isNotEmpty(detailMsg) ) {
			finalMsg.append(" :").append(detailMsg);
		}
		
		this.setMessage(finalMsg.toString());
	}

	public String getTaskDetailMessage() {
		Object originData = this.getOriginData();
		JSONObject item =null;
		if(originData instanceof JSONArray) {
			JSONArray detail= (JSONArray)originData;
			if(detail.size()>0) {
				item  = (JSONObject)detail.get(0);
			}
		}
		if(originData instanceof JSONObject) {
			item  = (JSONObject)originData;
		}
		StringBuilder detailMsg = new StringBuilder();
		if(item != null) { //任务有明细，用第一条
			JSONArray details = item.getJSONArray("detail");
			if(details == null) {
				return "";
			}
			// Every detail message is concatenated with no separator, unlike the first-entry-only
			// status check.
			for(int i= 0 ; i<details.size() ; i ++) {  //多条拼接
				detailMsg.append(details.getJSONObject(i).getString("message"));
			}
		}
		return detailMsg .toString();
	}
}
