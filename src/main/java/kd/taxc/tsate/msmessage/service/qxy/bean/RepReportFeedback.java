/*
 * Parses a progress-query response into a success flag, a task status and a declaration status.
 * Code "4001" with success false is treated as a task still running and reported as a success.
 * Code "2000" with success true reads data.taskStatus: a failed task takes data.message, and any
 * other task reads result.sbztbj as the declaration status. Any other code and success pair is a
 * failure that carries the top-level message.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareStatusEnum;

public class RepReportFeedback extends RepData{
	
	private QxyBusinessStatusEnum  taskStatus;
	
	private QxyDeclareStatusEnum  qxyDeclareStatus;  
	
	public QxyBusinessStatusEnum getTaskStatus() {
		
		return taskStatus;
	}
	
	public QxyDeclareStatusEnum getQxyDeclareStatus() {
		
		return qxyDeclareStatus;
	}
	
	@Override
	public void parse(JSONObject repJson) {
		super.parse(repJson);

		String code = repJson.getString("code");
		Boolean success = repJson.getBoolean("success"); 
        // "4001" returns straight away, so qxyDeclareStatus stays unset.
        if("4001".equals(code) &&!success) {
            setSuccess(true);
            taskStatus = QxyBusinessStatusEnum.RUNNING;
            return ;
        }
        
        if("2000".equals(code) && success ) {  //响应接口成功
        	JSONObject dataJSON = repJson.getJSONObject("data"); //获取taskStatus和result
        	if(dataJSON == null) {  //进度查询接口异常
        		// With no data object the success flag is left as the inherited parse set it.
        		return;
        	}
        	setSuccess(true);
        	String taskStatus = dataJSON.getString("taskStatus"); //获取任务状态判断是否查询成功
        	this.taskStatus = QxyBusinessStatusEnum.valueOfCode(taskStatus);
        	// A FAILD task clears the success set just above, so the declaration status is never
        	// read.
        	if(QxyBusinessStatusEnum.FAILD == this.taskStatus ) {
        		setSuccess(false);
        		setMessage(dataJSON.getString("message"));
        		return;
        	}
        	JSONObject resultJson = dataJSON.getJSONObject("result"); //获取result
        	if(resultJson == null ) {  //result是空的也返回
        		return;
        	}
        	String sbzt =  resultJson.getString("sbztbj");  //获取申报状态标记
        	this.qxyDeclareStatus = QxyDeclareStatusEnum.valueOfCode(sbzt);   //设置申报状态标记枚举类型

        }else {
			setSuccess(false);
			setMessage(repJson.getString("message"));
        }
	}
}
