/*
 * Turns a response JSON into a list of download authentication state entries. After the base
 * parse, a code of "2000" together with a true success flag marks the result successful. Each
 * element of the data array is bound to DownloadAuthenticationStateInfo and appended to stateList.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RepDownloadAuthenticationState extends RepData {

	List<DownloadAuthenticationStateInfo> stateList = new ArrayList<>(10);

	public List<DownloadAuthenticationStateInfo> getStateList() {
		return stateList;
	}

	/**
	 * Appends rather than replaces, so the list from getStateList keeps its identity and a null
	 * argument leaves it unchanged; parsing twice on one instance accumulates entries.
	 */
	public void setStateList(List<DownloadAuthenticationStateInfo> stateList) {
		if (stateList != null) {
			this.stateList.addAll(stateList);
		}
	}

	@Override
	public void parse(JSONObject repJson) {
		// 基础字段的填充
		super.parse(repJson);
		boolean success = repJson.getBooleanValue("success");
		String code = repJson.getString("code");
		// 数据的复杂转换，根据不同业务场景自己实现
		if ("2000".equals(code) && success) {
			this.setSuccess(true);
		}
		JSONArray dataJ = repJson.getJSONArray("data");
		if(dataJ != null) {
			List<DownloadAuthenticationStateInfo> list = dataJ.toJavaList(DownloadAuthenticationStateInfo.class);
			setStateList(list);
		}
		
	}

}
