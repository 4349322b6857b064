/*
 * Extends RepData for a task query response, turning the result's status object into a
 * TaskStatusEnum plus the message stored under that status key.
 */
package kd.taxc.tsate.msmessage.service.yzf.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.msmessage.service.yzf.constant.TaskStatusEnum;

public class RepTaskQueryDataLbjc extends RepData {
    private TaskStatusEnum taskStatus;
    private String taskMessage;

    public String getTaskMessage() {
        return taskMessage;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    @Override
    public void parse(String originRepData) {
        super.parse(originRepData);
        // For any code other than "0", taskStatus and taskMessage stay null.
        if (!"0".equals(code)) {
            return;
        }
        if (result instanceof JSONObject) {
        	JSONObject jsonRsult = (JSONObject)result;
        	JSONObject jsonStatus = jsonRsult.getJSONObject("status");
        	List<String> allValidCodes = TaskStatusEnum.getAllValidCodes();
        	// Keeps only those valid codes that appear as keys in status, and the first one in
        	// getAllValidCodes order wins. For example, {X:"done"} with X valid gives the status
        	// for X and taskMessage "done".
        	allValidCodes.retainAll(jsonStatus.keySet());
            String statusCode =  allValidCodes.size() > 0 ? allValidCodes.get(0) : null;
            TaskStatusEnum statusEnum = TaskStatusEnum.valueOfCode(statusCode);
			// When no key matches, statusCode is null; a null enum is reported as FAIL with a
			// localized message.
			if (statusEnum == null) {
				taskStatus = TaskStatusEnum.FAIL;
				taskMessage = ResManager.loadKDString("有度智税接口返回不符合标准（任务状态不符合标准）。",  "RepTaskQueryDataLbjc_0",  "taxc-tsate-mservice",  new Object[0]);
                return;
            }
			taskStatus = statusEnum;
            taskMessage = (String)jsonStatus.get(statusCode);
        } else {
        	taskStatus = TaskStatusEnum.FAIL;
        	taskMessage = ResManager.loadKDString("有度智税接口返回不符合标准（未返回任务详情）。",  "RepTaskQueryDataLbjc_1",  "taxc-tsate-mservice",  new Object[0]);
        }
    }
}
