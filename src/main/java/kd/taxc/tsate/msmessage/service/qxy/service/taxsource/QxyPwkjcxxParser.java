/*
 * Wraps one prepared environmental-protection-tax source JSON as a tax-source parser. It reports
 * the given organisation and batch, the HBS tax type, a type id taken from wrwlb, and sybh and
 * symc as the number and name. The message tag is rendered once from the pwkjcxx.vm template, with
 * the JSON under qxy_data and the organisation under kd_common.orgid, then kept in the inherited
 * bwTag.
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

public class QxyPwkjcxxParser extends AbstractTaxsourceParser {

	private JSONObject singleData;
	
	private Long orgId;
	
	private String batchNumber;
	
	public QxyPwkjcxxParser(Long orgId,String batchNumber,JSONObject singleData) {
		this.orgId = orgId;
		this.batchNumber = batchNumber;
		this.singleData = singleData;
	}
	
	@Override
	public Long getOrg() {
		return orgId;
	}

	@Override
	public String getXzpc() {
		return batchNumber;
	}

	@Override
	public String getMainTaxOffice() {
		// The main tax office, the kd source number and both dates are not present in this data
		// and are reported as empty or null.
		return "";
	}

	@Override
	public Long getTaxType() {
		return TaxCategoryEnum.HBS.getId();
	}
	
	@Override
	public Long getTaxSourceType() {
		// Any value that is not a number, including a missing wrwlb, reports 0.
		if (singleData == null) {
            return 0L;
        }
		
		Object wrwlbValue = singleData.get("wrwlb");
        return wrwlbValue instanceof Number ? ((Number) wrwlbValue).longValue() : 0L;
	}
	
	@Override
	public String getTaxSourceNumber() {
		return singleData.getString("sybh");
	}
	
	@Override
	public String getTaxSourceName() {
		return singleData.getString("symc");
	}
	
	@Override
	public Date getTakeDate() {
		return null;
	}
	
	@Override
	public Date getEndDate() {
		return null;
	}
	
	@Override
	public String getKdTaxSourceNumber() {
		return "";
	}

	@Override
	public String getSyzt() {
		return "1";
	}
	
	@Override
	public String getBwTag() {
		// The first call renders the template and later calls return the stored text, so changing
		// singleData after that first call has no effect on the tag.
		if (StringUtils.isNotEmpty(bwTag)) {
			return bwTag;
		}
		
		Map<String, Object> data = new HashMap<>(8);
		data.put("qxy_data", singleData);
		
		Map<String, Object> kd_common = new HashMap<>(8);
		kd_common.put("orgid", orgId);
		data.put("kd_common", kd_common);
		
		bwTag = getBw(data);
		return bwTag;
	}
	
	@Override
	public String getOriginBwTag() {
		// Returns the unrendered JSON, unlike getBwTag.
		return singleData.toJSONString();
	}
	
	private String getBw(Map<String, Object> data) {
		String templatePath = "message/qxy/sygl/pwkjcxx.vm";
		return VmTemplateUtils.generateFromTemplate(templatePath, data);
	}
}
