/*
 * Collection filter for template FR0002 that hides financial statement sheets not chosen in the
 * matching check report. For a checked sheet, pre reads the declaration's organization and tax
 * period, finds the message records for that organization and period, and collects the entity
 * tables of the check reports they select. The list is cached briefly per template and
 * declaration, and pre returns false when the sheet is absent from it; post does nothing.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.CacheUtil;

public class FilterFR0002 implements ISbbCollectionFilter {
	private static final String TCVVT_MESSAGE = "tcvvt_message";
	private static final String TCTB_DECLARE_MAIN = "tctb_declare_main";
	private static final String TCVVT_CHECK_REPORT = "tcvvt_check_report";
	/**
	 * Sheet entities this filter checks, joined by pipes; entityId is tested against the string
	 * with a substring match.
	 */
	private static final String checkEntity = "|tcvvt_finance_zcfzbxzzybq"+
			"|tcvvt_finance_syzqybdbyzx"+
			"|tcvvt_finance_lrbyzzxsr"+
			"|tcvvt_finance_xjllbzxkjzz"+
			"|tcvvt_finance_qykjzzfz";
	
	
	@Override
	public String name() {
		return "FR0002";
	}
	
	@Override
	public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
		if(!name().equals(templateId)) {
			return true;
		}
		if (!checkEntity.contains(entityId)) {
			return true;
		}
		
		String selectedSheets;
		// Key such as FR0002_123 for declaration 123; the built list is kept for 10 seconds, so
		// calls for sibling sheets within that window skip the three queries.
		String key = templateId+"_"+businessId;
		selectedSheets = (String) CacheUtil.get(key);
		if (selectedSheets==null) {
			QFilter qBusinessId = new QFilter("id", "=", Long.valueOf(businessId));
			/*
			 * 0、根据申报单id查询
			 * */
			DynamicObject declareObject = QueryServiceHelper.queryOne(TCTB_DECLARE_MAIN, "org,skssqq,skssqz", new QFilter[] { qBusinessId });
			//2、获取message单据 需要查询的列
			QFilter qOrg = new QFilter("orgid", "=", declareObject.getLong("org"));
		    QFilter qStartDate = new QFilter("startdate", "=",declareObject.getDate("skssqq"));
			QFilter qEndDate = new QFilter("enddate", "=", declareObject.getDate("skssqz"));
			DynamicObjectCollection messageObjects = QueryServiceHelper.query(TCVVT_MESSAGE,"reporttype,entryentity.selectid", new QFilter[] { qOrg, qStartDate, qEndDate });
			List<Long> subSelectIdList = messageObjects.stream().map(item -> {
				long subSelectId = item.getLong("entryentity.selectid");
				return subSelectId;
			}).collect(Collectors.toList());
			QFilter qSelectIds = new QFilter("id", "in", subSelectIdList);
	 		DynamicObjectCollection selects = QueryServiceHelper.query(TCVVT_CHECK_REPORT,"entitytable", new QFilter[] { qSelectIds });
	 		StringBuilder sb = new StringBuilder();
            // Pipes around every name let the later check match whole names only: tables x and y
            // give "|x|y|", which contains "|x|"; with no tables the string is "|" and every
            // checked sheet is hidden.
            sb.append("|");
	 		for (int i = 0; i < selects.size(); i++) {
				sb.append(selects.get(i).getString("entitytable"));
				sb.append("|");
	 		}
	 		selectedSheets = sb.toString();
			CacheUtil.put(key, selectedSheets, 10, TimeUnit.SECONDS);
		}

        // 对于验证表的判断，不在验证表里的页签，不显示
        if (!selectedSheets.contains("|"+entityId+"|")) {
            return false;
        }
		
		return true;
	}

	@Override
	public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {

	}

	
}
