/*
 * Starts an asynchronous tax-calculation task on the QXY channel. It resolves the taxpayer number,
 * enterprise id, area code and account the same way the gathering flow does. It refuses to start
 * when the account is missing or a request id of type "9" is already stored for this business id
 * and organization. Otherwise it builds the message with getBw, converts the XML to JSON and
 * submits it with the context's period end, then saves the returned task id under the keys the
 * duplicate check reads. Each failure sets the context's fail flag, message and FAIL status.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.business.process.context.PersonalYbssTaskContext;
import kd.taxc.tsate.business.process.personalybssprocess.AbstractPesonalYbssProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.XmlUtil;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyPersonalYbssApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareEmployeeInfoData;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCommonService;

/**
 * @Description 企享云个税异步算税实现类
 */
public class QxyPersonalYbssProcessService extends AbstractPesonalYbssProcessService {
	private static final Log logger = LogFactory.getLog(QxyPersonalYbssProcessService.class);

	/**
	 * The codes here differ from the gathering class's map of the same name: upstream "3" maps to
	 * "2" and "4" maps to "3".
	 */
	private static final Map<String, String> BSZT_MAP = new LinkedHashMap<String, String>() {{
		put("1", "0");
		put("2", "1");
		put("3", "2");
		put("4", "3");
	}};

	/**
	 * Upstream "2" maps to "3" here, and "3" has no entry, so it yields null.
	 */
	private static final Map<String, String> SFYZZT_MAP = new LinkedHashMap<String, String>() {{
		put("0", "1");
		put("1", "2");
		put("2", "3");
		put("4", "0");
		put("9", "1");
	}};

	@Override
	public Object channelStartDelcare(PersonalYbssTaskContext ctx) {
		String nsrsbh = ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
		String aggOrgId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
		String qxyDq = QxyCommonService.getQxyAreaCodeByOrgId(ctx.getOrgId());
		String accountId = TsateQxyGsAccountBusiness.getAccountId(aggOrgId, qxyDq, null);
		// 提交类型
		String type = "9";
		if (StringUtils.isEmpty(accountId)) {
			ctx.setTaskFail(true);
			ctx.setTaskMsg(ResManager.loadKDString("企享云个税账号不存在，请检查个税税局登录配置是否维护正确。",
					"QxyPersonalGatherProcess_0", "taxc-tsate-mservice", new Object[] {}));
			ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
			logger.error("异步算税失败。失败原因：企享云个税账号不存在。");
			return null;
		}
		// 判断是否已存在任务id，存在则取消本次
		String existTaskId = TsateRequestInfoBusiness.queryReuestId(ctx.getBusinessId(), ctx.getOrgId(),
				type, SupplierEnum.QXY);
		// Any non-blank stored id cancels this run, and its message is the fixed text "Exist
		// Task!" rather than a localized resource.
		if (StringUtil.isNotBlank(existTaskId)) {
			ctx.setTaskFail(true);
			ctx.setTaskMsg("Exist Task!");
			ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
			logger.error("异步算税失败。失败原因：已存在执行中的任务。");
			return null;
		} else {
			// 第一步：报文
			String xmlBwStr = getBw(ctx);
			// The whole generated message is written to the info log before the emptiness check.
			logger.info("异步算税报文：{}", xmlBwStr);
			if (StringUtils.isEmpty(xmlBwStr)) {
				ctx.setTaskFail(true);
				ctx.setTaskMsg(ResManager.loadKDString("报文生成失败。", "QxyPersonalGatherProcess_1",
						"taxc-tsate-mservice", new Object[] {}));
				ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
				logger.error("异步算税失败。失败原因：报文生成失败。");
				return null;
			}

			Object bwMap = XmlUtil.parseXmlString(xmlBwStr);
			String bw = JSON.toJSONString(bwMap);
			// ctx.getSkssqz() is passed alongside the JSON message, so the period end must be set
			// on the context before this step.
			TaxResult<RepDeclareEmployeeInfoData> result = QxyPersonalYbssApi.doYbss(aggOrgId, accountId, bw,
					ctx.getSkssqz());
			if (!result.isSuccess()) {
				ctx.setTaskFail(true);
				ctx.setTaskMsg(result.getMessage());
				ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
				logger.error("异步算税失败。失败原因：异步算税接口返回失败。");
			} else {
				// 保存任务id
				logger.error("异步算税成功，保存任务id。");
				RepDeclareEmployeeInfoData taskData = result.getData();
				String taskId = taskData.getTaskId();

				// The argument order differs from the four-argument overload used in the gathering
				// class: the org id comes first and the task id second, followed by the record,
				// business id, type and supplier keys.
				TsateRequestInfoBusiness.saveRequestId(String.valueOf(ctx.getOrgId()), taskId, ctx.getTaskRecordId().toString(),
						ctx.getBusinessId(), type, SupplierEnum.QXY);
			}
			return null;
		}
	}

}
