/*
 * Gathers the data used to build an outgoing declaration message, keyed by the message's business
 * id. doBusiness loads the header row of tcvat_nsrxx into a flat map and adds tax office details.
 * It then branches on the header's template type: the ccxws path queries template entities,
 * interface data and tax source tables, and every other type queries the entities listed on the
 * template type and reshapes dynamic rows. It finally attaches the full declaration JSON and
 * extension data. Every step writes into the one shared returnMap, and the FilterProxy pre and
 * post hooks may read or change that map between steps.
 */
package kd.taxc.tsate.msmessage.collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcret.CcxwsTaxSourceDetailServiceHelper;
import kd.taxc.bdtaxr.common.helper.tcret.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.SendSbbDataForTsateHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.ext.TasteExpansionScenariosBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.declare.TemplateFormulaServiceHelper;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.enums.BaseDataFieldEnums;
import kd.taxc.tsate.msmessage.enums.CcxwsInterfaceSupportEnum;
import kd.taxc.tsate.msmessage.enums.CcxwsSourceEntrieEnums;
import kd.taxc.tsate.msmessage.enums.CcxwsSourceInfoEnums;
import kd.taxc.tsate.msmessage.helper.ext.ExtServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 说明：申报表数据收集
 */
public class SbbCollection implements BaseCollection {
	private static final Log logger = LogFactory.getLog(SbbCollection.class);
	/**
	 * Prepended to deduction numbers in the hmc, jsxzdm and every *_mc display string built below.
	 */
	private static final String ZERO_PREFIX = "00";
	/**
	 * Row name column; queryDataList fills it from the ewblxh combo label when a row leaves it
	 * blank.
	 */
	private static final String EWBLNAME = "ewblname";
	/**
	 * Separator inside the composite deduction and product display strings, e.g. "00123|P|N".
	 */
	public static final String VERTICAL_LINE = "|";
	private static final String TCVAT_YBNSR_JSXM = "tcvat_ybnsr_jsxm";
	private static final String TCVAT_SB_FJSF = "tcvat_sb_fjsf";
	private static final String TCVAT_YBNSR_MSXM = "tcvat_ybnsr_msxm";
	private static final String TPO_TAXDEDUCTION = "tpo_taxdeduction";
	/**
	 * Suffixes for dynamic row keys in declaredata: a dynRowNo of "A#1" yields "A_1_config" and
	 * "A_1_value".
	 */
	private static final String CONFIG_SUFFIX = "_config";
	private static final String VALUE_SUFFIX = "_value";
	private static final String DECLARE_DATA = "declaredata";
	private static final String DATA = "data";
	private static final String DYNROWLIST = "dynRowList";
	private static final String ROWLIST = "rowList";
	private static final String SWSXDM = "swsxdm";
	private static final String EWBLXH = "ewblxh";
	/**
	 * Header entity. Its flattened keys read here take the form tcvat_nsrxx_1_<field>, e.g.
	 * tcvat_nsrxx_1_org_id.
	 */
	private static final String ENTITY_ID = "tcvat_nsrxx";

	/**
	 * Field holding the deduction row id on tcvat_sb_fjsf and tcvat_prepay_flzl rows, resolved by
	 * dealFjsJmxzDm.
	 */
	public static final String JMXZDM = "jmxzdm";
	/**
	 * Optional second deduction id on the same rows; it is replaced by the deduction number, or
	 * removed when no deduction row matches.
	 */
	public static final String SDQYJMXZDM = "sdqyjmxzdm";
	/**
	 * Source entity whose rententryentity entries are totalled into sumHireArea.
	 */
	public static final String FHC_BODY_ENTITY = "tcret_pbt_fcs_hire_sum";

