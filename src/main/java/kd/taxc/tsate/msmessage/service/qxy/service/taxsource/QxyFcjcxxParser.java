/*
 * Adapts one JSON record to the AbstractTaxsourceParser getters under a fixed tax category and
 * source type. getBwTag builds the template model in steps. It sorts the record's cjjz array in
 * place and stamps each entry with kd_bgdate, the day before its nsywyxqq. dealJmtz then loads the
 * currently valid tpo_taxdeduction rows and collects every cjjz entry's jmxx items into kd_jmtz,
 * each with a matched deduction id and a month-end date. The model and the org id are rendered
 * through fcjcxx.vm and cached in the inherited bwTag, and the order of these steps decides the
 * order of kd_jmtz.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.taxsource.AbstractTaxsourceParser;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

public class QxyFcjcxxParser extends AbstractTaxsourceParser {

	/**
	 * Source record read by every getter and changed in place by getBwTag.
	 */
	private JSONObject singleFcData;
	private Long orgId;
	private String batchNumber;

	public QxyFcjcxxParser(Long orgId, String batchNumber, JSONObject singleFcData) {
		this.singleFcData = singleFcData;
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
		return singleFcData.getString("fwssswskfj");
	}

	public Long getTaxType() {
		return TaxCategoryEnum.FCS.getId();
	}

	public Long getTaxSourceType() {
		return TaxSourceTypeEnum.FCJCXX.getId();
	}

	public String getTaxSourceNumber() {
		return singleFcData.getString("fcbh");
	}

	public String getTaxSourceName() {
		return singleFcData.getString("fcmc");
	}

	public Date getTakeDate() {
		return singleFcData.getDate("fccsqdsj");
	}

	public Date getEndDate() {
		return null;
	}

	public String getKdTaxSourceNumber() {
		return null;
	}

	/**
	 * Only "0" maps to "1". Any other value, including a missing one, maps to "0".
	 */
	public String getSyzt() {
		String syzt = singleFcData.getString("syzt");
		return "0".equals(syzt) ? "1" : "0";
	}

	@Override
	public String getBwTag() {
		// Only a non-empty rendering is reused, so the sort and the queries run again while the
		// result stays empty.
		if (StringUtils.isNotEmpty(bwTag)) {
			return bwTag;
		}
		Map<String, Object> data = new HashMap<>(8);
		data.put("qxy_data", singleFcData);
		JSONArray cjjzList = singleFcData.getJSONArray("cjjz");
		// Sorts cjjz in place by the nsywyxqq string, entries without one first, which also
		// reorders qxy_data and getOriginBwTag. This matches date order only when all values share
		// one format.
		cjjzList.sort(Comparator.comparing(item -> ((JSONObject) item).getString("nsywyxqq"), Comparator.nullsFirst(Comparator.naturalOrder())));
		// Each entry with a parseable nsywyxqq gets kd_bgdate set to the preceding day. For
		// example, a start on the first of a month yields the last day of the previous month.
		// Entries without a date get no kd_bgdate.
		for (int i = 0; i < cjjzList.size(); i++) {
			JSONObject cjjzJson = cjjzList.getJSONObject(i);
			Date qq = cjjzJson.getDate("nsywyxqq");
			if (qq != null) {
				Date bgdate = DateUtils.addDay(qq, -1);
				cjjzJson.put("kd_bgdate", DateUtils.format(bgdate));
			}
		}
		// Runs after the sort, so the flattened kd_jmtz follows the sorted cjjz order.
		dealJmtz(data);
		Map<String, Object> kd_common = new HashMap<>(8);
		kd_common.put("orgid", orgId);
		data.put("kd_common", kd_common);
		bwTag = getBw(data);
		return bwTag;
	}

	private void dealJmtz(Map<String, Object> data) {
		// Selects rows with category id 7, enabled, status "C" and started by now. The separate
		// enddataQ keeps its OR (no end date, or an end date not yet passed) grouped, ANDed with
		// q.
		QFilter q = new QFilter("taxcategory", "=", 7L);
		q.and("enable", "=", "1");
		q.and("status", "=", "C");
		q.and("startdate", "<=", new Date());
		QFilter enddataQ = new QFilter("enddate", "is null", null);
		enddataQ.or("enddate", ">=", new Date());
		// 减免性质
		DynamicObjectCollection jmxzDyns = QueryServiceHelper.query("tpo_taxdeduction",
				"id,number,name,secondcode", new QFilter[]{q, enddataQ});
		// Keyed by number. toMap throws IllegalStateException when two rows share a number. The
		// full map is also passed to the template as kd_jmxzinfo.
		Map<String, Map<String, Object>> jmxzMap = jmxzDyns.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> {
			Map<String, Object> jmxzItem1 = new HashMap<>(8);
			jmxzItem1.put("id", obj.getLong("id"));
			jmxzItem1.put("number", obj.getString("number"));
			jmxzItem1.put("name", obj.getString("name"));
			jmxzItem1.put("secondcode", obj.getString("secondcode"));
			return jmxzItem1;
		}));
		data.put("kd_jmxzinfo", jmxzMap);
		JSONArray jmtzArray = new JSONArray();
		JSONArray cjjzList = singleFcData.getJSONArray("cjjz");
		// Gathers the jmxx items of every cjjz entry into one array, in cjjz order.
		for (int i = 0; i < cjjzList.size(); i++) {
			JSONObject cjjz = cjjzList.getJSONObject(i);
			JSONArray jmxx = cjjz.getJSONArray("jmxx");
			jmtzArray.addAll(jmxx);
		}
		for (int i = 0; i < jmtzArray.size(); i++) {
			JSONObject jm = jmtzArray.getJSONObject(i);
			String qxyJmxzDm = jm.getString("jmxzDm");
			if (StringUtils.isNotEmpty(qxyJmxzDm)) {
				Map<String, Object> jmxzItem =  jmxzMap.get(qxyJmxzDm);
				// A code with a leading "00" that is not found as given is retried with those two
				// characters removed, for example "00ABC" and then "ABC". A code with no match is
				// left without kd_jmxzid.
				if (jmxzItem == null && qxyJmxzDm.startsWith("00")) {
					jmxzItem =  jmxzMap.get(qxyJmxzDm.substring(2));
				}
				if (jmxzItem != null) {
					jm.put("kd_jmxzid", jmxzItem.get("id"));
				}
			}
			// 取 jmzzyf 所在月的最后一天
			String jmzzyf = jm.getString("jmzzyf");
			// The pattern is inferred from the string. A null pattern or a failed parse leaves
			// kd_jmzzyf unset.
			String format = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDatePattern(jmzzyf);
			if (format != null) {
				Date qz = DateUtils.stringToDate(jmzzyf, format);
				if (qz != null) {
					Date monthLast = DateUtils.getLastDateOfMonth(qz);
					jm.put("kd_jmzzyf", DateUtils.format(monthLast));
				}
			}
		}
		// kd_jmtz carries every flattened item, matched or not, to the template alongside
		// qxy_data.
		data.put("kd_jmtz", jmtzArray);
	}

	@Override
	public String getOriginBwTag() {
		return singleFcData.toJSONString();
	}

	private String getBw(Map<String, Object> data) {
		String templatePath = "message/qxy/sygl/fcjcxx.vm";
		return VmTemplateUtils.generateFromTemplate(templatePath, data);
	}

}
