/*
 * Sends declaration, payment, tax-bureau verification, screenshot, voucher, period-start, history,
 * filing-item and approval-info tasks over the ZWY supplier channel, and writes each outcome back
 * onto declare records and the declare main data. The entry points first look up the taxpayer's
 * identity data and push enterprise info through dealQyxx. Only then do they query the task status
 * and decide whether to submit a new task or just record the current state. The deal* wrappers
 * call KdDirectDeclareService and resubmit while the error code is "001", turning other failures
 * into a code "3" failure. One failedLog StringBuilder travels down each call chain and is handed
 * to DirectDeclareLogUtils whenever a status is written; refresh is the polling entry that
 * dispatches by the record's name.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.business.historydeclaration.IHistoryDeclarationHanlde;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.KdDownloadTypeEnum;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.helper.sfzhdxx.TsateSfzhdxxHelper;
import kd.taxc.tsate.msmessage.service.lsxz.HistoryDataAdditionFactory;
import kd.taxc.tsate.msmessage.service.lsxz.IHistoryDataAddtion;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 消息发送处理类(金蝶)
 */
public class KdMessageSendServiceImpl implements MessageSendService {
	private static final Log logger = LogFactory.getLog(KdMessageSendServiceImpl.class);

	/**
	 * Resource project name passed to the ResManager.loadKDString lookups in this class, so the
	 * localized messages resolve from the taxc-tsate-mservice bundle.
	 */
	private static final String TAX_TSATE_MSERVICE = "taxc-tsate-mservice";

