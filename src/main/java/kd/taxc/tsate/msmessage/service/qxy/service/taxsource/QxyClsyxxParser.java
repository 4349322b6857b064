/*
 * Adapts one JSON record to the AbstractTaxsourceParser getters, reading the tax office, source
 * number, name and take date from fixed keys, with a fixed tax category and source type. getBwTag
 * puts the record under "qxy_data" and the org id under "kd_common", renders them through a
 * Velocity template and keeps the text in the inherited bwTag field. getOriginBwTag returns the
 * record serialized as it stands.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.taxsource.AbstractTaxsourceParser;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

public class QxyClsyxxParser extends AbstractTaxsourceParser {

	/**
	 * Source record read by every getter; the constructor keeps the reference it is given.
	 */
	private JSONObject singleClData;
	private Long orgId;
	private String batchNumber;

	public QxyClsyxxParser(Long orgId, String batchNumber, JSONObject singleClData) {
		this.singleClData = singleClData;
		this.orgId = orgId;
		this.batchNumber = batchNumber; 
	}

	public Long getOrg() {
		return orgId;
	}

	public String getXzpc() {
		return batchNumber;
	}

	public String getMainTaxOffice() {
		return singleClData.getString("zgsws");
	}

	public Long getTaxType() {
		return TaxCategoryEnum.CCS.getId();
	}

	public Long getTaxSourceType() {
		return TaxSourceTypeEnum.CLSYXX.getId();
	}

	public String getTaxSourceNumber() {
		return singleClData.getString("clsbdm");
	}

	public String getTaxSourceName() {
		return singleClData.getString("cllx");
	}

	public Date getTakeDate() {
		return singleClData.getDate("clfprq");
	}

	public Date getEndDate() {
		return null;
	}

	public String getKdTaxSourceNumber() {
		return null;
	}

	/**
	 * Inverts the syzt flag: "0" becomes "1" and any other non-empty value becomes "0". A missing
	 * or empty value yields null instead of a default.
	 */
	public String getSyzt() {
		String syzt = singleClData.getString("syzt");
		if (StringUtils.isEmpty(syzt)) {
			return null;
		}
		return "0".equals(syzt) ? "1" : "0";
	}

	@Override
	public String getBwTag() {
		// Only a non-empty result counts as cached, so an empty rendering is regenerated on each
		// call.
		if (StringUtils.isNotEmpty(bwTag)) {
			return bwTag;
		}
		Map<String, Object> data = new HashMap<>(8);
		data.put("qxy_data", singleClData);
		Map<String, Object> kd_common = new HashMap<>(8);
		kd_common.put("orgid", orgId);
		data.put("kd_common", kd_common);
		bwTag = getBw(data);
		return bwTag;
	}

	@Override
	public String getOriginBwTag() {
		return singleClData.toJSONString();
	}

	private String getBw(Map<String, Object> data) {
		String templatePath = "message/qxy/sygl/clsyxx.vm";
		return VmTemplateUtils.generateFromTemplate(templatePath, data);
	}

}