	@Override
	public Map<Object, Object> doBusiness(MessageSend message) {
		try {
			// The business id must parse as a long. A NumberFormatException here falls to the
			// outer catch, and the method then returns null.
			QFilter pkFilter = new QFilter("id", "=", Long.parseLong(message.getBusinessid()));
			Map<String, String> mainMap = TemplateUtils.dataToMap(ENTITY_ID, "_", new QFilter[]{pkFilter});
			// Copied so that non-string values put later (lists, JSON, decimals) go into a map
			// typed to hold them.
			Map<Object, Object> returnMap = new HashMap<>(mainMap);
			// When no header row matches, the empty copy is returned with none of the extra keys.
			if (!mainMap.isEmpty()) {
				// The org id must be present. If it is absent, String.valueOf gives "null", the
				// parse throws, and the whole call returns null.
				Long orgId = Long.parseLong(String.valueOf(returnMap.get(ENTITY_ID + "_1_org_id")));
				// Runs before the branch, so the sbsj_* and taxauthority name keys are already in
				// the map when the filters and later steps run.
				dealTopTaxoffice(returnMap, orgId);
				String templateTypeId = mainMap.get(ENTITY_ID + "_1_type");
				// Only the exact type "ccxws" takes the ccxws path. Any other value, including a
				// missing one, goes to dealOtherTaxType.
				if(!StringUtils.equals(templateTypeId, "ccxws")){
					dealOtherTaxType(message, returnMap, templateTypeId);
				} else {
					//ccxws处理
					Long templateId = Long.valueOf(String.valueOf(returnMap.get(ENTITY_ID + "_1_templateid")));
					dealCcxws(message, returnMap, templateId);
				}
				// Has its own try, so a failure while building declaredata only logs. The other
				// collected keys are still returned, although declaredata may then be absent.
				try {
					collectionDeclareData(returnMap, Long.parseLong(message.getBusinessid()));
				} catch (Exception e) {
					logger.error("SbbCollection collectionDeclareData error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
				}
				// 执行自定义数据收集
				returnMap.put("extData", TasteExpansionScenariosBusiness.executeDeclareCollectionDataExt(ExtServiceHelper.buildDeclareDataExtRequestParam(message)));
			}
			return returnMap;
		} catch (Exception e) {
			// Any failure outside the inner try discards the partial map and yields null, so
			// callers must handle a null result.
			logger.error("SbbCollection doBusiness error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error(e.getMessage());
			return null;
		}
	}

	/**
	 * 组装全量申报表数据
	 *
	 * @param returnMap
	 * @param sbbId
	 */
	private void collectionDeclareData(Map<Object, Object> returnMap, Long sbbId) {
		// Fetches the whole declaration as one JSON string. Its top level holds data, dynRowList
		// and other plain keys.
		TaxResult<String> allDataResult = SendSbbDataForTsateHelper.getSbbAllDataForTsate(sbbId);
		HashMap<Object, Object> declareData = new HashMap<>(16);
		// The empty map is stored only when the call failed and also carried no data. In every
		// other case the returned string is parsed.
		if (!allDataResult.isSuccess() && EmptyCheckUtils.isEmpty(allDataResult.getData())) {
			returnMap.put(DECLARE_DATA, declareData);
			return;
		}
		JSONObject allData = JSON.parseObject(allDataResult.getData());
		for (Map.Entry<String, Object> allDataEntry : allData.entrySet()) {
			String key = allDataEntry.getKey();
			Object value = allDataEntry.getValue();
			// Plain top-level keys are copied as they stand. data and dynRowList are reshaped by
			// the two calls below instead.
			if (!DATA.equals(key) && !DYNROWLIST.equals(key)) {
				declareData.put(key, value);
			}
		}
		// Both helpers write into the same declareData before it is published under the
		// declaredata key.
		dealDeclareData(allData, declareData);
		dealDynRowList(allData, declareData);
		returnMap.put(DECLARE_DATA, declareData);
	}

	/**
	 * 动态行处理
	 * @param allData
	 * @param declareData
	 */
	private void dealDynRowList(JSONObject allData, HashMap<Object, Object> declareData) {
		// Each element describes one dynamic block, and its rowList holds that block's rows.
		List<JSONObject> dynRowList = allData.getJSONArray(DYNROWLIST).toJavaList(JSONObject.class);
		for (JSONObject dynRow : dynRowList) {
			String dynRowNo = dynRow.getString("dynRowNo");
			// A '#' becomes '_', so "A#1" turns into the keys "A_1_value" and "A_1_config".
			dynRowNo = dynRowNo.replaceAll("#", "_");
			String dynRowConfigKey = dynRowNo + CONFIG_SUFFIX;
			String dynRowValueKey = dynRowNo + VALUE_SUFFIX;
			// The rows must be read before they are removed. The config entry then keeps the
			// block's remaining attributes without the row array.
			declareData.put(dynRowValueKey, dynRow.getJSONArray(ROWLIST));
			dynRow.remove(ROWLIST);
			declareData.put(dynRowConfigKey, dynRow);
		}
	}

	/**
	 * 申报表明细数据
	 *
	 * @param allData
	 * @param declareData
	 */
	private void dealDeclareData(JSONObject allData, HashMap<Object, Object> declareData) {
		JSONObject data = allData.getJSONObject(DATA);
		// The copy keeps every original key and adds an underscore alias for each key that
		// contains '#'.
		Map<String, Object> copyData = new HashMap<>(data);
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			//#替换为_
			String transitionKey = key.replaceAll("#", "_");
			// Keys without '#' map to themselves and are skipped. If an alias already exists as a
			// real key, that key's value is kept; with both "a#1" and "a_1" present, "a_1" keeps
			// its own value.
			if (copyData.containsKey(transitionKey)) {
				continue;
			}
			copyData.put(transitionKey, value);
		}
		declareData.put(DATA, copyData);
	}

	/**
	 *
	 * 非ccxws处理
	 *
	 * @param message
	 * @param returnMap
	 * @param templateTypeId
	 */
	private void dealOtherTaxType(MessageSend message, Map<Object, Object> returnMap, String templateTypeId) {
		// Loads the template type by its id. Its entryentity rows list the entity ids to collect
		// for this declaration.
		DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tctb_template_type");
		DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
		if (entityList != null && !entityList.isEmpty()) {
			for (DynamicObject dobj : entityList) {
				// 根据不同的实体查询 需要额外处理
				QFilter sbbIdFilter = new QFilter("sbbid", "=", message.getBusinessid());
				String entityId = dobj.getString("entityid");
				EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
				//前置过滤器
				if(!FilterProxy.instance().pre(templateTypeId,message.getBusinessid(),entityId,returnMap)){
					continue;
				}
				// The header entity is already in the map in flattened form, so it is not queried
				// again, but its post filter still runs.
				if (!ENTITY_ID.equals(entityId)) {
					//sbbid为BigInt类型时按Long过滤
					for (EntityField entityField : entityInfo.getFieldList()) {
						String fieldId = entityField.getFieldId();
						String fieldType = entityField.getFieldType();
						if (!"sbbid".equals(fieldId)) {
							continue;
						}

						if ("BigInt".equals(fieldType)) {
							sbbIdFilter.__setValue(Long.valueOf(message.getBusinessid()));
						}
						break;
					}

					List<Map<String, String>> dataList = queryDataList(entityId, new QFilter[]{sbbIdFilter});

					//附加税费处理

					if (TCVAT_SB_FJSF.equals(entityId)) {
						if (dataList != null && dataList.size() >0){
							//计算总税费
							sumFjs(dataList);
						}
					}

					// Stored even when empty, so every listed entity except the header has a key.
					returnMap.put(entityId, dataList);
				}
				//后置过滤器
				FilterProxy.instance().post(templateTypeId,message.getBusinessid(),entityId,returnMap);
			}
			//动态列处理
			dealDynRowData(message, templateTypeId, returnMap);
		}

		// Looks up the org's tax main record, limited to the fjsf tax category.
		QFilter qFilter = new QFilter("orgid","=", Long.parseLong(String.valueOf(returnMap.get(ENTITY_ID + "_1_org_id")))).and(new QFilter("categoryentryentity.taxtype","=","fjsf"));

		DynamicObjectCollection list = QueryServiceHelper.query("tctb_tax_main", "categoryentryentity.orgplace", new QFilter[] { qFilter });
		if (CollectionUtils.isNotEmpty(list)) {
			// Only the first matching row's location is used.
			returnMap.put("orgplace",list.get(0).getString("categoryentryentity.orgplace"));
		}

		if (message.isIsspecial()) {
			returnMap.put("isspecial", "1");
		}

		//后置过滤器
		FilterProxy.instance().post(templateTypeId, message.getBusinessid(), returnMap);
	}

	/**
	 * Acts only for template type qysdsnb. It edits, in place, the lists that dealOtherTaxType
	 * stored under entity ids, appending rows to some and renumbering or annotating others.
	 */
	private void dealDynRowData(MessageSend message, String templateTypeId, Map<Object, Object> returnMap) {
		if ("qysdsnb".equalsIgnoreCase(templateTypeId)) {
			List<Map<Object, Object>> tccit_qysds_a100000 = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a100000");
			List<Map<Object, Object>> tccit_qysds_a100000_dyn_a = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a100000_dyn_a");
			List<Map<Object, Object>> tccit_qysds_a100000_dyn_b = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a100000_dyn_b");

			QFilter templateFilter = new QFilter("template", "=", "qysdsnb");
			DynamicObjectCollection discounts = QueryServiceHelper.query("tpo_discount_tree", "id,number,name,template", new QFilter[] { templateFilter });
			// Maps discount tree ids to numbers, so the dynamic rows' item ids can be shown as
			// numbers.
			Map<String, String> discountIdNumbers = (Map<String, String>)discounts.stream().collect(Collectors.toMap(obj -> obj.getString("id"), obj -> obj.getString("number")));
			if (kd.bos.util.CollectionUtils.isNotEmpty(tccit_qysds_a100000)) {
				// Appends two merged rows to A100000. Row i combines the i-th A row and the i-th B
				// row, and receives ewblxh "2" for i=0 and "3" for i=1. Any further dynamic rows
				// are ignored.
				for (int i = 0; i < 2; i++) {
					Map<Object, Object> mergedMap = new HashMap<>(16);
					if (kd.bos.util.CollectionUtils.isNotEmpty(tccit_qysds_a100000_dyn_a) && i < tccit_qysds_a100000_dyn_a.size()) {
						Map<Object, Object> mapA = tccit_qysds_a100000_dyn_a.get(i);
						// B rows are merged after A rows, so B wins on shared keys. The amounts
						// and item numbers go into separate keys with suffix 1 or 2, so they do
						// not collide.
						mergedMap.putAll(mapA);
						mergedMap.put("xmje1", mapA.get("amont"));
						// A missing item is looked up as "0". An id that is not in the tree gives
						// an empty item number.
						String item = String.valueOf(mapA.getOrDefault("item", "0"));
						String itemnumber = discountIdNumbers.getOrDefault(item, "");
						mergedMap.put("xmmc1", itemnumber);
					}
					if (kd.bos.util.CollectionUtils.isNotEmpty(tccit_qysds_a100000_dyn_b) && i < tccit_qysds_a100000_dyn_b.size()) {
						Map<Object, Object> mapB = tccit_qysds_a100000_dyn_b.get(i);
						mergedMap.putAll(mapB);
						mergedMap.put("xmje2", mapB.get("amont"));
						String item = String.valueOf(mapB.getOrDefault("item", "0"));
						String itemnumber = discountIdNumbers.getOrDefault(item, "");
						mergedMap.put("xmmc2", itemnumber);
					}
					// Set last so that it overrides any ewblxh copied from the merged source rows.
					mergedMap.put("ewblxh", String.valueOf(i + 2));
					tccit_qysds_a100000.add(mergedMap);
				}
			}

			List<Map<Object, Object>> tccit_qysds_a105080 = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a105080");
			List<Map<Object, Object>> tccit_qysds_a105080_dyna = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a105080_dyna");
			List<Map<Object, Object>> tccit_qysds_a105080_dynb = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a105080_dynb");
			DynamicObjectCollection yearItems = QueryServiceHelper.query("tpo_yearitems_tree", "id,number,name,template", new QFilter[] { templateFilter });
			Map<String, String> yearItemsIdNumbers = (Map<String, String>)yearItems.stream().collect(Collectors.toMap(obj -> obj.getString("id"), obj -> obj.getString("number")));
			if (kd.bos.util.CollectionUtils.isNotEmpty(tccit_qysds_a105080)) {
				// Renumbers up to three dyna rows in place. A row marked "count" becomes "57",
				// except for supplier qxy, where it keeps "count". Any other row i becomes 62+i,
				// giving "62", "63" and "64".
				for (int i = 0; i < 3; i++) {
					if (kd.bos.util.CollectionUtils.isNotEmpty(tccit_qysds_a105080_dyna) && i < tccit_qysds_a105080_dyna.size()) {
						Map<Object, Object> mapA = tccit_qysds_a105080_dyna.get(i);
						if ("count".equals(mapA.get("ewblxh"))) {
							mapA.put("ewblxh", "qxy".equals(message.getSupplier()) ? mapA.get("ewblxh") : "57");
						} else {
							mapA.put("ewblxh", String.valueOf(i + 62));
						}
						String item = String.valueOf(mapA.getOrDefault("item", "0"));
						String itemnumber = yearItemsIdNumbers.getOrDefault(item, "");
						mapA.put("xmmc1", itemnumber);
					}
				}
				// Same scheme for up to three dynb rows: "count" becomes "61", except for qxy, and
				// row i becomes 65+i, giving "65" to "67". The item number goes to xmmc2 instead
				// of xmmc1.
				for (int i = 0; i < 3; i++) {
					if (kd.bos.util.CollectionUtils.isNotEmpty(tccit_qysds_a105080_dynb) && i < tccit_qysds_a105080_dynb.size()) {
						Map<Object, Object> mapA = tccit_qysds_a105080_dynb.get(i);
						if ("count".equals(mapA.get("ewblxh"))) {
							mapA.put("ewblxh", "qxy".equals(message.getSupplier()) ? mapA.get("ewblxh") : "61");
						} else {
							mapA.put("ewblxh", String.valueOf(i + 65));
						}
						String item = String.valueOf(mapA.getOrDefault("item", "0"));
						String itemnumber = yearItemsIdNumbers.getOrDefault(item, "");
						mapA.put("xmmc2", itemnumber);
					}
				}
			}
			List<Map<Object, Object>> tccit_qysds_a107050_dyn = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a107050_dyn");
			if (CollectionUtils.isNotEmpty(tccit_qysds_a107050_dyn)) {
				// Collects the item ids for a single name query. Rows without an item_id are left
				// out of the query.
				List<Long> collect = (List<Long>)tccit_qysds_a107050_dyn.stream().filter(s -> (s.get("item_id") != null)).map(s -> Long.parseLong(String.valueOf(s.get("item_id")))).collect(Collectors.toList());
				DynamicObjectCollection objectCollection = QueryServiceHelper.query("tpo_discount_tree", "id,name", new QFilter[] { new QFilter("id", "in", collect) });
				// If an id appears twice, the first name is kept.
				Map<String, String> nameMaping = (Map<String, String>)objectCollection.stream().collect(Collectors.toMap(s -> s.getString("id"), s -> s.getString("name"), (a, b) -> a));
				for (Map<Object, Object> objectObjectMap : tccit_qysds_a107050_dyn) {
					// A missing item_id is looked up as "0", and an id with no match gets a null
					// item_name.
					String itemId = (String) Optional.ofNullable(objectObjectMap.get("item_id")).orElseGet(() -> "0");
					objectObjectMap.put("item_name", nameMaping.get(itemId));
				}
			}

			List<Map<Object, Object>> tccit_qysds_a107011 = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a107011");
			List<Map<Object, Object>> tccit_qysds_a107011_dyn = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a107011_dyn");
			List<Map<Object, Object>> tccit_qysds_a107011_dyn1 = (List<Map<Object, Object>>)returnMap.get("tccit_qysds_a107011_dyn1");
			if (CollectionUtils.isNotEmpty(tccit_qysds_a107011)) {
				// Three column totals taken over both dynamic lists, with null cells counted as
				// zero. For example, dyn values 100 and 50 plus a dyn1 value of 25 give 175.
				BigDecimal sumbtzlrfpqrjesyje = BigDecimal.ZERO;
				BigDecimal sumbtzqsqrjeyqrgxsd = BigDecimal.ZERO;
				BigDecimal sumchjstzqrjeyqrgxsd = BigDecimal.ZERO;
				if (CollectionUtils.isNotEmpty(tccit_qysds_a107011_dyn)) {
					BigDecimal btzlrfpqrjesyje = (BigDecimal)tccit_qysds_a107011_dyn.stream().map(s -> (s.get("btzlrfpqrjesyje") != null) ? new BigDecimal(s.get("btzlrfpqrjesyje").toString()) : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal btzqsqrjeyqrgxsd = (BigDecimal)tccit_qysds_a107011_dyn.stream().map(s -> (s.get("btzqsqrjeyqrgxsd") != null) ? new BigDecimal(s.get("btzqsqrjeyqrgxsd").toString()) : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal chjstzqrjeyqrgxsd = (BigDecimal)tccit_qysds_a107011_dyn.stream().map(s -> (s.get("chjstzqrjeyqrgxsd") != null) ? new BigDecimal(s.get("chjstzqrjeyqrgxsd").toString()) : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
					sumbtzlrfpqrjesyje = sumbtzlrfpqrjesyje.add(btzlrfpqrjesyje);
					sumbtzqsqrjeyqrgxsd = sumbtzqsqrjeyqrgxsd.add(btzqsqrjeyqrgxsd);
					sumchjstzqrjeyqrgxsd = sumchjstzqrjeyqrgxsd.add(chjstzqrjeyqrgxsd);
				}
				if (CollectionUtils.isNotEmpty(tccit_qysds_a107011_dyn1)) {
					BigDecimal btzlrfpqrjesyje = (BigDecimal)tccit_qysds_a107011_dyn1.stream().map(s -> (s.get("btzlrfpqrjesyje") != null) ? new BigDecimal(s.get("btzlrfpqrjesyje").toString()) : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal btzqsqrjeyqrgxsd = (BigDecimal)tccit_qysds_a107011_dyn1.stream().map(s -> (s.get("btzqsqrjeyqrgxsd") != null) ? new BigDecimal(s.get("btzqsqrjeyqrgxsd").toString()) : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
					BigDecimal chjstzqrjeyqrgxsd = (BigDecimal)tccit_qysds_a107011_dyn1.stream().map(s -> (s.get("chjstzqrjeyqrgxsd") != null) ? new BigDecimal(s.get("chjstzqrjeyqrgxsd").toString()) : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
					sumbtzlrfpqrjesyje = sumbtzlrfpqrjesyje.add(btzlrfpqrjesyje);
					sumbtzqsqrjeyqrgxsd = sumbtzqsqrjeyqrgxsd.add(btzqsqrjeyqrgxsd);
					sumchjstzqrjeyqrgxsd = sumchjstzqrjeyqrgxsd.add(chjstzqrjeyqrgxsd);
				}
				for (Map<Object, Object> objectObjectMap : tccit_qysds_a107011) {
					// Only the row with ewblxh "8" receives the totals. The sums are computed only
					// when the A107011 list itself is not empty.
					if ("8".equals(objectObjectMap.get("ewblxh"))) {
						objectObjectMap.put("sumbtzlrfpqrjesyje", sumbtzlrfpqrjesyje);
						objectObjectMap.put("sumbtzqsqrjeyqrgxsd", sumbtzqsqrjeyqrgxsd);
						objectObjectMap.put("sumchjstzqrjeyqrgxsd", sumchjstzqrjeyqrgxsd);
					}
				}
			}
		}
	}


	/**
	 * ccxws的处理
	 *
	 * @param message
	 * @param returnMap
	 * @param templateId
	 */
	private void dealCcxws(MessageSend message, Map<Object, Object> returnMap, Long templateId){
		//根据业务id查询对应的申报汇总数据
		Map<String, String> metaDataMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
		// Unlike dealOtherTaxType, this filter always compares sbbid as a string.
		QFilter sbbIdFilter = new QFilter("sbbid", "=", message.getBusinessid());
		if (metaDataMap != null && !metaDataMap.isEmpty()) {
			// The values of the template metadata map are entity ids. Each one except the header
			// is queried and stored under its own id.
			for (Map.Entry<String, String> item : metaDataMap.entrySet()) {
				String entityId = item.getValue();
				if (!ENTITY_ID.equals(entityId)) {
					List<Map<String, String>> dataList = queryDataList(entityId,new QFilter[]{sbbIdFilter});
					returnMap.put(entityId, dataList);
				}
			}
		}

		//判断是否支持ccxws申报接口
		String businesstype = message.getBusinesstype();
		long sbbId = Long.parseLong(message.getBusinessid());

		// The declaration channel of this sbb decides the supplier. An unsupported supplier leaves
		// supportEnum null, and both interface fetches below are then skipped.
		DynamicObject channelObj = CommonInfoUtil.getChannel(sbbId);
		CcxwsInterfaceSupportEnum supportEnum = CcxwsInterfaceSupportEnum.valueOfSupplier(SupplierEnum.valueOfId(channelObj.getLong("declarechannel.id")));
		if (supportEnum!=null) {
			// Processed declaration data is fetched only for the business types that this supplier
			// lists as supported.
			if (supportEnum.getTypes().contains(businesstype)){
				//获取申报接口数据
				TaxResult declareData = DeclareDataServiceHelper.getProcessedDeclareData(null, sbbId);
				String mse = ResManager.loadKDString("获取数据失败，请稍后重试，或联系技术人员。", "SbbCollection_0", "taxc-tsate-mservice");
				// If this check throws, the exception reaches doBusiness, which then returns null
				// for the whole message.
				ServiceHelperBaseUtils.checkTaxResultAndThrowEx(declareData, "200", mse);
				Object data = declareData.getData();
				// Logging is wrapped on its own, so a serialisation problem cannot stop the data
				// from being stored.
				try {
					JSONObject declareDataJson = JSON.parseObject(JSON.toJSONString(data));
					logger.info("ccxws 接口取数 zbData={}", declareDataJson.getString("zbData"));
					logger.info("ccxws 接口取数 jmData={}", declareDataJson.getString("jmData"));
				} catch (Exception e) {
					logger.info("打印日志异常 error={}", ExceptionUtils.getExceptionStackTraceMessage(e));
				}
				// Stored raw under "declareData". This key differs in case from the "declaredata"
				// key written by collectionDeclareData.
				returnMap.put("declareData",data);
			}
		}
		//获取源端数据
		if (supportEnum!=null) {
			// Tax source detail is fetched only for business types in the supplier's source type
			// list.
			if (supportEnum.getSourceTypes().contains(businesstype)){
				//获取税源接口数据
				TaxResult<Map<String, List<Map<String, Object>>>> sourceData = CcxwsTaxSourceDetailServiceHelper.getTaxSourceDetailBySbbId(sbbId);
				ServiceHelperBaseUtils.checkTaxResultAndThrowEx(sourceData, "200", ResManager.loadKDString("获取税源数据失败，请稍后重试，或联系技术人员。", "SbbCollection_1", "taxc-tsate-mservice"));
				logger.info("ccxws 税源接口取数 sourceData={}", JSON.toJSONString(sourceData.getData()));
				returnMap.put("ccxwstaxsource",sourceData.getData());
			}
		}

		// Holds a comma-separated list of source form ids for this business type. It is blank when
		// there are none.
		String sourceInfoFormId = CcxwsSourceInfoEnums.getFormIdByType(businesstype);
		if (StringUtils.isNotBlank(sourceInfoFormId)) {
			String[] sourceFormIds = sourceInfoFormId.split(",");
			// Source tables are filtered with sbbid as a Long.
			QFilter sourceFilter = new QFilter("sbbid","=",Long.valueOf(message.getBusinessid()));
			for (String formId : sourceFormIds) {
				List<Map<String, String>> dataList = querySourceInfoList(formId,new QFilter[]{sourceFilter});
				// Only the stamp-duty source list adds its yhs_* totals to the shared map.
				if ("tcret_yhs_tax_source_info".equals(formId)) {
					if (dataList != null && dataList.size() >0){
					  //计算总税费
					  sumYhs(dataList,returnMap);
					}
				}
				returnMap.put(formId, dataList);
			}
		}

		// This post hook is keyed by business type, not by template type.
		FilterProxy.instance().post(businesstype,message.getBusinessid(),returnMap);
	}

	/**
	 * Returns one string map per source row. It adds derived keys for rates, item names, entry
	 * JSON, hire area and bqybts, plus deduction display fields for yhs rows.
	 */
	private List<Map<String, String>> querySourceInfoList(String entityId,QFilter[] filters){
		logger.info("获取税源结果集entityid:" + entityId);
		List<Map<String, String>> dataList = new ArrayList<>();
		EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
		if(null == entityInfo ){
			return dataList;
		}
		//判断是否有基础资料字段 需要重新组装查询字段
		buildBaseDataFileds(entityId, entityInfo);
		DynamicObjectCollection collection;
		//带分录的实体需加载完整数据
		Set<String> hasBodyEntities = Arrays.asList("tcret_pbt_tds_sum,tcret_pbt_fcs_price_sum,tcret_pbt_fcs_hire_sum".split(",")).stream().collect(Collectors.toSet());
		if(hasBodyEntities.contains(entityId)){

			DynamicObject[] headers = BusinessDataServiceHelper.load(entityId, entityInfo.getAllFields(), filters);
			collection = new DynamicObjectCollection();
			Collections.addAll(collection, headers);
		}else {
			collection = QueryServiceHelper.query(entityId, entityInfo.getAllFields(), filters);
		}
		if (collection == null || collection.isEmpty()) {
			return dataList;
		}

		if (CollectionUtils.isNotEmpty(collection)) {
			Map<Long, DynamicObject> taxItemMap = new HashMap<>();
			Map<Long, DynamicObject> subtaxitemMap = new HashMap<>();
			Map<String, String> itemMap = new HashMap<>();
			// Lookup maps are filled only for the stamp-duty source entity and stay empty for
			// every other entity.
			if ("tcret_yhs_tax_source_info".equals(entityId)) {
					List<Long> subtaxitemIds = (List<Long>)collection.stream().filter(o -> EmptyCheckUtils.isNotEmpty(o.getLong("subtaxitem"))).map(o -> o.getLong("subtaxitem")).collect(Collectors.toList());
					DynamicObjectCollection subtaxitems = QueryServiceHelper.query("tpo_tcsd_bizdef_entry", "id,projectname,number", new QFilter[] { new QFilter("id", "in", subtaxitemIds) });
					if (CollectionUtils.isNotEmpty(subtaxitems)){
						subtaxitems.stream().forEach(o -> {
							DynamicObject object1 = subtaxitemMap.put(o.getLong("id"), o);
						});
					}

					// Loads every tax rate entry, because it has no filter, keyed by id so that a
					// row's taxitem id resolves to its number and rate.
					DynamicObjectCollection taxItems = QueryServiceHelper.query("tpo_tcsd_taxrateentry", "id,name,taxrate, number", null);
					if (CollectionUtils.isNotEmpty(taxItems)){
						taxItems.stream().forEach(o -> {
							DynamicObject object1 = taxItemMap.put(o.getLong("id"), o);
						});
					}

					// Keyed by item number, so the tax item name is reached through the tax rate
					// entry's number.
					DynamicObjectCollection items = QueryServiceHelper.query("tsate_yhs_taxitem", "name,number", null);
					if (CollectionUtils.isNotEmpty(items)){
					   items.stream().forEach(o -> {
							String object1 = itemMap.put(o.getString("number"), o.getString("name"));
					    });
					}
			}

			for (DynamicObject dObject : collection) {
				Map<String, String> map = new HashMap<>(entityInfo.getFieldList().size());
				BigDecimal ynse = BigDecimal.ZERO;
				BigDecimal jmse = BigDecimal.ZERO;
				BigDecimal yjse = BigDecimal.ZERO;

				// Adds the serialised entry rows before the field loop fills in the header fields.
				buildSouceEntityInfos(dObject,entityId,map);
				for (EntityField field : entityInfo.getFieldList()) {
					Object obj = dObject.get(field.getFieldId());
					// Every value is stored as the formatted string that dataFormatPreSave returns
					// for that field.
					map.put(field.getFieldId(), TemplateUtils.dataFormatPreSave(obj, field));

					String fieldId = field.getFieldId();
					if (FHC_BODY_ENTITY.equals(entityId)){
						//判断是否有分录数据，重新计算总面积
						if ("rententryentity".equals(fieldId)){
							DynamicObjectCollection rententryentity = dObject.getDynamicObjectCollection("rententryentity");
							if (CollectionUtils.isEmpty(rententryentity)){
								continue;
							}
							//计算总面积
							buildSumHireArea(rententryentity, map);
						}
					}

					// Each of the three amounts is taken only if the field is listed and the value
					// is non-empty; otherwise it stays zero.
					if ("ynse".equals(field.getFieldId()) && EmptyCheckUtils.isNotEmpty(dObject.get("ynse"))) {
						ynse = dObject.getBigDecimal("ynse");
					}

					if ("deducttax".equals(field.getFieldId()) && EmptyCheckUtils.isNotEmpty(dObject.get("deducttax"))) {
						jmse = dObject.getBigDecimal("deducttax");
					}

					if ("yjse".equals(field.getFieldId()) && EmptyCheckUtils.isNotEmpty(dObject.get("yjse"))) {
						yjse = dObject.getBigDecimal("yjse");
					}

					if (field.getFieldId().equals("taxitem")) {
						// Resolves the name in two steps: first the rate entry id to its number,
						// then the number to the yhs item name.
						map.put("taxitem_name", itemMap.get(taxItemMap.get(obj).getString("number")));
						String rate = taxItemMap.get(obj).getString("taxrate");
						// "3‰" becomes "0.003", "5%" becomes "0.05", and a bare "6" becomes
						// "0.06". A text such as "0.5" fails isNumeric and is kept as it is.
						// Dividing by 1000 or 100 always terminates, so divide needs no scale.
						if (StringUtils.isNotBlank(rate) && rate.contains("‰")) {
							map.put("taxitem_taxrate", new BigDecimal(rate.replace("‰", "")).divide(new BigDecimal(1000)).toString());
						} else if (StringUtils.isNotBlank(rate) && rate.contains("%")) {
							map.put("taxitem_taxrate", new BigDecimal(rate.replace("%", "")).divide(new BigDecimal(100)).toString());
						} else if (StringUtils.isNotBlank(rate) && isNumeric(rate)) {
							map.put("taxitem_taxrate", new BigDecimal(rate).divide(new BigDecimal(100)).toString());
						} else {
							map.put("taxitem_taxrate", rate);
						}
					}

					// Applies the same conversion to the row's own taxrate, stored as taxrate_t.
					if (field.getFieldId().equals("taxrate")) {
						String rate = dObject.getString("taxrate");
						if (StringUtils.isNotBlank(rate) && rate.contains("‰")) {
							map.put("taxrate_t", new BigDecimal(rate.replace("‰", "")).divide(new BigDecimal(1000)).toString());
						} else if (StringUtils.isNotBlank(rate) && rate.contains("%")) {
							map.put("taxrate_t", new BigDecimal(rate.replace("%", "")).divide(new BigDecimal(100)).toString());
						} else if (StringUtils.isNotBlank(rate) && isNumeric(rate)) {
							map.put("taxrate_t", new BigDecimal(rate).divide(new BigDecimal(100)).toString());
						} else {
							map.put("taxrate_t", rate);
						}
					}

					// The subtaxitem name is added only when the id was found in the lookup.
					if (field.getFieldId().equals("subtaxitem") && subtaxitemMap.containsKey(obj)) {
						map.put("subtaxitem_name", subtaxitemMap.get(obj).getString("projectname"));
					}
				}

				// Tax still due equals payable minus relief minus prepaid, e.g. 100 − 20 − 30 =
				// 50. toPlainString keeps the result out of exponent notation.
				BigDecimal bqybts = ynse.subtract(jmse).subtract(yjse);
				map.put("bqybts", bqybts.toPlainString());
				if ("tcret_yhs_tax_source_info".equals(entityId)) {
					// deductioncode must hold a numeric id, because it goes through Long.valueOf.
					DynamicObject object = QueryServiceHelper.queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("deductioncode")))});
					dealJmxzdm(map, object);
				}

				dataList.add(map);
			}
		}
		logger.info("获取税源表数据:" + dataList);
		return dataList;
	}

	/**
	 * 设置源端分录数据
	 * @param dObject
	 * @param entityId
	 * @param map
	 */
	private void buildSouceEntityInfos(DynamicObject dObject, String entityId,Map<String, String> map) {
		//查询entity实体的配置
		CcxwsSourceEntrieEnums sourceEntrieInfo = CcxwsSourceEntrieEnums.getSourceEntrieInfo(entityId);
		if (sourceEntrieInfo==null){
			return;
		}
		DynamicObjectCollection entries = dObject.getDynamicObjectCollection(sourceEntrieInfo.getEntriesNumber());
		if (CollectionUtils.isEmpty(entries)){
			return;
		}
		String[] fields = sourceEntrieInfo.getFields().split(",");
		String decimalFields = sourceEntrieInfo.getDecimalFields();
		List<Map<String, String>> entryInfos = new ArrayList<>();
		entries.stream().forEach(entry->{
			Map<String, String> entryMap = new HashMap<>(16);
			 Stream.of(fields).forEach(filed->{
				// Decimal membership is a substring test on the comma-separated config string.
				// Decimal fields are written with toPlainString and all others as strings.
				if (decimalFields.contains(filed)) {
					entryMap.put(filed, entry.getBigDecimal(filed).toPlainString());
				}else{
					entryMap.put(filed, entry.getString(filed));
				}
			});
			entryInfos.add(entryMap);
		});
		// Stored as a JSON array string, so the row map keeps only string values.
		map.put("entryInfos",JSON.toJSONString(entryInfos));
	}

	/**
	 * Sums hirearea over the rent entries, e.g. 30.5 + 20 gives "50.5".
	 */
	private void buildSumHireArea(DynamicObjectCollection rententryentity, Map<String, String> map) {
		BigDecimal sumHireArea = BigDecimal.ZERO;
		for (DynamicObject hireObject:rententryentity) {
			BigDecimal hireArea = hireObject.getBigDecimal("hirearea");
			sumHireArea = hireArea.add(sumHireArea);
		}
		map.put("sumHireArea",sumHireArea.toPlainString());
	}

	private void buildBaseDataFileds(String entityId, EntityInfo entityInfo) {
		// Holds a comma-separated list of extra base data fields for the entity, or is blank when
		// there are none.
		String fileds = BaseDataFieldEnums.getFiledsByEntityId(entityId);
		if(StringUtils.isNotBlank(fileds)){
			// Appends the fields to the select string and adds plain EntityField entries that
			// carry only the entity id and field id, so the row loops read them too.
			StringBuilder nobaseDataFields = new StringBuilder(entityInfo.getAllFields());
			entityInfo.setAllFields(nobaseDataFields.append(",").append(fileds).toString());
			String[] fieldNames = fileds.split(",");
			List<EntityField> fieldList = entityInfo.getFieldList();
			for (String name : fieldNames) {
				EntityField field = new EntityField();
				field.setEntityId(entityId);
				field.setFieldId(name);
				fieldList.add(field);
			}
			entityInfo.setFieldList(fieldList);
		}
	}

	/**
	 * 处理减免性质展示名称
	 *
	 * @param map
	 * @param object
	 */
	private void dealJmxzdm(Map<String, String> map, DynamicObject object) {
		// With a deduction row, the code keys carry the "00" prefix. jmsxdm is set only when
		// secondcode is non-empty, and an empty clause counts as "".
		if (null != object) {
			map.put("hmc", ZERO_PREFIX + object.getString("number"));
			map.put("jsxzdm", ZERO_PREFIX + object.getString("number"));
			map.put("jsxzmc",object.getString("name"));
			String jmsxdm = "";
			if(StringUtils.isNotEmpty(object.getString("secondcode"))){
				jmsxdm = object.getString("secondcode");
				map.put("jmsxdm", jmsxdm);
			}
			String policycaluse = object.getString("policycaluse");
			if (StringUtils.isEmpty(policycaluse)){
				policycaluse="";
			}
			map.put("jmxzmc", object.getString("policyname") + policycaluse);
			if (StringUtils.isNotBlank(jmsxdm)) {
				// Joins the parts with '|'. For example, number "123", no secondcode, policy "P"
				// and name "N" give "00123|P|N".
				map.put("jmxzdm_mc", ZERO_PREFIX + object.getString("number") + VERTICAL_LINE + jmsxdm + VERTICAL_LINE + object.getString("policyname") + policycaluse + VERTICAL_LINE + object.getString("name"));
			} else {
				map.put("jmxzdm_mc", ZERO_PREFIX + object.getString("number") + VERTICAL_LINE + object.getString("policyname") + policycaluse + VERTICAL_LINE + object.getString("name"));
			}
		} else {
			// Without a deduction row, the row's own name is used for hmc.
			map.put("hmc", map.get(EWBLNAME));
		}
	}

	/**
	 * Reads the rows of a declaration entity ordered by ewblxh into string maps. It adds derived
	 * display keys per entity and an integer orderno, then sorts by that orderno.
	 */
	private List<Map<String, String>> queryDataList(String entityId,QFilter[] filters){
		logger.info("获取申报表结果集entityid:" + entityId);
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
		if(null == entityInfo ){
			return dataList;
		}
		//判断是否有基础资料字段 需要重新组装查询字段
		buildBaseDataFileds(entityId, entityInfo);
		DynamicObjectCollection collection = QueryServiceHelper.query(entityId,entityInfo.getAllFields(),filters,EWBLXH);
		if(collection == null || collection.isEmpty()){
			return dataList;
		}

		//枚举信息
		String ewblxh;
		// Maps ewblxh combo values to their labels, used to fill blank row names.
		Map<String, String> ewbMap = MetadataUtil.getComboItemsMap(entityId, EWBLXH);
		for(DynamicObject dObject : collection){
			Map<String, String> map = new HashMap<>(entityInfo.getFieldList().size());
			ewblxh = dObject.getString(EWBLXH);
			for(EntityField field : entityInfo.getFieldList()){
				Object obj = dObject.get(field.getFieldId());
				map.put(field.getFieldId(), TemplateUtils.dataFormatPreSave(obj, field));
				//处理枚举
				dealComboType(dObject, map, field);
			}
			// A missing or blank row name is replaced by the ewblxh label.
			if ("".equals(map.getOrDefault(EWBLNAME, "").trim())) {
				map.put(EWBLNAME, ewbMap.get(ewblxh));
			}
			// orderno is normally the text before the first "=" in ewblxh, so "12" gives "12" and
			// "12=x" gives "12". Row "23a" of fb2 is forced to "38".
			if ("tcvat_ybnsr_fb2".equals(entityId) && "23a".equals(ewblxh)) {
				map.put("orderno", "38");
			} else {
				map.put("orderno", ewblxh.split("=")[0]);
			}


			if(TCVAT_YBNSR_JSXM.equals(entityId) || TCVAT_YBNSR_MSXM.equals(entityId)){
				// swsxdm must hold a numeric deduction id, because it goes through Long.valueOf.
				DynamicObject object = QueryServiceHelper.queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get(SWSXDM)))});
				//处理减免性质展示名称
				dealJmxzdm(map, object);
			}

			if (TCVAT_SB_FJSF.equals(entityId) || "tcvat_prepay_flzl".equals(entityId)) {
				dealFjsJmxzDm(map);
			}

			if ("tccit_qysds_ext_dyn".equals(entityId) || "tccit_qysds_ext_dyn2".equals(entityId)) {
				// item must be a numeric id. When no tree node matches, itemname is set to "".
				DynamicObject object = QueryServiceHelper.queryOne("tpo_discount_tree", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("item")))});
				if (null != object) {
					map.put("itemname", object.getString("name"));
				} else {
					map.put("itemname", "");
				}
			}

			// get cpmc
			if (Arrays.asList(new String[]{"tcvat_ybnsr_trccfhdncp", "tcvat_ybnsr_gjncpyyscjy"}).contains(entityId)) {
				// cpmc and hyncpmc must be numeric ids. cpmc becomes "number|name", and hyncpmc
				// becomes just the name.
				DynamicObject object = QueryServiceHelper.queryOne("tcvat_ncp_declare_name", "number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("cpmc")))});
				if (null != object) {
					map.put("cpmc_num_name", object.getString("number")+"|"+object.getString("name"));
				}
				DynamicObject object1 = QueryServiceHelper.queryOne("tcvat_ncp_declare_name", "name", new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("hyncpmc")))});
				if (null != object1) {
					map.put("hyncpmc_name", object1.getString("name"));
				}
			}

		  //get cpmc for gjncpzjxshd
		  if ("tcvat_ybnsr_gjncpzjxshd".equals(entityId)) {
			DynamicObject object = QueryServiceHelper.queryOne("tcvat_ncp_declare_name", "number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get("cpmc")))});
			if (null != object) {
			   map.put("cpmc_num_name", object.getString("number")+"|"+object.getString("name"));
			}
		  }
		  //处理高企信息表管辖科技局信息
		  if("tccit_qysds_a06779".equals(entityId)){
			// Both the techtype_id and taxoffice_id fields must be numeric. A missing lookup gives
			// an empty string.
			DynamicObject object1 = QueryServiceHelper.queryOne("tpo_tccit_bizdef","entry_detail.subnumber as number ,entry_detail.projectname as name", new QFilter[]{new QFilter("entry_detail.id", "=", Long.valueOf(map.get("techtype_id")))});
			DynamicObject object2 = QueryServiceHelper.queryOne("bastax_taxorgan","number,name", new QFilter[]{new QFilter("id","=",Long.valueOf(map.get("taxoffice_id")))});
			map.put("techtype_number",Optional.ofNullable(object1).map(s->s.getString("number")).orElseGet(()->""));
			map.put("taxoffice_name",Optional.ofNullable(object2).map(s->s.getString("name")).orElseGet(()->""));
		  }
			dataList.add(map);
		}

		// Any orderno that is not an integer, e.g. "23a" outside fb2, becomes "999". This lets the
		// sort parse every value and places such rows after those numbered below 999.
		dataList.forEach(item -> {
			String orderno = item.getOrDefault("orderno", "999");
			try {
				Integer.parseInt(orderno);
			} catch (NumberFormatException e) {
				e.getMessage();
				item.put("orderno", "999");
			}

		});

		// List.sort is stable, so rows with equal orderno keep their ewblxh query order.
		dataList.sort(Comparator.comparingInt(o -> Integer.parseInt(o.get("orderno"))));
		logger.info("获取申报表数据:" + dataList);
		return dataList;
	}

	private void dealComboType(DynamicObject dObject, Map<String, String> map, EntityField field) {
		// For combo fields, the label of the item whose value equals the raw value as a string is
		// added under fieldId_name. When nothing matches, no key is added.
		if ("Combo".equals(field.getFieldType())) {
			List<ValueMapItem> comboItems = field.getComboItems();
			if (CollectionUtils.isNotEmpty(comboItems)) {
				Optional<ValueMapItem> firstValue = comboItems.stream().filter(o -> StringUtils.equals(o.getValue(), String.valueOf(dObject.get(field.getFieldId())))).findFirst();
				if (firstValue.isPresent()) {
					map.put(field.getFieldId() + "_name", firstValue.get().getName().getLocaleValue());
				}
			}
		}
	}

	/**
	 * 附加税-处理 减免性质代码 、 备注
	 * @param map
	 */
	private void dealFjsJmxzDm(Map<String, String> map) {
		// jmxzdm must hold a numeric id. The number is stored without the "00" prefix, which
		// appears only in the composite string.
		DynamicObject object =  QueryServiceHelper.queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get(JMXZDM)))});
		if (null != object) {
			map.put("fjsjsxzdm", object.getString("number"));
			map.put("fjsjsxzdm_name", object.getString("name"));
			String fjsjmsxdm = "";
			if(StringUtils.isNotEmpty(object.getString("secondcode"))){
				fjsjmsxdm = object.getString("secondcode");
				map.put("fjsjmsxdm", fjsjmsxdm);
			}

			String policycaluse = object.getString("policycaluse");
			if (StringUtils.isEmpty(policycaluse)){
				policycaluse="";
			}
			// The composite is number|secondcode|policy+clause|name, and the secondcode segment is
			// left out when secondcode is blank.
			if(StringUtils.isNotBlank(fjsjmsxdm)){
				map.put("fjsjmxzdm_mc", ZERO_PREFIX + object.getString("number") + VERTICAL_LINE + fjsjmsxdm + VERTICAL_LINE + object.getString("policyname") +  policycaluse + VERTICAL_LINE + object.getString("name"));
			}else {
				map.put("fjsjmxzdm_mc", ZERO_PREFIX + object.getString("number") + VERTICAL_LINE + object.getString("policyname") +  policycaluse + VERTICAL_LINE + object.getString("name"));
			}
			map.put("fjspolicyname",object.getString("policyname")+policycaluse);
		}

		// When present, the id is overwritten with the deduction number. If no deduction row
		// matches, the key is removed.
		if (map.containsKey(SDQYJMXZDM)) {
			DynamicObject sdqyObject =  QueryServiceHelper.queryOne(TPO_TAXDEDUCTION, "number,name,policyname,policycaluse,secondcode",new QFilter[]{new QFilter("id", "=", Long.valueOf(map.get(SDQYJMXZDM)))});

			if(null != sdqyObject){

				map.put("sdqyjmxzdm", sdqyObject.getString("number"));
				map.put("sdqyjmxzdm_name", sdqyObject.getString("name"));
				String sdqyjmsxdm = "";
				if(StringUtils.isNotEmpty(sdqyObject.getString("secondcode"))){
					sdqyjmsxdm = sdqyObject.getString("secondcode");
					map.put("sdqyjmsxdm", sdqyjmsxdm);
				}
				String policycaluse = sdqyObject.getString("policycaluse");
				if (StringUtils.isEmpty(policycaluse)){
					policycaluse="";
				}
				if(StringUtils.isNotBlank(sdqyjmsxdm)){
					map.put("sdqyjmxzdm_mc", ZERO_PREFIX + sdqyObject.getString("number") + VERTICAL_LINE + sdqyjmsxdm + VERTICAL_LINE + sdqyObject.getString("policyname") +  policycaluse + VERTICAL_LINE + sdqyObject.getString("name"));
				}else{
					map.put("sdqyjmxzdm_mc", ZERO_PREFIX + sdqyObject.getString("number")+ VERTICAL_LINE  +sdqyObject.getString("policyname")+ policycaluse + VERTICAL_LINE + sdqyObject.getString("name"));
				}
			} else {
				map.remove(SDQYJMXZDM);
			}
		}
	}

	/**
	 * 计算总附加税
	 *
	 * @param dataList
	 */
	private void sumFjs(List<Map<String, String>> dataList) {
		BigDecimal ybzzs = BigDecimal.ZERO;
		BigDecimal mdse = BigDecimal.ZERO;
		BigDecimal ldtsbqkce = BigDecimal.ZERO;
		BigDecimal xejmje = BigDecimal.ZERO;
		for (Map<String, String> fjsMap : dataList) {
			if (!StringUtils.equals("1", fjsMap.get(EWBLXH)) && !StringUtils.equals("2", fjsMap.get(EWBLXH)) && !StringUtils.equals("3", fjsMap.get(EWBLXH))) {
				continue;
			}
			// Each of these cells must hold a numeric string for the BigDecimal constructor.
			ybzzs = ybzzs.add(new BigDecimal(fjsMap.get("ybzzs")));
			mdse = mdse.add(new BigDecimal(fjsMap.get("mdse")));
			ldtsbqkce = ldtsbqkce.add(new BigDecimal(fjsMap.get("ldtsbqkce")));
			xejmje = xejmje.add(new BigDecimal(fjsMap.get("xejmje")));
		}
		for (Map<String, String> fjsMap : dataList) {
			// 合计行
			if (!StringUtils.equals("9", fjsMap.get(EWBLXH))) {
				continue;
			}
			fjsMap.put("ybzzs", ybzzs.toString());
			fjsMap.put("mdse", mdse.toString());
			fjsMap.put("ldtsbqkce", ldtsbqkce.toString());
			fjsMap.put("xejmje", xejmje.toString());
			break;
		}
	}

	/**
	 * Every row adds to the grand totals. Rows also add to the aqsb or acsb totals according to
	 * declaretype, and any other type counts only in the grand totals. For example, ynse 10 (aqsb)
	 * and 5 (acsb) give aq 10, ac 5 and hj 15.
	 */
	private void sumYhs(List<Map<String, String>> dataList,Map<Object, Object> returnMap){
		BigDecimal acYnse = BigDecimal.ZERO;
		BigDecimal acDeducttax = BigDecimal.ZERO;
		BigDecimal acCalctaxamount = BigDecimal.ZERO;
		BigDecimal aqYnse = BigDecimal.ZERO;
		BigDecimal aqDeducttax = BigDecimal.ZERO;
		BigDecimal aqCalctaxamount = BigDecimal.ZERO;
		BigDecimal hjnse = BigDecimal.ZERO;
		BigDecimal hjdeducttax = BigDecimal.ZERO;
		BigDecimal hjcalctaxamount = BigDecimal.ZERO;
		for (Map<String, String> yhsMap : dataList) {
			hjnse = hjnse.add(new BigDecimal(yhsMap.get("ynse")));
			hjdeducttax = hjdeducttax.add(new BigDecimal(yhsMap.get("deducttax")));
			hjcalctaxamount = hjcalctaxamount.add(new BigDecimal(yhsMap.get("calctaxamount")));
			if (StringUtils.equals("aqsb", yhsMap.get("declaretype"))){
				aqYnse = aqYnse.add(new BigDecimal(yhsMap.get("ynse")));
				aqDeducttax = aqDeducttax.add(new BigDecimal(yhsMap.get("deducttax")));
				aqCalctaxamount = aqCalctaxamount.add(new BigDecimal(yhsMap.get("calctaxamount")));
			}else if (StringUtils.equals("acsb", yhsMap.get("declaretype"))){
				acYnse = acYnse.add(new BigDecimal(yhsMap.get("ynse")));
				acDeducttax = acDeducttax.add(new BigDecimal(yhsMap.get("deducttax")));
				acCalctaxamount = acCalctaxamount.add(new BigDecimal(yhsMap.get("calctaxamount")));
			}
		}

		// Stored as BigDecimal values under yhs_* keys in the shared map, not in the row list.
		returnMap.put("yhs_acynse", acYnse);
		returnMap.put("yhs_acdeducttax", acDeducttax);
		returnMap.put("yhs_accalctaxamount", acCalctaxamount);
		returnMap.put("yhs_aqynse", aqYnse);
		returnMap.put("yhs_aqdeducttax", aqDeducttax);
		returnMap.put("yhs_aqcalctaxamount", aqCalctaxamount);
		returnMap.put("yhs_hjynse", hjnse);
		returnMap.put("yhs_hjdeducttax", hjdeducttax);
		returnMap.put("yhs_hjcalctaxamount", hjcalctaxamount);
	}

	/**
	 * Accepts digits that start with 1-9, optionally followed by a dot and more digits. "6", "10"
	 * and "12.5" match; "0.5" and "0" do not.
	 */
	private static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[1-9]+\\.?[0-9]+");
		Pattern pattern2 = Pattern.compile("[1-9]+");
		Matcher isNum = pattern.matcher(str);
		Matcher isNum2 = pattern2.matcher(str);
		return isNum.matches() || isNum2.matches();
	}

	/**
	 * Adds the name of the tax authority chosen on the taxpayer record, then the org's top tax
	 * office under the sbsj_id, sbsj_number and sbsj_name keys.
	 */
	private static void dealTopTaxoffice(Map<Object, Object> map, Long orgId) {
		//取纳税人信息中填写的所属税务机关
		Object taxauthority = map.get("tcvat_nsrxx_1_taxauthority");
		if (taxauthority != null && StringUtils.isNotBlank(taxauthority.toString())) {
			String organNameById = BastaxTaxorgBusiness.getTaxOrganNameById(Long.valueOf(taxauthority.toString()));
			map.put("tcvat_nsrxx_1_taxauthority_name", organNameById);
		}
		TsateCommonConfig cfg = TsateCommonConfig.getInstance();
		// 根据组织查询上级税务局
		Map<Long, Long> taxOfficeIdMap = cfg.getTopTaxofficeId(Collections.singletonList(orgId));
		// Only the first top office id is used, and nothing is added when the config returns no
		// mapping or no office info.
		if (taxOfficeIdMap.size() > 0) {
			Long[] taxOfficeIdsids = taxOfficeIdMap.values().toArray(new Long[]{});
			Map<String, Object> info = cfg.getTaxofficeInfo(taxOfficeIdsids[0]);
			if (info != null) {
				// sub_key_sbsj_id
				map.put("sbsj_id", info.get("id"));
				// sub_key_sbsj_number
				map.put("sbsj_number", info.get("number"));
				// sub_key_sbsj_name
				map.put("sbsj_name", info.get("name"));
			}
		}
	}
}
