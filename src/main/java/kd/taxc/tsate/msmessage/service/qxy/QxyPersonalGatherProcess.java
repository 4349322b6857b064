/*
 * Runs an employee-information gathering task against the QXY channel in steps driven by a shared
 * PersonalGatherTaskContext. channelStartDelcare resolves the taxpayer number, the QXY enterprise
 * id, the area code and the personal-tax account. It then builds the message with getBw, converts
 * it from XML to JSON, submits it and stores the returned task id against the task record.
 * channelRetriveDelcareStatus reads that stored id back, so it needs the start step to have run
 * first; on success it copies identity and submission states onto matching tiit_gather_personnel
 * rows. channelSyncPersonStatusAction downloads authentication states for the gathered people and
 * updates only idvalidstate.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.business.process.context.PersonalGatherTaskContext;
import kd.taxc.tsate.business.process.personalgatherprocess.AbstractPesonalGatherProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.XmlUtil;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyPersonalGatherApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.DownloadAuthenticationStateInfo;
import kd.taxc.tsate.msmessage.service.qxy.bean.EmployeeFeedbackInfo;
import kd.taxc.tsate.msmessage.service.qxy.bean.PersonInfo;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareEmployeeInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDownloadAuthenticationState;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepEmployeeFeedback;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyZjlxMapEnum;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCommonService;

public class QxyPersonalGatherProcess extends AbstractPesonalGatherProcessService {

	private static final Log logger = LogFactory.getLog(QxyPersonalGatherProcess.class);

	@Override
	public Object channelStartDelcare(PersonalGatherTaskContext ctx) {
		String nsrsbh = ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
		String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		String qxyDq = QxyCommonService.getQxyAreaCodeByOrgId(ctx.getOrgId());
		String accountId = TsateQxyGsAccountBusiness.getAccountId(aggOrgId, qxyDq, null);
		// The account check comes before the message is built, so no message is generated or
		// logged for an organization without a configured account.
		if(StringUtils.isEmpty(accountId)) {
		    ctx.setTaskFail(true);
			ctx.setTaskMsg(ResManager.loadKDString("企享云个税账号不存在，请检查个税税局登录配置是否维护正确。", "QxyPersonalGatherProcess_0", "taxc-tsate-mservice", new Object[] {}));
			ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
			return null;
		}
		// 第一步：获取报文
		String xmlBwStr = getBw(ctx);
		if (StringUtils.isEmpty(xmlBwStr)) {
            ctx.setTaskFail(true);
            ctx.setTaskMsg(ResManager.loadKDString("报文生成失败。", "QxyPersonalGatherProcess_1", "taxc-tsate-mservice", new Object[] {}));
            ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
		    return null;
		}
		TsateDeclareRecordBusiness.dealDetailLog(xmlBwStr, ctx.getTaskRecordId());//记录报文到日志表

		// The API receives the JSON form of the parsed XML, not the raw XML that was logged on the
		// line above.
		Object bwMap = XmlUtil.parseXmlString(xmlBwStr);
		String bw = JSON.toJSONString(bwMap);

		TaxResult<RepDeclareEmployeeInfoData> result = QxyPersonalGatherApi.declareEmployeeInfo(aggOrgId, accountId, bw);
		if (!result.isSuccess()) {
			ctx.setTaskFail(true);
			ctx.setTaskMsg(result.getMessage());
			ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
		    return null;
		}
		//保存任务id
		RepDeclareEmployeeInfoData taskData = result.getData();
		String taskId = taskData.getTaskId();
		
		// The task id is keyed by the task record id with the other two keys null, and
		// channelRetriveDelcareStatus queries with exactly that key and nulls, so both calls must
		// change together.
		TsateRequestInfoBusiness.saveRequestId(taskId, ctx.getTaskRecordId().toString(), null, null);
		return null;
	}

	
	@Override
	public Object channelRetriveDelcareStatus(PersonalGatherTaskContext ctx) {
		String nsrsbh = ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
		String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		String qxyArea = QxyCommonService.getQxyAreaCodeByOrgId(ctx.getOrgId());
		String accountId = TsateQxyGsAccountBusiness.getAccountId(aggOrgId, qxyArea, null);
		Long taskRecordId = ctx.getTaskRecordId();
		// 中间表上的请求id
		String taskId = TsateRequestInfoBusiness.queryOneRequesdId(taskRecordId + "", null, null);
		
		TaxResult<RepEmployeeFeedback> result = QxyPersonalGatherApi.getEmployeeInfoFeedback(aggOrgId, accountId, taskId);
		// Short-circuit evaluation means getData() is read only after isSuccess() is true. Any
		// status other than FAILD or SUCCESS skips both branches and returns null without touching
		// the context.
		if (!result.isSuccess() || QxyBusinessStatusEnum.FAILD == result.getData().getTaskStauts()) {
            ctx.setTaskFail(true);
            ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
			ctx.setTaskMsg(result.getMessage());
		    return null;
		}
		// 任务成功时同步身份证有效状态、申报状态
		if (QxyBusinessStatusEnum.SUCCESS == result.getData().getTaskStauts()) {
			ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.SUCCESS);
		    StringBuilder declareFailMsg = new StringBuilder();
			// Collectors.toMap throws IllegalStateException if two feedback entries carry the same
			// card number, so card numbers must be unique in the feedback list.
			Map<String, EmployeeFeedbackInfo> feedbackInfosMap = result.getData().getFeedbackList().stream()
					.collect(Collectors.toMap(item -> item.getZzhm(), item -> item));
			
			QFilter q = new QFilter("id", "in", ctx.getGatherIds());
			DynamicObject[] personalGatherDyns = BusinessDataServiceHelper.load("tiit_gather_personnel",
					"id,cardno,cardtype,idvalidstate,submissionstate", new QFilter[] { q });
			
			List<DynamicObject> needupdatePersonalGatherDyns = new ArrayList<>(10);
			for (DynamicObject personalGatherDyn : personalGatherDyns) {
				boolean changed = false;//是否需要更新数据
				
				String zjhm = personalGatherDyn.getString("cardno");
				String zjlx = personalGatherDyn.getString("cardtype");
				// Rows with no feedback entry for their card number are left out of the update
				// entirely.
				EmployeeFeedbackInfo feedbackInfo = feedbackInfosMap.get(zjhm);
				if (feedbackInfo != null) {
					String yzzt = feedbackInfo.getRzzt();
					// Example: rzzt "2" maps to idvalidstate "1". Rzzt "0" or "9" ignores the map
					// and becomes "1" for card type "1" and "4" for any other card type.
					String kdsfyzzt = SFYZZT_MAP.get(yzzt);
					if("0".equals(yzzt) || "9".equals(yzzt)) {//待实名采集或临时状态，按证件类型映射不同代码
						if("1".equals(zjlx)) {
							kdsfyzzt = "1";
						}else {
							kdsfyzzt = "4";
						}
					}
					// An unmapped code leaves idvalidstate as it was.
					if(StringUtils.isNotEmpty(kdsfyzzt)) {
						personalGatherDyn.set("idvalidstate", kdsfyzzt);
						changed = true;
					}
	                
					// Example: upstream sbzt "3" writes submissionstate "3" and "4" writes "2". A
					// code missing from BSZT_MAP leaves the stored state unchanged.
					String sbzt = BSZT_MAP.get(feedbackInfo.getSbzt());
					if(StringUtils.isNotEmpty(sbzt)) {
						personalGatherDyn.set("submissionstate", sbzt);
						changed = true;
					}
					if(changed) {
						needupdatePersonalGatherDyns.add(personalGatherDyn);
					}
					
					//申报失败信息
                    String ryFailmsg = feedbackInfo.getFailMsg();
                    if(StringUtils.isNotEmpty(ryFailmsg)) {
						// Messages are appended with no separator, so several people's failures
						// run together in one string.
						declareFailMsg.append(ryFailmsg);//多人的申报结果合并
                    }
				}
			}
			// Only rows where at least one field was set are saved, in a single batch update.
			if(needupdatePersonalGatherDyns.size() > 0) {
				SaveServiceHelper.update(needupdatePersonalGatherDyns.toArray(new DynamicObject[0]));
			}
			// The joined failure text replaces the task message only when it is non-empty, and the
			// task status stays SUCCESS either way.
			if (declareFailMsg.length() > 0) {
				ctx.setTaskMsg(declareFailMsg.toString());
			}
		}
		return null;
	}
	
	/**
     * 上游接口状态标识，1已申报，2已认证-0未申报，未认证-1待申报，待认证-2已申报，待认证-3已申报，已认证
     */
    private static final Map<String, String> BSZT_MAP = new LinkedHashMap<String, String>() {{
        // Keys are upstream sbzt codes and values are submissionstate codes, so the two numbering
        // schemes differ: upstream "4" is stored as "2".
        put("1", "0");//未申报
        put("2", "1");//待申报
        put("3", "3");//已申报
        put("4", "2");//待认证
    }};

	
	/**
	 * 上游接口状态标识:0:待实名采集，1：待补传，2：待认证，3：通过，4:拒绝 ，9：临时
	 */
	private static final Map<String, String> SFYZZT_MAP = new LinkedHashMap<String, String>() {{
		// In this class the "0" and "9" entries are always replaced by the card-type rule.
		put("0", "1");
		// Upstream "1" and "3" both become "2", "2" becomes "1" and "4" becomes "0". Any code not
		// listed yields null, and the caller treats null as "leave unchanged".
		put("1", "2");
		put("2", "1");
		put("3", "2");
		put("4", "0");
		put("9", "1");
	}};
	

	@Override
	public Object channelSyncPersonStatusAction(PersonalGatherTaskContext ctx) {
		String nsrsbh = ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
		String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		List<PersonInfo> personInfos = getListPersonInfo(ctx.getGatherIds());
		String qxyDq = QxyCommonService.getQxyAreaCodeByOrgId(ctx.getOrgId());
		String accountId = TsateQxyGsAccountBusiness.getAccountId(aggOrgId, qxyDq, null);
		
		TaxResult<RepDownloadAuthenticationState> result = QxyPersonalGatherApi.downloadAuthenticationState(aggOrgId, accountId, personInfos);
		if (!result.isSuccess()) {
		    ctx.setTaskFail(true);
            ctx.setTaskMsg(result.getMessage());
            ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
		    return null;
		}
		
		List<DownloadAuthenticationStateInfo> stateList = result.getData().getStateList();
		// Duplicate card numbers in stateList make toMap throw, as in the feedback mapping above.
		Map<String, DownloadAuthenticationStateInfo> stateInfosMap = stateList.stream().collect(Collectors.toMap(item -> item.getZzhm(), item -> item));
		
		QFilter q = new QFilter("id", "in", ctx.getGatherIds());
		DynamicObject[] personalGatherDyns = BusinessDataServiceHelper.load("tiit_gather_personnel",
				"id,cardno,idvalidstate,submissionstate", new QFilter[] { q });
		
		List<DynamicObject> needupdatePersonalGatherDyns = new ArrayList<>(10);
		for (DynamicObject personalGatherDyn : personalGatherDyns) {
			
			String zjhm = personalGatherDyn.getString("cardno");
			DownloadAuthenticationStateInfo feedbackInfo = stateInfosMap.get(zjhm);

			if (feedbackInfo != null) {
				
				// The decoded UTF-8 text is split on commas. Each part's position is the key into
				// yzztIndexToKdCodeMap, so the order of the parts and the map keys must stay
				// aligned.
				String yzztBase64 = "6aqM6K+B6YCa6L+HLOmqjOivgeS4jemAmui/hyzpqozor4HkuK0s5pqC5LiN6aqM6K+B";
				
				String [] yzztArray = new String(Base64.getDecoder().decode(yzztBase64), StandardCharsets.UTF_8).split(",");
				Map<Integer,String> yzztIndexToKdCodeMap = new HashMap<Integer,String>(8);
				yzztIndexToKdCodeMap.put(0,"2");
				yzztIndexToKdCodeMap.put(1,"3");
				yzztIndexToKdCodeMap.put(2,"1");
				yzztIndexToKdCodeMap.put(3,"4");
				
				String yzzt = feedbackInfo.getYzzt();
				// "0" is the fallback when the upstream state contains none of the decoded parts.
				String kdYzzt = "0";
				// Matching uses contains and stops at the first hit, so earlier parts take
				// precedence. Example: a state containing part 1 but not part 0 yields "3".
				for(int i = 0 ; i < yzztArray.length ; i++) {
					if(yzzt.contains(yzztArray[i])) {
						kdYzzt = yzztIndexToKdCodeMap.get(i);
						break;
					}
				}
				
				// A row is queued only when the derived code differs from the stored idvalidstate,
				// which keeps unchanged rows out of the save.
				if(!kdYzzt.equals(personalGatherDyn.getString("idvalidstate"))) {
					personalGatherDyn.set("idvalidstate", kdYzzt);
					needupdatePersonalGatherDyns.add(personalGatherDyn);
				}
			}
		}
		if(needupdatePersonalGatherDyns.size() > 0) {
			SaveServiceHelper.update(needupdatePersonalGatherDyns.toArray(new DynamicObject[0]));
		}
		logger.info("修改个人状态数量：{}",needupdatePersonalGatherDyns.size());
		ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.SUCCESS);
		return null;
	}
	
	/**
	 * Builds the request list in the order load returns rows, not in gatherIds order. A card type
	 * that QxyZjlxMapEnum cannot map is sent as a null zzlx.
	 */
	private List<PersonInfo> getListPersonInfo(List<Long> gatherIds) {
		List<PersonInfo> list = new ArrayList<>(gatherIds.size());
		
		QFilter q = new QFilter("id", "in", gatherIds);
		DynamicObject[] personalGatherDyns = BusinessDataServiceHelper.load("tiit_gather_personnel",
				"id,name,cardno,cardtype,idvalidstate,submissionstate", new QFilter[] { q });
		
		for(DynamicObject dyn : personalGatherDyns) {
			PersonInfo info = new PersonInfo();
			
			info.setXm(dyn.getString("name"));
			QxyZjlxMapEnum mapEnum = QxyZjlxMapEnum.valueOfKdCode(dyn.getString("cardtype"));
			String zjlx = mapEnum != null ? mapEnum.getQxyCode() : null;
			info.setZzlx(zjlx);
			info.setZzhm(dyn.getString("cardno"));
			
			list.add(info);
		}
		return list;
	}
}
