/*
 * Parses the reply to a query for filed declaration data whose payload is an array of tasks, of
 * which only the first is used. afterParse runs only when the result is already successful,
 * requires the original data to be a non-empty JSON array, and records businessStatus from the
 * first task. For a finished task, its first detail's analysisResult, itself JSON text, is parsed
 * to take bwData as repData and the filing date from it. A failed task and every other status only
 * set a message, and any exception turns the result into a failure.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.msmessage.util.QxyBeanDataUtil;

/*
 * 查询企享云历史申报数据
 * */
public class RepHistoryDataNew extends RepData {

	/**
	 * Only running, fail and finish have their own branch in afterParse; no-task and cancel fall
	 * to the default branch.
	 */
	public static final String STATUS_NOTASK = "0";
	public static final String STATUS_RUNNING = "1";
	public static final String STATUS_FAIL = "2";
	public static final String STATUS_FINISH = "3";
	public static final String STATUS_CANCEL = "4";

	private static final Log logger = LogFactory.getLog(RepHistoryDataNew.class);

	private String taxType; // 申报表类型
	private String skssqq; // 开始时间 yyyyMMdd
	private String skssqz; // 结束时间 yyyyMMdd
	private String sbrq; // 申报日期 yyyyMMdd
	private String status;



	public RepHistoryDataNew() {
		super();
	}

	@Override
	public void afterParse() {
		// Relies on success having been set by the base parsing; an already failed result is left
		// untouched.
		if(!success) {
			return;
		}

		try {

			Object data = getOriginData();
			if (!(data instanceof JSONArray)) {
				this.setSuccess(false);
				this.setMessage("repdata is not valid");//repdata 为空无法解析
				logger.error("企享云接口异常，返回空数据，不符合标准");
				return;
			}
			JSONArray taskArray = (JSONArray) data;

			if(taskArray == null || taskArray.size() <= 0) {
				this.setSuccess(false);
				this.setMessage("erro:rep is empty");//repdata 为空无法解析
				logger.error("企享云接口异常，返回空数据，不符合标准");
				return;
			}
				JSONObject  task = taskArray.getJSONObject(0);

			String status = task.getString("businessStatus");
			this.setStatus(status);
			// Success is reset to true for every status, including fail, so callers must read
			// status to tell a failed task from a finished one.
			this.setSuccess(true);
			switch (status) {
				case RepHistoryDataNew.STATUS_RUNNING:
					// 进行中，直接返回
					return;
				case RepHistoryDataNew.STATUS_FINISH:

					// analysisResult holds a JSON array as text; the bwData object of its first
					// element becomes repData and is passed to QxyBeanDataUtil.extractSbrq for the
					// filing date.
					JSONObject detail = task.getJSONArray("detail").getJSONObject(0);
					String bwArrayStr = detail.getString("analysisResult");
					JSONArray bwArray = (JSONArray) JSONArray.parse(bwArrayStr);
					this.setRepData(bwArray.getJSONObject(0).getJSONObject("bwData"));
					String sbrq = QxyBeanDataUtil.extractSbrq(this.getRepData());
					this.setSbrq(sbrq);
					break;

				case RepHistoryDataNew.STATUS_FAIL:
					// 请求错误
					try {
						detail = task.getJSONArray("detail").getJSONObject(0);
						String detailResult = detail.getString("result");
						String detailMessage = detail.getString("message");

						this.setMessage(StringUtil.isNotEmpty(detailResult) ? detailResult : detailMessage);
					} catch (Exception e) {
						logger.info("error msg:{}",ExceptionUtils.getExceptionStackTraceMessage(e));
						this.setMessage(task.getString("message"));
					}
					break;
				// No-task, cancel and unknown statuses keep success true and take the task
				// message.
				default:
					this.setMessage(task.getString("message"));
					break;
			}

		} catch (Exception e) {
			this.setSuccess(false);
			this.setMessage(e.getMessage());
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads taskId from the first element of the data array when the original data is a JSON
	 * object; any other shape yields an empty string.
	 */
	public String getTaskId() {
		String taskId = "";
		if (this.getOriginData() instanceof JSONObject) {
			JSONObject reqData = (JSONObject) this.getOriginData();
			JSONArray taskArray = reqData.getJSONArray("data");
			JSONObject firstTask = taskArray.getJSONObject(0);
			taskId = firstTask.getString("taskId");
		}
		return taskId;
	}

	public String getTaxType() {
		return taxType;
	}

	public void setTaxType(String taxType) {
		this.taxType = taxType;
	}

	public String getSkssqq() {
		return skssqq;
	}

	public void setSkssqq(String skssqq) {
		this.skssqq = skssqq;
	}

	public String getSkssqz() {
		return skssqz;
	}

	public void setSkssqz(String skssqz) {
		this.skssqz = skssqz;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}



	public String getSbrq() {
		return sbrq;
	}

	public void setSbrq(String sbrq) {
		this.sbrq = sbrq;
	}
}