	/**
	 * Platform line separator, read once from the line.separator system property.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");

	/**
	 * Submits a declaration: resolves identity data, saves enterprise info, then hands off to
	 * dealResult for the period-start gate and the declare flow. Failures before dealResult, and
	 * any exception, set declarestatus to declarefailed with the accumulated failedLog. The
	 * returned ApiResult is the dealQyxx result, or the one filled by the catch; status changes
	 * made inside dealResult do not replace it, because dealResult only reassigns its own
	 * parameter.
	 */
	@Override
	public ApiResult sendMessage(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			// Without identity data nothing can be sent, so the declaration is marked failed and
			// the still-empty ApiResult is returned.
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
				return result;
			}
			result = dealQyxx(identityData, vo, failedLog);
			// dealQyxx has already resubmitted "001" answers, so a failure here is final for this
			// run and fails the declaration.
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
				return result;
			}

			// isQuery is passed to dealResult as a primitive boolean, so a null getQuery() throws
			// on unboxing and ends in the catch below as declarefailed.
			Boolean isQuery=vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			dealResult(result, vo, identityData, failedLog, isQuery);
		} catch (Exception e) {
			logger.error("处理失败：" + ExceptionUtil.toString(e));
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "KdMessageSendServiceImpl_12", TAX_TSATE_MSERVICE), vo.getNsrsbh(),
					e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
		}
		return result;
	}

	/**
	 * Runs an immediate payment: after the identity and enterprise-info checks it queries the
	 * "fastpay" task status and then records the payment, pays again, or marks failure. The method
	 * returns the status-query result; tryPay's own result is not assigned back, so its outcome
	 * shows only in the paystatus it writes.
	 */
	@Override
	public ApiResult paymentRequest(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed","3", failedLog);
				return result;
			}
			result = dealQyxx(identityData, vo, failedLog);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed","3", failedLog);
				return result;
			}

			logger.info("zwy扣款第一步,查询状态"+vo.getNsrsbh());
			Boolean isQuery=vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			// Branching on the code: "4" records paid, a failed query or code "3" or "1" goes to
			// the retry logic below, and any other code (for example "2") leaves paystatus
			// untouched and returns the query result.
			result = dealGetStatus(vo,"fastpay");
			logger.info("扣款状态返回" + JsonUtil.toJson(result));
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zwy扣款第二步,状态为扣款成功，更新扣款状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())||StringUtils.equals("1", result.getErrorCode())) {
				//未找到状态，或者失败，则请求缴款
				logger.info("缴款失败"+JsonUtil.toJson(result));
				// In query-only mode a payment is retried only when the task is "1" and the
				// declare main record still has paystatus "paying"; a failed query or "3" marks
				// payfailed instead. Outside query-only mode every case in this branch calls
				// tryPay.
				if(isQuery){
					if(result.getSuccess()&&!StringUtils.equals("3", result.getErrorCode())){
						if( StringUtils.equals("1", result.getErrorCode())){
							// businessId must parse as a long; otherwise NumberFormatException
							// goes to the catch and paystatus becomes payfailed.
							TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
							DynamicObject declare = r.getData() != null && ((List) r.getData()).size() > 0 ? (DynamicObject) ((List) r.getData()).get(0) : null;
							if(declare != null && "paying".equals(declare.getString("paystatus"))){
								tryPay(vo, result, failedLog, identityData);
							}
						}
					}else{
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
						logger.info("缴款失败-仅查询" + JsonUtil.toJson(result));
						// The query itself may have succeeded with code "3", so the result is
						// forced to FAIL here for the caller.
						result.setErrorCode(ErrorCode.FAIL.getCode());
						result.setSuccess(false);
						failedLog.append(ResManager.loadKDString("纳税人识别号：%1$s缴款失败：%2$s", "KdMessageSendServiceImpl_9", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh(),result.getMessage()}));
					}
				}else{
					tryPay(vo, result, failedLog, identityData);
				}
			}
		} catch (Exception e) {
			logger.error("处理失败："+e);
			logger.error("处理失败：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "KdMessageSendServiceImpl_12", TAX_TSATE_MSERVICE), vo.getNsrsbh(),
					e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed","3", failedLog);
		}
		return result;
	}

	/**
	 * Handles tax-bureau verification. identityData is looked up before the try, so an exception
	 * from that lookup escapes this method instead of being recorded on the record. Where the
	 * record gets "2" the identity status is set to "1", and where the record gets "3" after
	 * identity data was found, the identity status is set to "2".
	 */
	@Override
	public ApiResult verify(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		try {
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			result = dealQyxx(identityData, vo, failedLog);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				// Enterprise-info failure also flags the identity data with "2", unlike the other
				// entry points which only touch the record.
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			logger.info("zwy税局验证第一步查询状态"+vo.getNsrsbh());
			Boolean isQuery=vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			result = dealGetStatus(vo,"verify");
			logger.info("验证状态返回" + JsonUtil.toJson(result));
			// A successful query not coded "3": on "4" query-only mode just records success while
			// a normal run verifies again, and on "1" verification starts; any other code changes
			// nothing.
			if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
				//已验证
				if (StringUtils.equals("4", result.getErrorCode())) {
					if(isQuery){
						logger.info("zwy税局验证第二步,状态为验证成功"+vo.getNsrsbh());
						ConnectConfigService.updateIdentityData(identityData.getId(), "1");
						DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
					}else{
						logger.info("zwy税局验证第二步,开始验证"+vo.getNsrsbh());
						result =dealVirifyStatus(vo, failedLog, identityData);
					}
				} else if (StringUtils.equals("1", result.getErrorCode())) {
					logger.info("zwy申报第二步,状态为未验证，开始验证"+vo.getNsrsbh());
					result =dealVirifyStatus(vo, failedLog, identityData);
				}
			} else {
				logger.info("税局验证失败" + JsonUtil.toJson(result));
				if (isQuery) {
					logger.info("税局验证失败-仅查询" + JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
							.append(result.getMessage());
					ConnectConfigService.updateIdentityData(identityData.getId(), "2");
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}else{
					logger.info("zwy申报第二步,状态为验证失败，重新验证"+vo.getNsrsbh());
					result =dealVirifyStatus(vo, failedLog, identityData);
				}
			}
		} catch (Exception e) {
			logger.error("处理失败："+e);
			logger.error("处理失败：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "KdMessageSendServiceImpl_12", TAX_TSATE_MSERVICE), vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			if (identityData != null) {
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
			}
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Requests or collects a declaration or payment screenshot. Query-only polling reads the file
	 * result through getQynsxx and saves it with dealAttachment; otherwise dealScreenStatus
	 * submits the screenshot task.
	 */
	@Override
	public ApiResult screenshot(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}

			result = dealQyxx(identityData, vo, failedLog);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}

			logger.info("zwy截图第一步"+vo.getNsrsbh());
			Boolean isQuery=vo.getQuery();
			//判断是否是定时任务
			if ("schtask".equals(vo.getString(SbpzMessageVo.Key.MSG_SOURCE))) {
				isQuery = true;
				logger.info("zwy截图任务-定时任务查询任务结果");
			}
			logger.info("是否仅查询"+isQuery);
			if (isQuery) {
				result = KdDirectDeclareService.getQynsxx(vo, null);
				logger.info("截图状态返回" + JsonUtil.toJson(result));
				// Code "2" returns at once without touching the record, leaving it to the next
				// scheduled run as the log says.
				if (StringUtils.equals("2", result.getErrorCode())) {
                    logger.info("截图处理中,等待下次定时触发刷新任务状态"+JsonUtil.toJson(result));
					return result;
				}
				if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
					// Inside this branch the inner test is always true, so every successful result
					// except "3" (and "2", already returned) goes on to save the attachment.
					if (result.getSuccess() || StringUtils.equals("4", result.getErrorCode())) {
						logger.info("截图成功-仅查询" + JsonUtil.toJson(result));
						logger.info("zwy截图第二步,状态截图成功，保存附件"+vo.getNsrsbh());
						// dealAttachment fetches the file URL again itself rather than reusing the
						// result above.
						result = dealAttachment(vo, failedLog);
					}
				} else {
					logger.info("截图失败" + JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
							.append(result.getMessage());
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}
			} else {
				logger.info("zwy截图第二步,开始截图"+vo.getNsrsbh());
				result = dealScreenStatus(vo, failedLog, identityData);
			}
		} catch (Exception e) {
			logger.error("处理失败："+e);
			logger.error("处理失败：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "KdMessageSendServiceImpl_12", TAX_TSATE_MSERVICE), vo.getNsrsbh(),
					e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}

		return result;
	}

	/**
	 * Downloads a voucher file. Query-only mode polls through refreshVoucher; otherwise
	 * dealDownloadStatus starts the download by reflection. refreshVoucher's return value is not
	 * assigned, so in query-only mode the method returns the dealQyxx result and any failure shows
	 * only on the record.
	 */
	@Override
	public ApiResult downloadVoucher(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}

			result = dealQyxx(identityData, vo, failedLog);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}

			logger.info("zwy下载第一步"+vo.getNsrsbh());
			Boolean isQuery=vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			//仅查询状态
			if (isQuery) {
				refreshVoucher(vo, identityData);
			} else {
				logger.info("zwy下载第二步,开始截图"+vo.getNsrsbh());
				result = dealDownloadStatus(vo, failedLog, identityData);
			}
		} catch (Exception e) {
			logger.error("处理失败：" + ExceptionUtil.toString(e));
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "KdMessageSendServiceImpl_12", TAX_TSATE_MSERVICE), vo.getNsrsbh(),
					e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}

		return result;
	}

	/**
	 * Period-start and history downloads share one flow; dealHistoryData tells them apart from the
	 * ExecuteTypeEnums value of the message name.
	 */
	@Override
	public ApiResult downloadQcData(SBMessageBaseVo vo) {
		return downloadDeclareData(vo);
	}

	@Override
	public ApiResult downloadHistoryData(SBMessageBaseVo vo) {
		return downloadDeclareData(vo);
	}

	/**
	 * Shared body of both downloads: identity and enterprise checks, then dealHistoryProcess. Its
	 * return value is discarded, so callers get the dealQyxx result unless an exception occurs;
	 * the outcome is written to the record by the helpers.
	 */
	private ApiResult downloadDeclareData(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}

			result = dealQyxx(identityData, vo, failedLog);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}

			logger.info("zwy获取历史数据第一步"+vo.getNsrsbh());
			Boolean isQuery=vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			dealHistoryProcess(isQuery, result, vo, identityData, failedLog);
		} catch (Exception e) {
			logger.error("处理失败："+e);
			logger.error("处理失败："+e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败：%2$s", "KdMessageSendServiceImpl_12", TAX_TSATE_MSERVICE),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}

		return result;
	}

	/**
	 * 下载zwy的申报事项信息
	 */
	@Override
	public ApiResult downloadSbsx(SBMessageBaseVo vo) {
		// result starts as a failure with code "3", so every early return or exception leaves it
		// failed and the finally block then marks the record "3".
		ApiResult result = CustomApiResult.dealResponse(null,
				ResManager.loadKDString("账无忧申报事项信息下载调用失败。", "KdMessageSendServiceImpl_19", TAX_TSATE_MSERVICE), "3", false);
		logger.info("开始下发账无忧申报事项");
		Long recordId = vo.getId();
		StringBuilder failedLog = new StringBuilder();
		String operationType = vo.getOperationType();
		try {
			boolean checkFlag = checkIdentityDataAndSaveInfo(failedLog, vo);

			if (!checkFlag) {
				return result;
			}
			// taskCode comes from the params map; a missing map or key gives "" and falls to the
			// common handler.
			String taskCode = ObjectUtils.isNotEmpty(vo.getParams()) && ObjectUtils.isNotEmpty(vo.getParams().get("taskCode"))
					? vo.getParams().get("taskCode").toString() : "";
			// Task code "sbsxxz" submits a new filing-item task through the strategy factory; any
			// other value runs the common handler for the ZWY supplier.
			if (StringUtils.equalsIgnoreCase("sbsxxz", taskCode)) {
				SbsxxzStrategyFactory.doSubmitTaskHandler(vo, SupplierEnum.ZWY);
			} else {
				SbsxxzStrategyFactory.doCommonHandler(vo, SupplierEnum.ZWY);
			}
			result = CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "KdMessageSendServiceImpl_30", TAX_TSATE_MSERVICE),
					"4", true);
			return result;
		} catch (Exception e) {
			String stackMsg = ExceptionUtil.toString(e);
			failedLog.append(ResManager.loadKDString("调用申报事项下载接口异常或失败,详情：", "KdMessageSendServiceImpl_31", TAX_TSATE_MSERVICE))
					.append(e.getMessage());
			logger.error("调用申报事项下载失败,recordId={}" + e.getMessage(), recordId);
			logger.error(stackMsg);
			return result;
		} finally {
			if (!result.getSuccess()) {
				DirectDeclareLogUtils.updateStatus(recordId, "3", failedLog);
			}else{
				if (!"sbsxxz".equals(operationType)) {
					DirectDeclareLogUtils.updateStatus(recordId, "2", failedLog);
				}
			}
		}
	}

	/**
	 * 校验识别号信息并保存企业信息
	 */
	private boolean checkIdentityDataAndSaveInfo(StringBuilder failedLog, SBMessageBaseVo vo) throws Exception {
		// Returns false with failedLog filled when identity data is missing or enterprise info
		// cannot be saved; unlike the entry points it writes no record status, leaving that to the
		// caller's finally block.
		boolean checkFlag = false;
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		if (identityData == null) {
			failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
			return checkFlag;
		}
		ApiResult result = dealQyxx(identityData, vo, failedLog);
		if (!result.getSuccess()) {
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
			return checkFlag;
		}
		return true;
	}

	/**
	 * Query-only mode fetches the finished history task through downloadHistoryData, keeps the raw
	 * payload in the detail log and saves its taxData JSON with dealHistoryData; otherwise
	 * dealHistory submits the task. Reassigning result only changes this method's copy, so only
	 * the return value carries the outcome.
	 */
	private ApiResult dealHistoryProcess(boolean isQuery, ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		if (isQuery) {
			result = KdDirectDeclareService.downloadHistoryData(vo);
			logger.info("获取历史数据状态返回" + JsonUtil.toJson(result));
			if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
				// Always true inside the outer branch, so any successful result except "3"
				// proceeds to the save.
				if (result.getSuccess() || StringUtils.equals("4", result.getErrorCode())) {
					logger.info("获取历史数据成功-仅查询" + JsonUtil.toJson(result));
					logger.info("zwy获取历史数据第二步,获取成功，保存历史数据"+vo.getNsrsbh());
					Object data = result.getData();
					if (data != null) {
						// data must be a Map holding a "taxData" JSON string; any other shape
						// throws ClassCastException into the caller's catch.
						Map<String, Object> historyData = (Map<String, Object>) data;
						DirectDeclareLogUtils.dealDetailLog(new StringBuilder(JsonUtil.toJson(historyData)), vo.getId());
						dealHistoryData(vo, (Map<String, Object>) JsonUtil.fromJson((String) historyData.get("taxData"), Map.class), failedLog);
					}
				}
			} else {
				logger.info("下载历史数据失败" + JsonUtil.toJson(result));
				result.setErrorCode(ErrorCode.FAIL.getCode());
				result.setSuccess(false);
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} else {
			logger.info("zwy截图第二步,开始获取历史数据"+vo.getNsrsbh());
			result = dealHistory(vo, failedLog, identityData);
		}
		return result;
	}

	/**
	 * Submits the screenshot through dealScreenShot. On success "4" saves the attachment and "3"
	 * fails the record; since this branch already requires success, the !getSuccess() test beside
	 * "3" can never fire. Other success codes write nothing here.
	 */
	private ApiResult dealScreenStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		ApiResult result;
		result = dealScreenShot(vo, identityData, failedLog);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zw截图第三步,截图状态状态为截图成功"+vo.getNsrsbh());
				// 保存到附件中
				result = dealAttachment(vo, failedLog);
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
				logger.info("zw截图第三步,截图状态状态为截图失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * 保存申报截图附件
	 *
	 * @param vo    消息
	 * @return result
	 */
	private static ApiResult dealAttachment(SBMessageBaseVo vo, StringBuilder failedLog) {
		// The file URL is fetched again: screenshots ("kkjt"/"sbjt") through getQynsxx, records
		// with a voucher type through searchResult; for any other name result stays a fresh
		// ApiResult and no URL is fetched.
		InputStream in = null;
		ApiResult result = new ApiResult();
		if ("kkjt".equals(vo.getName()) || "sbjt".equals(vo.getName())) {
			result = KdDirectDeclareService.getQynsxx(vo, null);
		}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))){
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			result = KdDirectDeclareService.searchResult(vo, identityData);
		}
		try {
			// Only a successful, non-empty result is processed; otherwise nothing is saved and no
			// status is written here.
			if (result.getSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
				String screenUrl = null;
				String suffixName = null;
				if ("kkjt".equals(vo.getName()) || "sbjt".equals(vo.getName())) {
					screenUrl = (String) result.getData();
					// The saved name keeps the URL's extension: ".../a/b.png" yields ".png",
					// labelled as a declaration shot for screenshot type "1" and a payment shot
					// for "2"; other types leave suffixName null. A URL without a dot makes
					// substring(-1) throw, which the catch reports as an attachment error.
					if (StringUtils.equals("1", vo.getScreenshotType())) {
						suffixName = ResManager.loadKDString("申报%s","KdMessageSendServiceImpl_2",TAX_TSATE_MSERVICE, new Object[]{screenUrl.substring(screenUrl.lastIndexOf("."))});
					} else if (StringUtils.equals("2", vo.getScreenshotType())) {
						suffixName = ResManager.loadKDString("缴款%s","KdMessageSendServiceImpl_3",TAX_TSATE_MSERVICE, new Object[]{screenUrl.substring(screenUrl.lastIndexOf("."))});
					}
				}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))){
					// Voucher results carry the file URL under the "data" key of a map.
					Map<String, String> dataMap = (Map<String, String>)result.getData();
					screenUrl = dataMap.get("data");
					suffixName = ResManager.loadKDString("申报表文件%s","KdMessageSendServiceImpl_18",TAX_TSATE_MSERVICE, new Object[]{screenUrl.substring(screenUrl.lastIndexOf("."))});
				}

				if (StringUtils.isNotBlank(screenUrl)) {
					// The record must still have executestatus "1"; otherwise the file is skipped
					// without any status change.
					DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
					if(StringUtils.equals(recordObj.getString("executestatus"), "1")){
						// The tax organisation is found by unifiedsocialcode equal to nsrsbh, and
						// its org name is passed to saveRecord; a missing organisation throws and
						// is caught below.
						DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
						String name = org.getDynamicObject("org").getString("name");
						screenUrl = dealWithGatewayUrl(screenUrl);
						URL url = new URL(screenUrl);
						Map<String,String> configMap = CommonInfoUtil.getCommonConfigInfo();
						// kd_file_proxy must look like host:port, so "proxyhost:8080" gives host
						// proxyhost and port 8080; fewer than two parts throws KDBizException and
						// a non-numeric port throws NumberFormatException, both caught below.
						// Without the setting the URL is opened directly.
						String proxyUrl = configMap.get("kd_file_proxy");
						if(StringUtils.isNotEmpty(proxyUrl)){
						    String[] values = proxyUrl.trim().split(":");
                            if(values.length < 2){
                                throw new KDBizException(ResManager.loadKDString("代理配置格式错误","KdMessageSendServiceImpl_17",TAX_TSATE_MSERVICE ));
                            }
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0],Integer.parseInt(values[1])));
							in = url.openConnection(proxy).getInputStream();
                        }else{
                            in = url.openStream();
                        }
						SbpzRecordSaveUtils.saveRecord(vo, in, name, suffixName, failedLog);
					}
				} else {
					failedLog.append(ResManager.loadKDString("纳税人识别号：%s 暂无附件截图", "KdMessageSendServiceImpl_5", TAX_TSATE_MSERVICE, new Object[]{vo.getNsrsbh()}));
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}
			}
		} catch (Exception e) {
			logger.error("处理附件异常", e);
			failedLog.append(ResManager.loadKDString("纳税人识别号：%s 处理附件异常","KdMessageSendServiceImpl_6",TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		} finally {
			// Closes the download stream if one was opened; a close failure is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("关闭流异常", ExceptionUtil.toString(e));
				}
			} else {
				logger.warn("流已关闭");
			}

		}
		return result;
	}

	/**
	 * Delegates to refresh but discards its return value, so callers always receive a new empty
	 * ApiResult.
	 */
	@Override
	public ApiResult getStatus(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		refresh(vo);
		return result;
	}

	/**
	 * Polls the channel for the task of one declare record and applies the outcome. After the
	 * identity and enterprise checks it dispatches: sfzhdxx approval data, the sbsxxz task code, a
	 * period-start gate for tbzt and directdeclare, history polling, voucher polling, or a generic
	 * status query with handling per code. Most paths return null; only the early checks and the
	 * history and voucher branches return a result. Any exception is logged with the request trace
	 * id and routed through dealFailedStatus.
	 */
	@Override
	public ApiResult refresh(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		IdentityData identityData = null;
		try {
			identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh()}));
				// Failures before the status query only upload failedLog through uploadLogById;
				// updateStatus is not called on these paths.
				DirectDeclareLogUtils.uploadLogById(failedLog, vo.getId());
				return result;
			}
			//先保存企业信息
			result = dealQyxx(identityData, vo, failedLog);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%1$s保存企业信息异常：%2$s。", "KdMessageSendServiceImpl_10", TAX_TSATE_MSERVICE),vo.getNsrsbh(),result.getMessage()));
				DirectDeclareLogUtils.uploadLogById(failedLog, vo.getId());
				return result;
			}
			// sfzhdxx records are finished entirely by downLoadApprovedInfosRefresh, which throws
			// into the catch below on failure.
			if ("sfzhdxx".equals(vo.getName())) {
				this.downLoadApprovedInfosRefresh(vo);
				return result;
			}

			String taskCode = ObjectUtils.isNotEmpty(vo.getParams()) && ObjectUtils.isNotEmpty(vo.getParams().get("taskCode"))
					? vo.getParams().get("taskCode").toString() : "";
			if (StringUtils.equalsIgnoreCase("sbsxxz", taskCode)) {
				SbsxxzStrategyFactory.doCommonHandler(vo, SupplierEnum.ZWY);
				return result;
			}
			// tbzt and directdeclare first check whether period-start data has been obtained; tbzt
			// uses the ConnectConfigService overloads with a true flag. isPreDeclare is true only
			// for directdeclare and is passed to the period-start download.
			if ("tbzt".equals(vo.getName()) || "directdeclare".equals(vo.getName())) {
				boolean isObtainQCData = false;
				boolean isExistQcRecord = false;
				Boolean isPreDeclare = Boolean.FALSE;
				if("directdeclare".equals(vo.getName())){
					isPreDeclare = Boolean.TRUE;
				}
				if("tbzt".equals(vo.getName())){
					isExistQcRecord = ConnectConfigService.isExistQcRecord(vo, true);
					isObtainQCData = ConnectConfigService.isObtainQcData(vo, true);
				}else{
					isExistQcRecord = ConnectConfigService.isExistQcRecord(vo);
					isObtainQCData = ConnectConfigService.isObtainQcData(vo);
				}
				//期初状态未处理，需要调用期初下载接口
				if (!isObtainQCData) {
					result = dealGetStatus(vo,"getData");
					// 数据是否存在期初信息，false则是不存在
					if (!isExistQcRecord) {
						logger.info("数据库不存在期初记录，将发起期初");
						dealGetQcData(vo, identityData, failedLog, isPreDeclare);
						return null;
					} else {
						if (StringUtils.equals("1", result.getErrorCode())) {
							logger.info("zwy期初状态为初始化，将发起期初");
							dealGetQcData(vo, identityData, failedLog, isPreDeclare);
							return null;
						} else if (result.getSuccess() && StringUtils.equals("4", result.getErrorCode())) {
							logger.info("zwy期初状态为成功，将继续执行后续业务");
							ConnectConfigService.updateSignInfo(vo, "1");
						} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
							logger.info("zwy期初状态为失败，将修改申报业务状态为失败");
							ConnectConfigService.updateSignInfo(vo, "2");
							failedLog.append(result.getMessage());
							dealFailedStatus(vo, failedLog, identityData);
							return null;
						} else {
							logger.info("zwy期初任务状态:" + JSON.toJSONString(result));
							return null;
						}
					}
				}
			}


			// QCXZ and LSXZ records poll history in query-only mode; wspz and sbbfile poll the
			// voucher result instead of a task status.
			ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getName());
			if (ExecuteTypeEnums.QCXZ == executeType || ExecuteTypeEnums.LSXZ == executeType) {
				result = dealHistoryProcess(true, result, vo, identityData, failedLog);
				return result;
			} else if ("wspz".equals(vo.getName()) || "sbbfile".equals(vo.getName())) {
				result = refreshVoucher(vo, identityData);
				return result;
			} else {
				// tbzt is queried as a "directdeclare" status; every other name is used as the
				// status type unchanged.
				String statusType = vo.getName();
				if ("tbzt".equals(vo.getName())) {
					statusType = "directdeclare";
				}
				result = dealGetStatus(vo, statusType);
				String resultMsg = result.getMessage();
				// The channel message is added to failedLog whenever present, so it accompanies
				// success and failure writes alike.
				if(kd.bos.util.StringUtils.isNotEmpty(resultMsg)){
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s","KdMessageSendServiceImpl_11",TAX_TSATE_MSERVICE),vo.getNsrsbh())).append(result.getMessage());
				}
				if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
					// For a successful query: "4" applies the per-name success write, "5" passes
					// the returned data to dealFkxx, "6" sets declarestatus importing, and "1" may
					// resubmit or reset as below; any other code writes nothing.
					if (StringUtils.equals("4", result.getErrorCode())) {
						logger.info("zwy获取状态成功"+vo.getNsrsbh());
						dealSuccessStatus(vo, failedLog, identityData);
					}else if(StringUtils.equals("5", result.getErrorCode())){
						logger.info("zwy有留抵退税选项, 记录url"+vo.getNsrsbh());
						ConnectConfigService.dealFkxx(result.getData(), vo.getBusinessId(),true);
					}else if(StringUtils.equals("6", result.getErrorCode())){
						logger.info("zwy已申报未导入, 更新申报状态"+vo.getNsrsbh());
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "importing", "1", failedLog);
					}else if (StringUtils.equals("1", result.getErrorCode())) {
						logger.info("zwy未处理"+vo.getNsrsbh());
						// For directdeclare with no channel task yet, resubmission needs the main
						// record to be SUBMITTED or DECLARING and sbrq at least three whole
						// minutes old: sbrq 10:00 polled at 10:02:59 gives 2 and waits, polled at
						// 10:03 gives 3 and calls dealSbProcess in query mode, which saves the
						// data again and declares only if the main record is "submitted".
						if("directdeclare".equals(vo.getName())){
							TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
							DynamicObject declare = r.getData() != null && ((List) r.getData()).size() > 0 ? (DynamicObject) ((List) r.getData()).get(0) : null;
							if(declare != null){
								DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declare.getString("declarestatus"));
								if(DeclareStatusEnum.SUBMITTED == declareStatus || DeclareStatusEnum.DECLARING ==  declareStatus){
									logger.info("zwy无申报记录，继续申报"+vo.getNsrsbh());
									// sbrq must be set; a null date throws here and the catch
									// fails the record.
									Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
									// 超过3分钟才重试
									if (minutes >= 3L) {
										dealSbProcess(result, vo, identityData, failedLog, true);
									}
								}
							}
						}else if("tbzt".equals(vo.getName())){
							// For tbzt, a main record still "declared" while the channel has no
							// task is reset to editing; any other declare status fails the record
							// with an explanatory message.
							TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
							DynamicObject declare = r.getData() != null && ((List) r.getData()).size() > 0 ? (DynamicObject) ((List) r.getData()).get(0) : null;
							if(declare != null && "declared".equals(declare.getString("declarestatus"))){
								logger.info("zwy无申报记录，更新申报记录状态为无申报"+vo.getNsrsbh());
								DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "editing", "2", failedLog);
							}else{
								failedLog.append(ResManager.loadKDString("申报记录状态不是申报成功，不需要同步税局作废状态。","KdMessageSendServiceImpl_23",TAX_TSATE_MSERVICE,new Object[]{}));
								DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
							}
						}
					}
				} else {
					// A failed query or code "3" goes through dealFailedStatus; when the channel
					// sent no message, a generic "no message returned" text is added first.
					logger.info("zwy获取状态失败"+vo.getNsrsbh());
					if(kd.bos.util.StringUtils.isEmpty(resultMsg)){
						failedLog.append(ResManager.loadKDString("通道提供方未返回提示信息。","KdMessageSendServiceImpl_22",TAX_TSATE_MSERVICE,new Object[]{}));
					}
					dealFailedStatus(vo, failedLog, identityData);
				}
			}
		} catch (Exception e) {
			logger.error("查询状态异常"+vo.getNsrsbh());
			logger.error(ExceptionUtil.toString(e));
			failedLog.append(ResManager.loadKDString("处理异常：%1$s traceid-%2$s。", "KdMessageSendServiceImpl_24", TAX_TSATE_MSERVICE,new Object[]{e.getMessage(),RequestContext.get().getTraceId()}));
			dealFailedStatus(vo, failedLog, identityData);
		}
		// Callers of refresh must accept null, which is what the polling paths produce.
		return null;
	}

	/**
	 * Submits an approval-info download task through ZwyApi.downLoadApprovedinfosTask. As in
	 * downloadSbsx, result starts as a failure; on any failure the finally block writes status "3"
	 * with the default failure message followed by failedLog. Success writes no record status
	 * here.
	 */
	@Override
	public ApiResult downloadVerification(SBMessageBaseVo sbMessageBaseVo) {
		ApiResult result = CustomApiResult.dealResponse(null,
				ResManager.loadKDString("账无忧税费种核定信息下载调用失败。", "KdMessageSendServiceImpl_20", TAX_TSATE_MSERVICE), "3", false);
		Long recordId = sbMessageBaseVo.getId();
		String nsrsbh = sbMessageBaseVo.getNsrsbh();
		StringBuilder failedLog = new StringBuilder();
		try {
			boolean checkFlag = checkIdentityDataAndSaveInfo(failedLog, sbMessageBaseVo);
			if (!checkFlag) {
				return result;
			}
			logger.info("zwy开始下载税费种核定信息 recordId={} 纳税人识别号={}", recordId, nsrsbh);
			ApiResult taskResult = ZwyApi.downLoadApprovedinfosTask(nsrsbh);
			if(taskResult.getSuccess()){
				result = CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "KdMessageSendServiceImpl_30", TAX_TSATE_MSERVICE),
						"4", true);
				return result;
			}else{
				failedLog.append(taskResult.getMessage());
			}
		} catch (Exception e) {
			String stackMsg = ExceptionUtil.toString(e);
			failedLog.append(e.getMessage());
			logger.error("zwy税费种核定信息下载失败,recordId={}" + e.getMessage(), recordId);
			logger.error(stackMsg);
			return result;
		} finally {
			if (!result.getSuccess()) {
				StringBuilder failMsg = new StringBuilder();
				failMsg.append(result.getMessage()).append(failedLog);
				DirectDeclareLogUtils.updateStatus(recordId, "3", failMsg);
			}
		}
		return result;
	}

	/**
	 * Fetches approval data for nsrsbh. Error code "1003" returns without touching the record;
	 * other failures and empty data throw KDBizException into refresh's catch. The JSON data is
	 * rendered to XML by TsateSfzhdxxHelper, parsed back into a map, and its "Root" element is
	 * compared and saved for the org before the record is set to "2" with an empty log.
	 */
	private void downLoadApprovedInfosRefresh(SBMessageBaseVo sbMessageBaseVo){
		ApiResult approvedInfos = ZwyApi.downLoadApprovedInfos(sbMessageBaseVo.getNsrsbh());
		String message = approvedInfos.getMessage();
		if("1003".equals(approvedInfos.getErrorCode())){
			return;
		}
		if(!approvedInfos.getSuccess()){
			throw new KDBizException(message);
		}
		Object data = approvedInfos.getData();
		if(EmptyCheckUtils.isEmpty(data)){
			throw new KDBizException(ResManager.loadKDString("无可用数据：%1$s", "KdMessageSendServiceImpl_25", TAX_TSATE_MSERVICE,new Object[]{message}));
		}
		Map<String, Object> approvedData = (Map<String, Object>) JSON.parseObject(data.toString(), Map.class);
		String sfzhdData = TsateSfzhdxxHelper.doDataCollection(sbMessageBaseVo, approvedData, SupplierEnum.ZWY);
		Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
		Map<String, Object> sfzhdMap = (Map<String, Object>) sbbDataRootMap.get("Root");
		if (CollectionUtils.isEmpty(sfzhdMap)) {
			throw new KDBizException(ResManager.loadKDString("转换后无数据", "KdMessageSendServiceImpl_26", TAX_TSATE_MSERVICE));
		}
		TsateSfzhdxxHelper.saveAndCompareData(sfzhdMap,sbMessageBaseVo.getOrg(),sbMessageBaseVo.getId());
		DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "2", new StringBuilder());
	}
	/**
	 * Applies a "4" status by record name: directdeclare becomes declared and then checks for a
	 * reserved payment, fastpay becomes paid, yyjk becomes yypaid and makes sure a ZLJK record
	 * exists, verify sets identity "1", screenshots and sbbfile save their attachment, and every
	 * other name just sets the record to "2".
	 */
	private void dealSuccessStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		if ("directdeclare".equals(vo.getName())) {
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
			dealYyjk(vo,failedLog);
		} else if ("fastpay".equals(vo.getName())) {
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
		} else if ("yyjk".equals(vo.getName())) {
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "yypaid", "2", failedLog);

			TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
			DynamicObject declareObj = r.getData() != null && ((List) r.getData()).size() > 0 ? (DynamicObject) ((List) r.getData()).get(0) : null;
			if(declareObj != null){
				assembleDeclareRecord(declareObj, "ZLJK");
			}
		} else if ("verify".equals(vo.getName())) {
			ConnectConfigService.updateIdentityData(identityData.getId(), "1");
			DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
		} else if ("sbjt".equals(vo.getName()) || "kkjt".equals(vo.getName()) || "sbbfile".equals(vo.getName())) {
			logger.info("zwy截图第二步,状态截图成功，保存附件"+vo.getNsrsbh());
			dealAttachment(vo, failedLog);
			// Reloaded because dealAttachment may already have set the record to "3"; that failure
			// must not be overwritten with "2".
			DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
			if (recordObj == null || !StringUtils.equals(recordObj.getString("executestatus"), "3")) {
				DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
			}
		} else {
			DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
		}
	}

	/**
	 * Failure counterpart of dealSuccessStatus; identityData can be null when refresh failed
	 * early, so the verify branch checks it before updating the identity status.
	 */
	private void dealFailedStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) {
		if ("directdeclare".equals(vo.getName())) {
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
		} else if ("fastpay".equals(vo.getName())) {
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
		} else if ("yyjk".equals(vo.getName())) {
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "yypayfailed", "3", failedLog);
		} else if ("verify".equals(vo.getName())) {
			if (identityData != null) {
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
			}
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		} else {
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
	}

	/**
	 * Correction declarations (versionType "gzsb") skip the period-start gate and the status
	 * query: the data is saved and tryDeclare runs straight away. Assigning result affects only
	 * this method.
	 */
	private static void dealGzsbProcess(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		logger.info("zwy更正申报第一步,保存报文：" + vo.getNsrsbh());
		result = dealWithData(vo, failedLog);
		if (!result.getSuccess()) {
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
			return;
		}
		logger.info("zwy更正申报："+vo.getNsrsbh());
		tryDeclare(result, vo, identityData, failedLog);
	}

	/**
	 * Standard declaration: the data is saved first, then the "directdeclare" status is queried,
	 * so a task already at "4" is recorded as declared without declaring again. Assigning result
	 * affects only this method, not the caller's ApiResult.
	 */
	private static void dealSbProcess(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog, boolean isQuery) throws Exception {
		logger.info("zwy申报第一步,保存报文"+vo.getNsrsbh());
		result = dealWithData(vo, failedLog);
		if (!result.getSuccess()) {
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
			return;
		}
		logger.info("zwy申报第二步,查询状态"+vo.getNsrsbh());
		result = dealGetStatus(vo,"directdeclare");
		logger.info("申报状态返回" + JsonUtil.toJson(result));
		if (StringUtils.equals("4", result.getErrorCode())) {
			logger.info("zwy申报第三步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
			if(kd.bos.util.StringUtils.isNotEmpty(result.getMessage())){
				failedLog.append(result.getMessage());
			}

			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
			dealYyjk(vo,failedLog);
		} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())||StringUtils.equals("1", result.getErrorCode())) {
			logger.info("申报失败" + JsonUtil.toJson(result));
			if(isQuery){
				if (!(StringUtils.equals("3", result.getErrorCode())) && result.getSuccess()) {
					if( StringUtils.equals("1", result.getErrorCode())){
						TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
						DynamicObject declare = r.getData() != null && ((List) r.getData()).size() > 0 ? (DynamicObject) ((List) r.getData()).get(0) : null;
						if(declare != null && "submitted".equals(declare.getString("declarestatus"))){
							tryDeclare(result, vo, identityData, failedLog);
						}
					}
				}else{
					logger.info("申报失败-仅查询" + JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
							.append(result.getMessage());
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				}
			}else{
				logger.info("zwy申报第三步,状态为申报失败，重新申报"+vo.getNsrsbh());
				tryDeclare(result, vo, identityData, failedLog);
			}
		} else if (StringUtils.equals("5", result.getErrorCode())) {
			logger.info("zwy申报第三步,有留抵退税选项, 记录url"+vo.getNsrsbh());
			ConnectConfigService.dealFkxx(result.getData(), vo.getBusinessId(), true);
		} else if (StringUtils.equals("6", result.getErrorCode())) {
			logger.info("zwy申报第三步,已申报未导入, 更新申报状态"+vo.getNsrsbh());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "importing", "1", failedLog);
		}
	}

	/**
	 * Sends the declaration through dealDeclare and writes declarestatus from its code: "4"
	 * declared plus dealYyjk, "3" or a failed call declarefailed, "5" hands the data to dealFkxx,
	 * "6" importing; other success codes leave the status as it is.
	 */
	private static void tryDeclare(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		result = dealDeclare(vo, identityData, failedLog);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zwy申报第四步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
				dealYyjk(vo, failedLog);
			} else if (StringUtils.equals("3", result.getErrorCode())) {
				logger.info("zwy申报第四步,状态为申报失败，更新申报状态为申报失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
			}else if(StringUtils.equals("5", result.getErrorCode())){
				logger.info("zwy申报第四步,有留抵退税选项, 记录url"+vo.getNsrsbh());
				ConnectConfigService.dealFkxx(result.getData(), vo.getBusinessId(), true);
			}else if(StringUtils.equals("6", result.getErrorCode())){
				logger.info("zwy申报第四步,已申报未导入, 更新申报状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "importing", "1", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
		}
	}

	/**
	 * Pays through dealPay and writes paystatus: "4" paid, "3" or a failed call payfailed; other
	 * success codes write nothing. paymentRequest ignores the returned result.
	 */
	private ApiResult tryPay(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData) throws Exception {
		logger.info("zwy扣款第二步,缴款状态为缴款失败，重新缴款"+vo.getNsrsbh());
		result = dealPay(vo, identityData, failedLog);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zwy扣款第三步,状态为无需扣款或扣款成功，更新扣款状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
			} else if (StringUtils.equals("3", result.getErrorCode())) {
				logger.info("zwy扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败"+vo.getNsrsbh());
				failedLog.append(
						ResManager.loadKDString("纳税人识别号：%1$s缴款失败：%2$s", "KdMessageSendServiceImpl_9", TAX_TSATE_MSERVICE,new Object[]{vo.getNsrsbh(), result.getMessage()}));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed","3", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed","3", failedLog);
		}
		return result;
	}

	/**
	 * Runs verification through dealVerifyInfo, which has already set the identity status to "3".
	 * Then "4" sets identity "1" and record "2", while "3" or a failed call sets identity "2" and
	 * record "3"; the !getSuccess() test inside the success branch cannot be true.
	 */
	private ApiResult dealVirifyStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		ApiResult result;
		result = dealVerifyInfo(vo, identityData, failedLog);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zwy税局验证第三步,状态为验证成功"+vo.getNsrsbh());
				ConnectConfigService.updateIdentityData(identityData.getId(), "1");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
				logger.info("zwy申报第三步,状态为验证失败，更新验证状态"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
						.append(result.getMessage());
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			ConnectConfigService.updateIdentityData(identityData.getId(), "2");
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Chooses the declare path: correction declarations go straight to dealGzsbProcess. Otherwise,
	 * while period-start data is not obtained, the "getData" status must reach "4", directly or
	 * after restarting the download on "1" or "3", before dealSbProcess runs; other getData codes,
	 * such as "2", do nothing in this run.
	 */
	private static void dealResult(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog, boolean isQuery) throws Exception {
		if("gzsb".equals(vo.getVersionType())){
			dealGzsbProcess(result, vo, identityData, failedLog);
			return;
		}
		boolean isObtainQCData=ConnectConfigService.isObtainQcData(vo);
		//期初状态未处理，需要调用期初下载接口
		if(!isObtainQCData){
			result = dealGetStatus(vo,"getData");
			if (StringUtils.equals("1", result.getErrorCode()) || StringUtils.equals("3", result.getErrorCode())) {
				// 期初未发起或失败，重新发起期初
				result = dealGetQcData(vo, identityData, failedLog, Boolean.TRUE);
				if (StringUtils.equals("3", result.getErrorCode())) {
					logger.info("zwy获取期初状态" + vo.getNsrsbh());
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
							.append(result.getMessage());
					ConnectConfigService.updateSignInfo(vo, "2");
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed","3", failedLog);
				} else if (StringUtils.equals("4", result.getErrorCode())) {
					ConnectConfigService.updateSignInfo(vo, "1");
					dealSbProcess(result, vo, identityData, failedLog, isQuery);
				}
			}else if(StringUtils.equals("4", result.getErrorCode())){
				ConnectConfigService.updateSignInfo(vo, "1");
				dealSbProcess(result, vo, identityData, failedLog, isQuery);
			}
		}else{
			dealSbProcess(result, vo, identityData, failedLog, isQuery);
		}

	}

	/**
	 * Saves enterprise info, resubmitting at once while the code is "001". The loop allows five
	 * calls in all: the first plus count 1 to 4, since count <= 3 turns false only after the
	 * fourth retry. A first failure with another code, or a result still "001" after the retries,
	 * is rebuilt as a code "3" failure with only the message; a different failure reached during
	 * the retries is returned unchanged.
	 */
	private static ApiResult dealQyxx(IdentityData identityData, SBMessageBaseVo vo, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.saveQyxx(identityData, vo);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("处理企业信息重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.saveQyxx(identityData, vo);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}

		return result;
	}

	/**
	 * Same retry scheme as dealQyxx, but the identity status is set to "3" right after the first
	 * verify call, before its result is checked, and it stays "3" unless a caller later writes "1"
	 * or "2".
	 */
	private static ApiResult dealVerifyInfo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.verify(vo, identityData, failedLog);
		ConnectConfigService.updateIdentityData(identityData.getId(), "3");
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("验证重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.verify(vo, identityData, failedLog);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}

		return result;
	}

	/**
	 * Queries a task status: kkjt and sbjt use getQynsxx, records with a voucher type use
	 * searchResult, all others queryTaskStatus with type, which the first two branches ignore. The
	 * same choice is repeated on each "001" retry, with the retry limit and failure rebuilding of
	 * dealQyxx.
	 */
	private static ApiResult dealGetStatus(SBMessageBaseVo vo,String type) throws Exception {
		// Looked up again rather than passed in; it is used only by the searchResult branch.
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		ApiResult result;
		if("kkjt".equals(vo.getName()) || "sbjt".equals(vo.getName())){
			result = KdDirectDeclareService.getQynsxx(vo, null);
		}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))){
			result = KdDirectDeclareService.searchResult(vo, identityData);
		}else{
			result = KdDirectDeclareService.queryTaskStatus(vo,type);
		}
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("获取状态重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					if("kkjt".equals(vo.getName()) || "sbjt".equals(vo.getName())){
						result = KdDirectDeclareService.getQynsxx(vo, null);
					}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))){
						result = KdDirectDeclareService.searchResult(vo, identityData);
					}else{
						result = KdDirectDeclareService.queryTaskStatus(vo, type);
					}
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}

		return result;
	}

	/**
	 * Period-start download with the shared "001" retry scheme; isPreDeclare and failedLog are
	 * passed unchanged on every attempt.
	 */
	private static ApiResult dealGetQcData(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog,Boolean isPreDeclare) throws Exception {
		ApiResult result = KdDirectDeclareService.getQcData(vo, identityData, failedLog, isPreDeclare);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("获取期初重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.getQcData(vo, identityData, failedLog, isPreDeclare);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * Saves the declaration data with the shared "001" retry scheme; dealSbProcess and
	 * dealGzsbProcess stop with declarefailed when this fails.
	 */
	private static ApiResult dealWithData(SBMessageBaseVo vo, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.withData(vo, failedLog);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("提交申报数据重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.withData(vo, failedLog);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * Submits the declaration with the shared "001" retry scheme used by dealQyxx.
	 */
	private static ApiResult dealDeclare(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.declare(vo, identityData, failedLog);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("申报重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.declare(vo, identityData, failedLog);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * Submits the payment with the shared "001" retry scheme used by dealQyxx.
	 */
	private static ApiResult dealPay(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.pay(vo, identityData, failedLog);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.pay(vo, identityData, failedLog);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * Submits the screenshot task with the shared "001" retry scheme, passing the message's
	 * screenshot type on every attempt.
	 */
	private static ApiResult dealScreenShot(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.screenShot(vo, identityData, failedLog, vo.getScreenshotType());
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("截图重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.screenShot(vo, identityData, failedLog, vo.getScreenshotType());
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * Submits the history task through dealHistoryDataTask: "4" with data saves its taxData
	 * through dealHistoryData, "3" fails the record, a failed call is forced to FAIL and fails the
	 * record, and other success codes write nothing.
	 */
	private ApiResult dealHistory(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		ApiResult result;
		result = dealHistoryDataTask(vo, identityData);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zwy下载历史数据第三步,状态为成功" + vo.getNsrsbh());
				Object data = result.getData();
				if (data != null) {
					Map<String, Object> historyData = (Map<String, Object>) data;
					dealHistoryData(vo, (Map<String, Object>) JsonUtil.fromJson((String) historyData.get("taxData"), Map.class), failedLog);
				}
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
				logger.info("zwy下载历史数据第三步,状态为失败" + vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Starts the voucher download through dealDownloadTask: "4" saves the file through
	 * dealAttachment, "3" or a failed call fails the record, other success codes write nothing.
	 */
	private ApiResult dealDownloadStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		ApiResult result;
		result = dealDownloadTask(vo, identityData);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("zw截图第三步,截图状态状态为截图成功"+vo.getNsrsbh());
				// 保存到附件中
				result = dealAttachment(vo, failedLog);
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
				logger.info("zw截图第三步,截图状态状态为截图失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Invokes by reflection the KdDirectDeclareService method whose name KdDownloadTypeEnum maps
	 * from the voucher type, on a new instance from the public no-arg constructor; the method must
	 * take (SBMessageBaseVo, IdentityData). A missing class or method, or an exception inside it
	 * wrapped as InvocationTargetException, propagates to downloadVoucher's catch. No "001" retry
	 * is done here; any failure is rebuilt as code "3".
	 */
	private static ApiResult dealDownloadTask(SBMessageBaseVo vo, IdentityData identityData) throws Exception {
		Class<?> clazz = Class.forName("kd.taxc.tsate.msmessage.service.KdDirectDeclareService");
		Constructor<?> constructor = clazz.getConstructor();
		Object newInstance = constructor.newInstance();
		Method method = clazz.getMethod(KdDownloadTypeEnum.getMethodNameByType(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE)), SBMessageBaseVo.class,
				IdentityData.class);
		ApiResult result = (ApiResult) method.invoke(newInstance, vo, identityData);
		if (!result.getSuccess()) {
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}

	/**
	 * Turns downloaded tax data into template data and saves it through the bdtaxr
	 * TaxBureauDeclareService.saveData service; QCXZ messages are stored with declaredatatype "0"
	 * and message type QCXZ, every other type with "1" and "history".
	 */
	private void dealHistoryData(SBMessageBaseVo vo, Map<String, Object> map, StringBuilder failedLog) throws MessageException {
		try {

			ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getName());

			String declareDataType = ExecuteTypeEnums.QCXZ == executeType ? "0" : "1";
			MessageSend send = new MessageSend();
			if ("0".equals(declareDataType)) {
				send.setMsgtype(ExecuteTypeEnums.QCXZ.getKey());
			} else {
				send.setMsgtype("history");
			}
			send.setBusinessid(vo.getBusinessId());
			send.setBusinesstype(vo.getType());
			send.setNsrType(vo.getType());
			send.setNodetype(vo.getSbdq());
			send.setSupplier(SupplierEnum.ZWY.getName());

			// The addition handlers for the declaration type may enrich map before it is collected
			// into XML; they run in list order.
			List<IHistoryDataAddtion> historyDataAdditions = HistoryDataAdditionFactory.get(vo.getType());
			historyDataAdditions.forEach(handler -> handler.handle(Long.parseLong(vo.getOrg()), vo.getSkssqq(), vo.getSkssqz(), vo.getNsrsbh(), map));
			// The collected XML is appended to the record's detail log, parsed, and its "Root" map
			// flattened into keys joined with "#".
			String historyData = MessageService.collectionHistoryData(send, map, vo.getNsrsbh());
			TsateDeclareRecordBusiness.appendDetailLog(vo.getId(), historyData);
			Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
			Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");

			Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");
			// Existing tcvat_nsrxx rows for the same period start and end, type and org are
			// reused; if none exist a new row map is built with a fresh id. These entries
			// overwrite same-named keys already in objectMap.
			QFilter dateFilter = (new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqq())))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqz()))));
			QFilter typeFilter = new QFilter("type", "=", vo.getType());
			QFilter orgFilter = new QFilter("org", "=", Long.parseLong(vo.getOrg()));
			Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[]{dateFilter,typeFilter,orgFilter});
			if (nsrxxMap == null || nsrxxMap.size() == 0) {
				nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), vo.getType(), vo.getOrg(), DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"), DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"), true, new HashMap<>(), null);
			}
			objectMap.putAll(nsrxxMap);
			TemplateUtils.dealData("#", objectMap);
			Map<String, Object> paramMap = new HashMap<>();

			// The first tcvat_nsrxx row of the channel data supplies sbrq and the tax amount for
			// extendParams; an empty taxAmount becomes "0.00".
			if (map.containsKey("tcvat_nsrxx") && map.get("tcvat_nsrxx") != null) {
				List<Map<String, Object>> zwyNsrxxMap = (List<Map<String, Object>>) map.get("tcvat_nsrxx");
				if (!CollectionUtils.isEmpty(zwyNsrxxMap)) {
					Map<String, Object> extendParam = new HashMap<>();
					extendParam.put("sbrq", zwyNsrxxMap.get(0).get("sbrq"));
					extendParam.put("bqybtse", EmptyCheckUtils.isNotEmpty(zwyNsrxxMap.get(0).get("taxAmount")) ? zwyNsrxxMap.get(0).get("taxAmount") : "0.00");
					paramMap.put("extendParams", extendParam);
				}
			}

			paramMap.put("orgId", vo.getOrg());
			paramMap.put("templateType", vo.getType());
			paramMap.put("skssqq", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
			paramMap.put("skssqz", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
			Map<String, String> businessMap = new HashMap<>(8);
			businessMap.put("declaredatatype", declareDataType);

			paramMap.put("businessMap", businessMap);

			// Logging the request is kept in its own try so a logging failure cannot stop the
			// save.
			try {
				StringBuilder reqInfo = new StringBuilder(ResManager.loadKDString("服务请求参数：param:%1$s;object:%2$s。", "KdMessageSendServiceImpl_27", TAX_TSATE_MSERVICE,new Object[]{SerializationUtils.toJsonString(paramMap),JSON.toJSONString(objectMap)}));
				DirectDeclareLogUtils.dealDetailLog(reqInfo, vo.getId());
			} catch (Exception e) {
				logger.error("保存服务请求参数失败");
				logger.error(ExceptionUtil.toString(e));
			}
			// The attachment entry is removed after logging, so the detail log still shows it but
			// saveData never receives it.
			objectMap.remove("tcvat_nsrxx#1#attachment");
			String resonse = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TaxBureauDeclareService", "saveData", new Object[]{SerializationUtils.toJsonString(paramMap), objectMap});
			// An empty response writes no status and leaves the record as it was; a successful
			// RequestResult sets "2" and runs the post handlers for the type, otherwise the
			// service message goes into failedLog and the record fails.
			if (EmptyCheckUtils.isNotEmpty(resonse)) {
				RequestResult result = (RequestResult) SerializationUtils.fromJsonString(resonse, RequestResult.class);
				if (result.getSuccess()) {
					DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
					List<IHistoryDeclarationHanlde> handlers = HistoryDeclarationHandlerFactory.get(vo.getType());
					handlers.forEach(hanlder -> hanlder.post(paramMap, objectMap));
				} else {
					logger.error("微服务调用失败，rep-{}", JSON.toJSONString(resonse));
					failedLog.append(result.getMessage());
					failedLog.append(ResManager.loadKDString("下载历史数据保存失败","KdMessageSendServiceImpl_16",TAX_TSATE_MSERVICE,new Object[]{}));
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}
			}

		} catch (Exception e) {
			logger.error(ExceptionUtil.toString(e));
			failedLog.append(ResManager.loadKDString("数据异常","KdMessageSendServiceImpl_28",TAX_TSATE_MSERVICE,new Object[]{}));
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
	}

	/**
	 * Obtains history with the "001" retry scheme, but a result still "001" after the retries is
	 * returned as is rather than rebuilt as code "3"; a first failure with another code is still
	 * rebuilt.
	 */
	private static ApiResult dealHistoryDataTask(SBMessageBaseVo vo, IdentityData identityData) throws Exception {
		ApiResult result = KdDirectDeclareService.obtainHistory(vo, identityData);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("截图重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.obtainHistory(vo, identityData);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}

		return result;
	}

	/**
	 * Retry wrapper around getQynsxx that passes failedLog through, with the same limits and
	 * failure rebuilding as dealQyxx.
	 */
	private static ApiResult dealGetQyxx(SBMessageBaseVo vo, StringBuilder failedLog) throws Exception {
		ApiResult result = KdDirectDeclareService.getQynsxx(vo, failedLog);
		if (!result.getSuccess()) {
			//返回001时进行重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("截图重试任务已下发+" + result.getErrorCode() + "重试开始");
				boolean isCompleted = false;
				int count = 0;
				do {
					count++;
					result = KdDirectDeclareService.getQynsxx(vo, failedLog);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && count <= 3);
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
			}
		}

		return result;
	}

	/**
	 * After a declaration succeeds, checks the main record's paytype; for "2" it makes sure a YYJK
	 * record exists, queries the "yyjk" status and writes yypaid or yypayfailed against the first
	 * YYJK record, not against the declaration's own record.
	 */
	private static void dealYyjk(SBMessageBaseVo vo, StringBuilder failedLog) throws Exception {
		TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(vo.getBusinessId())));
		DynamicObject declareObj = r.getData() != null && ((List) r.getData()).size() > 0 ? (DynamicObject) ((List) r.getData()).get(0) : null;
		//查询申报主表记录的缴款类型判断是否为预约缴款，paytype为2时为预约缴款
		if(declareObj != null){
			String payType = declareObj.getString("paytype");
			if ("2".equals(payType)) {
				DynamicObject[] records = assembleDeclareRecord(declareObj, "YYJK");
				//任务下发查询状态
				ApiResult result = dealGetStatus(vo, "yyjk");
				// Only "4" and "3" change paystatus on a successful query; other codes write
				// nothing, while a failed query is forced to FAIL and marks yypayfailed.
				if (result.getSuccess()) {
					if (StringUtils.equals("4", result.getErrorCode())) {
						logger.info("zwy预约扣款成功，更新缴款状态为预约成功"+vo.getNsrsbh());
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), records[0].getLong("id"),"paystatus", "yypaid", "2", failedLog);
					} else if (StringUtils.equals("3", result.getErrorCode())) {
						logger.info("zwy预约扣款失败，更新缴款状态为预约失败"+vo.getNsrsbh());
						failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
								.append(result.getMessage());
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), records[0].getLong("id"),"paystatus", "yypayfailed", "3", failedLog);
					}
				} else {
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
							.append(result.getMessage());
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), records[0].getLong("id"),"paystatus", "yypayfailed", "3", failedLog);
				}
			}
		}

	}

	/**
	 * 组装申报记录
	 *
	 * @param declare 申报主表信息
	 * @param executeType 执行类型
	 * @return 记录对象
	 */
	private static DynamicObject[] assembleDeclareRecord(DynamicObject declare, String executeType) {
		// Returns every open record (executestatus "1") of the given task type for this
		// declaration if any exist; otherwise builds one from the declaration's org, period, type,
		// task type and channel. The new record is saved, numbered with the tsate_declare_record
		// code rule, and saved again so billno is stored; callers use the first element.
		QFilter qFilter = new QFilter("sbbid", "=", declare.getString("id"));
		qFilter = qFilter.and(new QFilter("tasktype.number", "=", executeType));
		qFilter = qFilter.and(new QFilter("executestatus", "=", "1"));
		DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{qFilter});
		if (recordObjs != null && recordObjs.length > 0) {
			return recordObjs;
		}
		DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
		DynamicObject org = declare.getDynamicObject("org");
		recordObj.set("org", org.getLong("id"));
		recordObj.set("skssqq", declare.getDate("skssqq"));
		recordObj.set("createtime", new Date());
		recordObj.set("creator", RequestContext.get().getUserId());
		recordObj.set("executestatus", "1");
		recordObj.set("skssqz", declare.getDate("skssqz"));
		recordObj.set("type", declare.getString("type"));
		recordObj.set("billstatus", "C");
		recordObj.set("sbbid", declare.getString("id"));
		DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"),
				new QFilter[]{new QFilter("number", "=", executeType)});
		// With an unknown task type number, executetype and tasktype stay empty but the record is
		// still saved.
		if (taskObj != null) {
			recordObj.set("executetype", executeType);
			recordObj.set("tasktype", taskObj.getLong("id"));
		}
		//设置申报通道
		DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
		if (channelObj != null) {
			recordObj.set("channel", channelObj.getDynamicObject("declarechannel").getString("number"));
			recordObj.set("declarechannel", channelObj.getDynamicObject("declarechannel").getLong("id"));
		}

		DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{recordObj});
		recordObj = objs[0];
		// 生成编码
		ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		codeRuleService.getNumber("tsate_declare_record", recordObj, null);

		String number = codeRuleService.readNumber("tsate_declare_record", recordObj, null);
		recordObj.set("billno", number);
		objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{recordObj});
		return objs;
	}

	/**
	 * 处理zwy 网关url，需重新组装
	 *
	 * @param urlStr 原URL
	 * @return string
	 */
	private static String dealWithGatewayUrl(String urlStr) {
		try {
			QFilter filter = new QFilter("key", "=", "zwy_gateway_url");
			DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "id,key,value,type", new QFilter[]{filter});
			String value = TsateParamSettingUtil.getValue(obj);
			if (obj == null || value == null) {
				return urlStr;
			}
			String gatewayUrl = value;
			if (kd.bos.util.StringUtils.isEmpty(gatewayUrl)) {
				return urlStr;
			}
			URL originUrl = new URL(urlStr);
			if (gatewayUrl.endsWith("/")) {
				gatewayUrl = gatewayUrl.substring(0, gatewayUrl.length() - 1);
			}
			// The kept suffix starts at the first textual match of the path, so everything after
			// that point, including any query, is carried over.
			int subIndex = urlStr.indexOf(originUrl.getPath());
			String targetUrl = gatewayUrl + urlStr.substring(subIndex);
			logger.info("已变更为网关URL" + targetUrl);
			return targetUrl;
		} catch (MalformedURLException e) {
			logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error(urlStr + " 转换url异常");
			return urlStr;
		}
	}

	/**
	 * 保存凭证文件
	 */
	private void savePzFile(SBMessageBaseVo vo, byte[] datas) {
		// Saves an in-memory voucher archive as "<voucher type name>.zip" under the org name found
		// by nsrsbh; the log text collected by saveRecord stays in a local builder.
		InputStream in = null;
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
		String name = org.getDynamicObject("org").getString("name");
		String suffixName = vo.getPzTypeName() + ".zip";
		StringBuilder logDetail = new StringBuilder();
		try {
			in = new ByteArrayInputStream(datas);
			SbpzRecordSaveUtils.saveRecord(vo, in, name, suffixName, logDetail);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
					logger.error("关闭流异常");
				}
			}
		}

	}

	/**
	 * Polls the voucher result through searchResult: "4" saves the file with dealAttachment, "2"
	 * only logs, a failed query or "3" fails the record, other success codes return unchanged. It
	 * builds its own failedLog, so no caller's log receives these messages.
	 */
	private ApiResult refreshVoucher(SBMessageBaseVo vo, IdentityData identityData) {
		ApiResult result = KdDirectDeclareService.searchResult(vo, identityData);
		StringBuilder failedLog = new StringBuilder();
		logger.info("下载状态返回" + JsonUtil.toJson(result));
		if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
			if (result.getSuccess() && StringUtils.equals("4", result.getErrorCode())) {
				logger.info("下载成功-仅查询" + JsonUtil.toJson(result));
				logger.info("zwy下载第二步,税表下载成功，保存附件"+vo.getNsrsbh());
				result = dealAttachment(vo, failedLog);
			} else if (StringUtils.equals("2", result.getErrorCode())) {
				logger.info("下载进行中-仅查询" + JsonUtil.toJson(result));
			}
		} else {
			logger.info("下载失败" + JsonUtil.toJson(result));
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", TAX_TSATE_MSERVICE), vo.getNsrsbh()))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}
}
