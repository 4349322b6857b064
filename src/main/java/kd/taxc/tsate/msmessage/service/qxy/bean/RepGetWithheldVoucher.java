/*
 * Extracts tax payment certificate images, as base64 strings, from a response. parse accepts only
 * code "2000" with success true; any other combination fails with the top-level message. On
 * success it descends into data.zhsd, treats jkzt "1" as a failure reported through jksbyy, and
 * otherwise copies every string of the wszmlb array into the list.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RepGetWithheldVoucher extends RepData {
	//完税证明列表（base64）
	private List<String> base64ImgageList = new ArrayList<>(10);

	public List<String> getBase64ImgageList() {
		return base64ImgageList;
	}



	@Override
	public void parse(JSONObject repJson) {
		// 基础字段的填充
		super.parse(repJson);
		// 数据的复杂转换，根据不同业务场景自己实现
		String code = repJson.getString("code");
		Boolean success = repJson.getBoolean("success");
		String msg = repJson.getString("message");
		if("2000".equals(code) && success) {
			// 执行成功
			this.setSuccess(true);
			JSONObject dataJ = repJson.getJSONObject("data");
			if(dataJ == null) {
				return;
			}
			// 解析报文
			JSONObject  zhsdJ = dataJ.getJSONObject("zhsd") ;
			if(zhsdJ != null) {
				String jkzt = zhsdJ.getString("jkzt");
				String jksbyy = zhsdJ.getString("jksbyy");
				if("1".equals(jkzt)) {
					// jkzt "1" overrides the success set just above, and the image list is left
					// empty.
					this.setSuccess(false);
					this.setMessage(jksbyy);
					return;
				}
				JSONArray wszmlbJ = zhsdJ.getJSONArray("wszmlb");
				if(wszmlbJ != null) {
					for(int i=0;i<wszmlbJ.size();i++) {
						base64ImgageList.add(wszmlbJ.getString(i));
					}
				}
				
			}	
		}else {
			this.setSuccess(false);
			this.setMessage(msg);
		}
		
	}
	


}
