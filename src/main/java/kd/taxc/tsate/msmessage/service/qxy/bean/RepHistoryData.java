/*
 * Holds the reply to a query for already filed declaration data and narrows it to the one period
 * requested. taxType, skssqq and skssqz must be set before afterParse runs, because
 * dealResponseReult compares against them. afterParse combines the success flag and error code,
 * then reads the task status of the data object. Status 1 means still running, 3 leads through
 * isStatusDetailSuccess to dealResponseReult, and any other value fails. On a match, repData is
 * replaced by the merged report fields and sbrq by the filing date.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyCbZlbsxlDmEnum;

public class RepHistoryData extends RepData {

	private static final Log logger = LogFactory.getLog(RepHistoryData.class);

	private String taxType; // 申报表类型
	private String skssqq; // 开始时间 yyyyMMdd
	private String skssqz; // 结束时间 yyyyMMdd
	private String sbrq; // 申报日期 yyyyMMdd
	/**
	 * Task status taken from the data object: 1 running, 3 finished, other values failed; also set
	 * to 1 when only the main sub-status is still running.
	 */
	private int status;

	public RepHistoryData() {
		super();
	}


	/**
	 * Compares the erroCode field inherited from RepData with "2000"; a null code yields false.
	 */
	public boolean isSuccessErroCode() {
		return "2000".equals(this.erroCode);
	}

	/**
	 * Reads success from the inherited repData object; a missing or null flag counts as false.
	 */
	public boolean successIsTrue() {
		Boolean isSuccess = repData.getBoolean("success");
		if (isSuccess == null) {
			return false;
		}
		return isSuccess;
	}

	@Override
	public void afterParse() {
		try {
			// Success is set first from both flags, and the later branches can only switch it off;
			// success true with code "2001" stays false even when status is 3 and a period
			// matches.
			this.setSuccess(successIsTrue() && isSuccessErroCode());

			// Without a JSON object containing status, the method returns after setting success,
			// and repData is left as it was.
			Object data = getOriginData();
			if (!(data instanceof JSONObject)) {
				return;
			}

			JSONObject dataJsonObject = (JSONObject) data;
			if (!dataJsonObject.containsKey("status")) {
				return;
			}
			// repData is switched to the data object here, which is what remains when no report
			// period matches.
			this.setRepData(dataJsonObject);

			int status = dataJsonObject.getInteger("status"); // 1、进行中，3、执行成功

			// status is stored before branching so callers can tell running (1) from finished (3)
			// even though success may be false.
			this.setStatus(status);

			switch (status) {
				case 1:
					this.setStatusInfo(false, "查询已申报数据-企享云当前任务进行中。");
					return;
				case 3:
					// Continues only when statusDetails.main is 3; otherwise isStatusDetailSuccess
					// has already recorded the failure message.
					if (!isStatusDetailSuccess(dataJsonObject)) {
						return;
					}
					// 成功
					dealResponseReult(dataJsonObject);

					break;
				default:
					// 请求错误
					String errorString ;
					// Any status other than 1 and 3 fails, preferring statusMsg from the data over
					// the fixed text.
					if(dataJsonObject.containsKey("statusMsg")){
						errorString = dataJsonObject.getString("statusMsg");
					} else {
						errorString = "查询已申报数据-企享云接口返回失败。";
					}
					this.setStatusInfo(false, errorString);
					return;
			}

		} catch (Exception e) {
			// Any runtime error while reading the nested objects becomes a failed result carrying
			// the exception message.
			this.setSuccess(false);
			this.setMessage(e.getMessage());
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the taskId of the original data, or an empty string when that data is not a JSON
	 * object or has no taskId key.
	 */
	public String getTaskId() {
		String taskId = "";
		if (this.getOriginData() instanceof JSONObject) {
			JSONObject valueData = (JSONObject) this.getOriginData();
			if (valueData.containsKey("taskId")) {
				taskId = valueData.getString("taskId");
			}
			
		}
		return taskId;
	}

	public void setStatusInfo(boolean isSuccess, String message) {
		this.setSuccess(isSuccess);
		this.setMessage(message);
	}

	/**
	 * statusDetails.main of 3 passes; 1 sets status to 1 with a running message; any other value
	 * or a missing key fails with a message. Each failing path returns false after recording
	 * success false.
	 */
	public boolean isStatusDetailSuccess(JSONObject dataJsonObject) {
		if(!dataJsonObject.containsKey("statusDetails")){
			setStatusInfo(false,"返回数据中未包含任务状态详情。");
			return false;
		}
		JSONObject statusDetails = dataJsonObject.getJSONObject("statusDetails");
		if(!statusDetails.containsKey("main")){
			setStatusInfo(false,"返回数据中未包含分组任务总状态。");
			return false;
		}
		int main = statusDetails.getInteger("main");
		if (main != 1 &&
				main != 3) {
			setStatusInfo(false, ResManager.loadKDString("查询已申报数据-企享云接口返回失败。", "RepHistoryData_0", "taxc-tsate-mservice", new Object[0]));
			return false;
		}
		if (main == 1) {
			this.setStatus(1);
			setStatusInfo(false, ResManager.loadKDString("查询已申报数据-企享云当前任务进行中。", "RepHistoryData_1", "taxc-tsate-mservice", new Object[0]));
			return false;
		}
		return true;
	}

	public void dealResponseReult(JSONObject dataJsonObject) {
		if (!dataJsonObject.containsKey("result")) {
			this.setRepData(dataJsonObject);
			setStatusInfo(false,
					ResManager.loadKDString("返回数据中找不到选择申报表对应申报属期数据，无法获取。", "RepHistoryData_2", "taxc-tsate-mservice", new Object[0]));
			return;
		}

		JSONObject result = dataJsonObject.getJSONObject("result");
		JSONObject sb = result.getJSONObject("sb");
		// Collects the declare type codes of all QxyCbZlbsxlDmEnum constants; a taxType in this
		// set reads finRptList, any other reads taxRptList.
		Set<String> cbCode = Arrays.stream(QxyCbZlbsxlDmEnum.values())
				.map(cbEnum -> cbEnum.getDeclareType().getCode()).collect(Collectors.toSet());

		JSONArray rptList = null;
		if (cbCode.contains(taxType)) {
			rptList = sb.getJSONArray("finRptList");
		} else {
			rptList = sb.getJSONArray("taxRptList");
		}
		if (rptList == null || rptList.isEmpty()) {
			setStatusInfo(false,
					ResManager.loadKDString("返回数据中找不到选择申报表对应申报属期数据，无法获取。", "RepHistoryData_2", "taxc-tsate-mservice", new Object[0]));
			return;
		}

		// 获取列表中ssqq，ssqz为匹配月的数据
		for (Object o : rptList) {

			JSONObject taxRptJSONObject = (JSONObject) o;
			// A report matches only when both ssqq and ssqz equal the requested strings exactly,
			// so both sides must use the same yyyyMMdd form.
			if (getSkssqq().equals(taxRptJSONObject.getString("ssqq"))
					&& getSkssqz().equals(taxRptJSONObject.getString("ssqz"))) {
				JSONArray resultData = taxRptJSONObject.getJSONArray("resultData");
				JSONObject newJSONObject = new JSONObject();
				// Merges the key/value pairs of every resultData element into one object; a key
				// present in several elements keeps the value of the last one.
				for (int i = 0; i < resultData.size(); i++) {
					JSONObject sbDataJSONObject = resultData.getJSONObject(i);
					Set<Map.Entry<String, Object>> entries = sbDataJSONObject.entrySet();
					for (Map.Entry<String, Object> entry : entries) {
						newJSONObject.put(entry.getKey(), entry.getValue());
					}
				}
				// 申报日期记录
				this.setSbrq(taxRptJSONObject.getString("taxRq"));
				this.setRepData(newJSONObject);
				// Only the first matching period is used; with no match, repData stays the whole
				// data object and the result is marked as failed with a message.
				return;
			}
		}
		// Reached only when no report in the list matches the requested period.
		setStatusInfo(false,
				ResManager.loadKDString("返回数据中找不到选择申报表对应申报属期数据，无法获取。", "RepHistoryData_2", "taxc-tsate-mservice", new Object[0]));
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSbrq() {
		return sbrq;
	}

	public void setSbrq(String sbrq) {
		this.sbrq = sbrq;
	}
}
