/*
 * Reads a declaration record response into a declaration status and a description. parse acts only
 * on code "2000" with success true: it marks success, maps data.zhsd.sbzt through
 * QxyDeclareStatusEnum.valueOfCode, and builds the description by putting the fixed feedback text
 * before sbzl.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareStatusEnum;

public class RepQueryDeclarationRecord extends RepData {
	private QxyDeclareStatusEnum qxyZhsdDeclareStatus;
	
	private String qxyZhsdDeclareDescr;
	
	public QxyDeclareStatusEnum getQxyZhsdDeclareStatus() {
		return qxyZhsdDeclareStatus;
	}


	public String getQxyZhsdDeclareDescr() {
		return qxyZhsdDeclareDescr;
	}


	@Override
	public void parse(JSONObject repJson) {
		// 基础字段的填充
		super.parse(repJson);
		// 数据的复杂转换，根据不同业务场景自己实现
		String code = repJson.getString("code");
		Boolean success = repJson.getBoolean("success");
		// Any other code leaves both fields null and success as set by the base parse.
		if("2000".equals(code) && success) {
			this.setSuccess(true);
			JSONObject dataJ = repJson.getJSONObject("data");
			if(dataJ == null) {
				return;
			}
			JSONObject zhsdJson = dataJ.getJSONObject("zhsd");
			String sbzt = zhsdJson.getString("sbzt");
			this.qxyZhsdDeclareStatus=QxyDeclareStatusEnum.valueOfCode(sbzt);
			String sbzl = zhsdJson.getString("sbzl");
			this.qxyZhsdDeclareDescr="企享云接口反馈：（申报种类）"+sbzl;
			
		}
		
	}

}
