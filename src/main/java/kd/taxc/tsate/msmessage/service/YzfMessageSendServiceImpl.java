/*
 * Drives declaration, payment, undo, voucher, history, opening-data and verification tasks through
 * the YZF channel, keeping the tcvat_nsrxx declaration record and the task record in step with the
 * channel's replies. Each public entry point first loads channel credentials through
 * ConnectConfigService. dealCompanyInfo then finds or registers the company and stores its id on
 * the vo, and only after that are YzfDirectDeclareService or the helper services called. Status
 * queries and submissions share one retry shape: a "001" reply is requested again a few times, and
 * a reply still unresolved is rebuilt as a failure with code "3". Reply code "4" is handled as
 * finished and "1" as still running, and outcomes are written through DirectDeclareLogUtils
 * together with a failure log that each call builds in a StringBuilder.
 */
package kd.taxc.tsate.msmessage.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.sbsxxz.yzf.YzfHandlerJkjgxxStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.yzf.YzfHandlerSbjgxxStrategy;
import kd.taxc.tsate.msmessage.service.yzf.YzfHistoryService;
import kd.taxc.tsate.msmessage.service.yzf.service.YzfLbjcService;
import kd.taxc.tsate.msmessage.service.yzf.service.YzfQcService;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * description: yzf 通道实现层
 *
 */
public class YzfMessageSendServiceImpl implements MessageSendService {

	private static Log logger = LogFactory.getLog(YzfMessageSendServiceImpl.class);

	/**
	 * Field name of the declare status on tcvat_nsrxx. It is read in the query-only and refresh
	 * branches and handed to DirectDeclareLogUtils as the field to update.
	 */
	private static final String DECLARESTATUS = "declarestatus";

	/**
	 * Field name of the pay status, used the same way as DECLARESTATUS by the payment and undo
	 * paths.
	 */
	private static final String PAYSTATUS = "paystatus";

	/**
	 * Checks the declaration task's status and then either records the final state or submits the
	 * declaration again through tryDeclare, depending on the reply and on vo.getQuery(). The
	 * returned result is the status reply, rewritten in the query-only failure case. tryDeclare's
	 * outcome reaches the caller only through the record updates it writes.
	 */
	@Override
	public ApiResult sendMessage(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			// Without credentials nothing can be sent, so the declaration is marked declarefailed
			// and the still-empty result is returned.
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(msg);
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
				return result;
			}
			//处理企业信息
			dealCompanyInfo(vo, identityData, failedLog);
			// isQuery is a Boolean that is unboxed at the if below; a null value there throws, and
			// the catch then marks the declaration failed.
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			logger.info("yzf申报第二步,查询状态" + vo.getNsrsbh());
			// Type "5" is the declaration status type, also used by refresh for directdeclare.
			// dealGetStatus retries "001" replies and rebuilds unresolved failures as code "3"
			// before the branches below inspect the code.
			result = dealGetStatus(vo,"5");
			logger.info("申报状态返回" + JsonUtil.toJson(result));
			// Status 4 is final: the declare status becomes declared at once. Any failure, or a
			// status of 3 or 1, enters the next branch. A successful result with any other code
			// leaves the record untouched.
			if (StringUtils.equals("4", result.getErrorCode())) {
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
				dealPicxx(vo.getId(), result.getData());
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1", result.getErrorCode())) {
				logger.info("申报失败" + JsonUtil.toJson(result));
				// In query-only mode a failure is recorded as final, and a running task ("1") is
				// resubmitted only while the stored declaration is still declaring. Outside
				// query-only mode every case that reaches here goes straight to a fresh
				// submission.
				if (isQuery) {
					//查询失败
					if (StringUtils.equals("3", result.getErrorCode()) || !result.getSuccess()) {
						logger.info("申报失败-仅查询" + JsonUtil.toJson(result));
						// Forcing the failure code and success false makes the caller see the
						// query outcome as failed even if the reply had another shape.
						result.setErrorCode(ErrorCode.FAIL.getCode());
						result.setSuccess(false);
						failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
								.append(System.getProperty("line.separator"))
								.append(result.getMessage());
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
						// The hint data carried by the failed status reply is still stored on the
						// record.
						dealPicxx(vo.getId(), result.getData());
					} else {
						//查询结果为处理中，且申报表仍为申报中时重新申报
						if (StringUtils.equals("1", result.getErrorCode())) {
							// businessId must be a numeric string. Otherwise Long.valueOf throws and
							// the catch marks the declaration failed.
							DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(vo.getBusinessId()), "tcvat_nsrxx");
							// Checking the stored status stops a running channel task from being
							// resubmitted once the declaration has left the declaring state.
							if (declare != null && "declaring".equals(declare.getString(DECLARESTATUS))) {
								tryDeclare(result, vo, identityData, failedLog);
							}
						}
					}
				} else {
					logger.info("yzf申报第三步,状态为申报失败，重新申报" + vo.getNsrsbh());
					// Not in query-only mode, so a failure or a running task both lead to a new
					// declaration attempt.
					tryDeclare(result, vo, identityData, failedLog);
				}
			}
		} catch (Exception e) {
			// Any exception, from the lookups, the status query or tryDeclare, ends here with a
			// declarefailed status and the exception text in the log.
			logger.error("处理失败，请联系技术人员。：" + e);
			logger.error("处理失败，请联系技术人员。：" + e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(ResManager.loadKDString("处理失败，请联系技术人员。", "YzfMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]));
			failedLog.append(e.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
		}
		return result;
	}

	/**
	 * 历史申报表下载
	 *
	 * @param sbMessageBaseVo ：参数
	 * @return ApiResult
	 */
	@Override
	public ApiResult downloadHistoryData(SBMessageBaseVo sbMessageBaseVo) {
		String defaultErroMsg = ResManager.loadKDString("历史申报表下载失败：", "YzfDirectDeclareService_25", "taxc-tsate-mservice", new Object[0]);
		// result starts as a failure with code "3". The finally block therefore records a failure
		// whenever the identity check fails or an exception escapes before the task call replaces
		// it.
		ApiResult result = CustomApiResult.dealResponse(null, "", "3", false);
		Long recordId = sbMessageBaseVo.getId();
		StringBuilder failedLog = new StringBuilder(defaultErroMsg);
		try {
			if (checkIdentityDataAndSaveInfo(failedLog, sbMessageBaseVo)) {
				result = YzfHistoryService.sendDownloadHistoryDataTask(sbMessageBaseVo);
			}
		} catch (Exception e) {
			failedLog.append(e.getMessage());
			logger.error("downloadHistoryData error,msg={},recordId={}", ExceptionUtil.toString(e), recordId);
		} finally {
			// Whatever produced the failure, the result's message is appended after the default
			// prefix and any exception text, and the task record gets status "3".
			if (!result.getSuccess()) {
				failedLog = failedLog.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(recordId, "3", failedLog);
			}
		}
		return result;
	}

	/**
	 * Same shape as downloadHistoryData, but it starts the opening-data download task through
	 * YzfQcService.
	 */
	@Override
	public ApiResult downloadQcData(SBMessageBaseVo sbMessageBaseVo) {
		String defaultErroMsg = ResManager.loadKDString("期初申报表下载失败：", "YzfDirectDeclareService_32", "taxc-tsate-mservice", new Object[0]);
		ApiResult result = CustomApiResult.dealResponse(null, "", "3", false);
		Long recordId = sbMessageBaseVo.getId();
		StringBuilder failedLog = new StringBuilder(defaultErroMsg);
		try {
			if (checkIdentityDataAndSaveInfo(failedLog, sbMessageBaseVo)) {
				result = YzfQcService.startDownloadQcTask(sbMessageBaseVo);
			}
		} catch (Exception e) {
			failedLog.append(e.getMessage());
			logger.error("downloadHistoryData error,msg={},recordId={}", ExceptionUtil.toString(e), recordId);
		} finally {
			if (!result.getSuccess()) {
				failedLog = failedLog.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(recordId, "3", failedLog);
			}
		}
		return result;
	}



	/**
	 * 获取identityData且获取公司信息
	 *
	 * @param failedLog ：失败日志
	 * @param vo        ：对象
	 * @return boolean
	 * @throws Exception ：异常
	 */
	private boolean checkIdentityDataAndSaveInfo(StringBuilder failedLog, SBMessageBaseVo vo) throws Exception {
		// Returns true only when credentials exist and dealCompanyInfo left a company id on the
		// vo. The emptiness test on getQybdid is what catches a failed registration, because
		// dealCompanyInfo's own result is not inspected here.
		boolean checkFlag = false;
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		if (identityData == null) {
			failedLog.append(ResManager.loadKDString("纳税人识别号：%s基础设置异常，未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[]{vo.getNsrsbh()}));
			return checkFlag;
		}
		//处理企业信息 - 获取企业id，若没有则初始化注册
		dealCompanyInfo(vo, identityData, failedLog);
		if (EmptyCheckUtils.isEmpty(vo.getQybdid())) {
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 处理企业信息失败，缺少企业id。", "YzfMessageSendServiceImpl_25", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()));
			return checkFlag;
		} else {
			return true;
		}
	}

	/**
	 * 缴款请求
	 *
	 * @param vo ：对象
	 * @return ApiResult
	 */
	@Override
	public ApiResult paymentRequest(SBMessageBaseVo vo) {
		// Works like sendMessage for payment: status type "8" instead of "5", PAYSTATUS instead of
		// DECLARESTATUS, and tryPay for resubmission. In query-only mode a running task is paid
		// again only while the stored pay status is paying.
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh());
				failedLog.append(msg).append(String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator")));

				// Missing credentials set the pay status to payfailed and return the empty result.
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
				return result;
			}
			dealCompanyInfo(vo, identityData, failedLog);
			logger.info("yzf扣款第一步,查询状态" + vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			result = dealGetStatus(vo,"8");
			logger.info("扣款状态返回" + JsonUtil.toJson(result));
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("yzf扣款第二步,状态为扣款成功，更新扣款状态" + vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
				dealPicxx(vo.getId(),result.getData());
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1", result.getErrorCode())) {
				logger.info("缴款失败" + JsonUtil.toJson(result));
				if (isQuery) {
					//查询失败
					if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
						logger.info("缴款失败-仅查询" + JsonUtil.toJson(result));
						result.setErrorCode(ErrorCode.FAIL.getCode());
						result.setSuccess(false);
						String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s缴款失败：%3$s", "YzfMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), System.getProperty("line.separator"), result.getMessage());
						failedLog.append(msg);
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
						dealPicxx(vo.getId(), result.getData());
					} else {
						//查询结果为处理中，且申报表仍为缴款中时重新缴款
						if (StringUtils.equals("1", result.getErrorCode())) {
							// businessId must parse as a long; a NumberFormatException is caught
							// below and marks the payment failed.
							DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(vo.getBusinessId()), "tcvat_nsrxx");
							if (declare != null && "paying".equals(declare.getString(PAYSTATUS))) {
								tryPay(vo, result, failedLog, identityData);
							}
						}

					}
				} else {
					tryPay(vo, result, failedLog, identityData);
				}
			}
		} catch (Exception e) {
			// Any exception sets the pay status to payfailed, with the nsrsbh and exception text
			// in both the result message and the log.
			logger.error("处理失败，请联系技术人员。：" + e);
			logger.error("处理失败，请联系技术人员。：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
		}
		return result;
	}

	/**
	 * 校验
	 *
	 * @param vo ：对象
	 * @return ApiResult
	 */
	@Override
	public ApiResult verify(SBMessageBaseVo vo) {
		// Returns dealCompanyInfo's result directly. The caller sees the addCompany reply for a
		// new company, the modifyCompany reply when an existing company is checked under the name
		// verify, and a fresh ApiResult otherwise. No record status is written on any path.
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(msg);
				result.setSuccess(false);
				result.setMessage(failedLog.toString());
				return result;
			}
			result = dealCompanyInfo(vo, identityData, failedLog);
		} catch (Exception e) {
			logger.error("处理失败，请联系技术人员。：" + e);
			logger.error("处理失败，请联系技术人员。：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			result.setMessage(message);
			failedLog.append(message);
		}
		return result;
	}

	/**
	 * 申报截图
	 *
	 * @param vo ：对象
	 * @return ApiResult
	 */
	@Override
	public ApiResult screenshot(SBMessageBaseVo vo) {
		return null;
	}

	/**
	 * 凭证下载
	 *
	 * @param vo ：对象
	 * @return ApiResult
	 */
	@Override
	public ApiResult downloadVoucher(SBMessageBaseVo vo) {
		// Starts certificate download tasks, either once for the vo or once for each entry of
		// params fctdSubTasks. When a task answers "4", the returned file links are saved through
		// dealAttachment.
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(msg);
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			//处理企业信息 - 获取企业id，若没有则初始化注册
			dealCompanyInfo(vo, identityData, failedLog);

			//存在子任务时逐个下载子任务凭证
			final Object fctdSubTasksObj = vo.getParams().get("fctdSubTasks");
			// With sub tasks the same vo is rewritten in place for each one (id, recordid,
			// taxtype, typeNumber). After the loop it holds the last sub task's values, and the
			// returned result is that of the last sub task.
			if (fctdSubTasksObj instanceof List) {
				final List<Map<String, Object>> fctdSubTasks = (List<Map<String, Object>>) fctdSubTasksObj;
				for (Map<String, Object> subTask : fctdSubTasks) {
					// String.valueOf turns a missing recordid into the text null, which
					// Long.valueOf rejects; the outer catch then marks whichever id the vo holds
					// at that moment.
					final Long subRecordId = Long.valueOf(String.valueOf(subTask.get("recordid")));
					vo.setId(subRecordId);
					vo.getParams().put("recordid", subRecordId);
					vo.getParams().put("taxtype", subTask.get("taxtype"));
					vo.getParams().put("typeNumber", subTask.get("typeNumber"));
					// Each sub task gets its own log, so one sub task's failure text is not
					// written onto another sub task's record.
					final StringBuilder subFailedLog = new StringBuilder();
					logger.info("yzf申报凭证下载开始(fctdSubTask) " + vo.getNsrsbh() + " taxtype=" + subTask.get("taxtype"));
					result = YzfDirectDeclareService.addCertificateTask(vo, identityData);
					logger.info("yzf申报凭证下载结束(fctdSubTask) " + vo.getNsrsbh() + " " + JsonUtil.toJson(result));
					if (result.getSuccess()) {
						if (StringUtils.equals("4", result.getErrorCode())) {
							logger.info("yzf下载完税凭证成功(fctdSubTask) " + vo.getNsrsbh());
							dealAttachment(vo, result, subFailedLog);
						} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
							// Inside the success branch the negated check is false, so only code
							// "3" selects this; a successful reply with any code other than "4" or
							// "3" leaves the record untouched.
							logger.info("yzf下载完税凭证失败(fctdSubTask) " + vo.getNsrsbh());
							subFailedLog.append(result.getMessage());
							DirectDeclareLogUtils.updateStatus(vo.getId(), "3", subFailedLog);
						}
					} else {
						// An unsuccessful reply is forced to the failure code, and the sub task's
						// record gets status "3" with the nsrsbh and the channel message.
						result.setErrorCode(ErrorCode.FAIL.getCode());
						result.setSuccess(false);
						subFailedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
								.append(System.getProperty("line.separator"))
								.append(result.getMessage());
						DirectDeclareLogUtils.updateStatus(vo.getId(), "3", subFailedLog);
					}
				}
				return result;
			} else {
				// Without sub tasks a single certificate task is started for the vo as given, with
				// the same handling of "4", "3" and unsuccessful replies.
				logger.info("yzf申报凭证下载开始" + vo.getNsrsbh());
				result = YzfDirectDeclareService.addCertificateTask(vo, identityData);
				logger.info("yzf申报凭证下结束" + vo.getNsrsbh());
				logger.info("yzf申报凭证下结束" + JsonUtil.toJson(result));
				if (result.getSuccess()) {
					if (StringUtils.equals("4", result.getErrorCode())) {
						logger.info("yzf下载完税凭证成功" + vo.getNsrsbh());
						//下载凭证
						dealAttachment(vo, result, failedLog);
					} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
						logger.info("yzf下载完税凭证失败" + vo.getNsrsbh());
						failedLog.append(result.getMessage());
						DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
					}
				} else {
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
							.append(System.getProperty("line.separator"))
							.append(result.getMessage());
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}
			}
		} catch (Exception e) {
			// Any exception marks the current vo id with status "3"; in the sub task loop this is
			// the sub task being processed when it was thrown.
			logger.error("处理失败，请联系技术人员。" + e);
			logger.error("处理失败，请联系技术人员。" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Polls a task whose kind comes from vo.getName(). Several kinds are passed to their own
	 * handlers and return early; directdeclare, fastpay, undo and sfzhdxx query the channel status
	 * and record the outcome on the declaration or the task record.
	 */
	@Override
	public ApiResult refresh(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
						.append(msg);
				DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
				return result;
			}
			dealCompanyInfo(vo, identityData, failedLog);
			// sbsxxz returns the untouched local result, and the strategy object does its own
			// processing.
			if ("sbsxxz".equals(vo.getName())) {
				YzfHandlerSbjgxxStrategy handlerSbjgxxStrategy = new YzfHandlerSbjgxxStrategy();
				handlerSbjgxxStrategy.handlerSbsxxzDownLoad(vo);
				return result;
			} else if ("wspz".equals(vo.getName()) || "sbbfile".equals(vo.getName())) {
				// Voucher and declaration-file kinds only fetch the links of an existing
				// certificate task through syncSbpzStatus.
				return syncSbpzStatus(vo);
			} else {
				// Only LSXZ and QCXZ return here; any other kind falls through to the JKJGXX check
				// and then to the status query.
				ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getName());
				if (ExecuteTypeEnums.LSXZ == executeType) {
					return YzfHistoryService.refreshHistoryDownloadTask(vo);
				} else if (ExecuteTypeEnums.QCXZ == executeType) {
					return YzfQcService.refreshQcDownloadTask(vo);
				}
			}
			if (ExecuteTypeEnums.JKJGXX == ExecuteTypeEnums.valuesOfKey(vo.getName())) {
				// Type "76" is set on the vo before the strategy runs, so the handler reads it
				// from there.
				vo.setType("76");
				YzfHandlerJkjgxxStrategy handlerJkjgxxStrategy = new YzfHandlerJkjgxxStrategy();
				handlerJkjgxxStrategy.handlerSbsxxzDownLoad(vo);
				return result;
			}
			logger.info("yzf查询状态" + vo.getNsrsbh());
			// The status type for each kind matches the entry points: "5" as in sendMessage, "8"
			// as in paymentRequest, "11" as in undo. A kind outside these four leaves result as
			// the fresh ApiResult.
			if ("directdeclare".equals(vo.getName())) {
				result = dealGetStatus(vo, "5");
			} else if ("fastpay".equals(vo.getName())) {
				result = dealGetStatus(vo, "8");
			} else if ("undo".equals(vo.getName())) {
				result = dealGetStatus(vo, "11");
			} else if ("sfzhdxx".equals(vo.getName())) {
				result = dealGetStatus(vo, "2");
			}
			logger.info("yzf状态返回" + JsonUtil.toJson(result));
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("yzf处理成功" + vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
						.append(System.getProperty("line.separator"))
						.append(result.getMessage());
				if ("directdeclare".equals(vo.getName())) {
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
				} else if ("fastpay".equals(vo.getName())) {
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
				} else if ("undo".equals(vo.getName())) {
					// For undo, DeferPayApplyService.cancelDeclare runs with the business id
					// before the declare status goes back to editing and the pay status to unpaid,
					// in the same order as undo().
					DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{Collections.singletonList(Long.valueOf(vo.getBusinessId()))});
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "editing", "2", failedLog);
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "unpaid", "2", failedLog);
				} else if ("sfzhdxx".equals(vo.getName())) {
					logger.info("szyh下载税种核定信息成功" + vo.getNsrsbh());
					Object data = result.getData();
					if (data != null) {
						// data must be a JSON string here. The parsed map feeds
						// dealVerificationData, whose result replaces the status result and
						// decides between record status "2" and "3".
						Map<String, Object> dataMap = JsonUtil.fromJson((String) data, Map.class);
						//生成税种核定信息报文并保存
						result = dealVerificationData(vo, dataMap, failedLog);
						if (result.getSuccess()) {
							DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
						} else {
							failedLog.append(result.getMessage());
							DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
						}
					}
				}
				dealPicxx(vo.getId(), result.getData());
			} else {
				//查询失败
				if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
					// A failed query is written to the field that belongs to the kind: declare
					// status, pay status, or only the task record for undo and sfzhdxx.
					logger.info("yzf处理失败" + JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s处理失败：%3$s", "YzfMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), System.getProperty("line.separator"), result.getMessage());
					failedLog.append(msg);
					if ("directdeclare".equals(vo.getName())) {
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
					} else if ("fastpay".equals(vo.getName())) {
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
					} else if ("undo".equals(vo.getName()) || "sfzhdxx".equals(vo.getName())) {
						DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
					}
					dealPicxx(vo.getId(), result.getData());
				} else {
					//查询结果为申报中,且离上次申报大于5分钟
					if (StringUtils.equals("1", result.getErrorCode()) && "directdeclare".equals(vo.getName())) {
						// Only directdeclare resubmits on a running status, and only when the
						// stored declaration is submitted and its sbrq is more than five whole
						// minutes in the past.
						DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(vo.getBusinessId()), "tcvat_nsrxx");
						if (declare != null && "submitted".equals(declare.getString(DECLARESTATUS))) {
							// toMinutes truncates. With sbrq at 10:00:00 and now at 10:05:59 the
							// result is 5, which is not enough; at 10:06:00 it is 6 and tryDeclare
							// runs. A null sbrq throws, and the catch marks the declaration
							// failed.
							Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
							if (minutes > 5) {
								logger.info("yzf无申报记录且超时5分钟，重新发起申报" + vo.getNsrsbh());
								tryDeclare(result, vo, identityData, failedLog);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The failure is written to the field or record that matches vo.getName(). A kind not
			// listed here, such as sbsxxz or wspz, gets the failure only in the returned result.
			logger.error("处理失败，请联系技术人员。：" + ExceptionUtil.toString(e));
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			if ("directdeclare".equals(vo.getName())) {
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
			} else if ("fastpay".equals(vo.getName())) {
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
			} else if ("undo".equals(vo.getName()) || "sfzhdxx".equals(vo.getName())) {
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			} else if ("jkjgxx".equals(vo.getName())) {
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
			//历史申报表下载、期初数据下载
			ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getName());
			if (ExecuteTypeEnums.QCXZ == executeType || ExecuteTypeEnums.LSXZ == executeType) {
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		}
		return result;
	}

	/**
	 * 作废
	 *
	 * @param vo ：对象
	 * @return ApiResult
	 */
	@Override
	public ApiResult undo(SBMessageBaseVo vo) {
		// Queries the undo task with type "11". A finished undo invokes cancelDeclare and resets
		// the declare status to editing and the pay status to unpaid. Any failure or running state
		// goes straight to tryUndo; unlike sendMessage and paymentRequest, there is no query-only
		// branch.
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(msg);
				// Missing credentials set the pay status to payfailed and return the empty result.
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
				return result;
			}
			dealCompanyInfo(vo, identityData, failedLog);
			logger.info("yzf税局作废第一步,查询状态" + vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			result = dealGetStatus(vo,"11");
			logger.info("yzf税局作废状态返回" + JsonUtil.toJson(result));
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("yzfyzf税局作废第二步,状态为作废成功，更新申报状态" + vo.getNsrsbh());
				DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{Collections.singletonList(Long.valueOf(vo.getBusinessId()))});
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "editing", "2", failedLog);
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "unpaid", "2", failedLog);
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1", result.getErrorCode())) {
				logger.info("作废失败" + JsonUtil.toJson(result));
				tryUndo(vo, result, failedLog, identityData);
			}
		} catch (Exception e) {
			logger.error("处理失败，请联系技术人员。：" + e);
			logger.error("处理失败，请联系技术人员。：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
		}
		return result;
	}


	/**
	 * Resolves credentials and the company id, then passes the vo to
	 * YzfDirectDeclareService.addSbQzsbBean. No record status is written on any path, including a
	 * missing credential or an exception.
	 */
	@Override
	public ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(msg);
				result.setSuccess(false);
				result.setMessage(failedLog.toString());
				return result;
			}
			dealCompanyInfo(vo, identityData, failedLog);
			result = YzfDirectDeclareService.addSbQzsbBean(vo);
		} catch (Exception e) {
			logger.error("处理失败，请联系技术人员。：" + e);
			logger.error("处理失败，请联系技术人员。：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			result.setMessage(message);
			failedLog.append(message);
		}
		return result;
	}


	/**
	 * 下载申报核定信息
	 *
	 * @param vo ：对象
	 * @return ApiResult
	 */
	@Override
	public ApiResult downloadVerification(SBMessageBaseVo vo) {
		// Starts the addJdxxTask task after the usual checks. Only a failed start or an exception
		// is written to the task record, as status "3".
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(msg);
				result.setSuccess(false);
				result.setMessage(failedLog.toString());
				return result;
			}
			dealCompanyInfo(vo, identityData, failedLog);
			result = YzfDirectDeclareService.addJdxxTask(vo);
			if (!result.getSuccess()) {
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} catch (Exception e) {
			logger.error("处理失败，请联系技术人员。：" + e);
			logger.error("处理失败，请联系技术人员。：" + e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%1$s 处理失败，请联系技术人员。：%2$s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * 查询任务状态，返回码为001时重试
	 *
	 * @param vo   ：对象
	 * @param type ：任务类型
	 * @return ApiResult
	 */
	private static ApiResult dealGetStatus(SBMessageBaseVo vo,String type) throws Exception {
		// After the first call, a "001" reply is queried again back to back with no pause. times
		// counts from 1 to 4, and the loop stops early as soon as a code other than "001" comes
		// back, so there are at most five calls in all.
		ApiResult result = YzfDirectDeclareService.queryTaskStatus(vo,type);
		if (!result.getSuccess()) {
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("获取状态重试任务已下发+" + result.getErrorCode() + "重试开始");
				int times = 0;
				boolean isCompleted = false;
				do {
					times += 1;
					result = YzfDirectDeclareService.queryTaskStatus(vo,type);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && times <= 3);

				//重试后不成功，则改成失败
				if (StringUtils.equals("001", result.getErrorCode())) {
					// A reply still at "001" after the last try is rebuilt with code "3" and
					// false, keeping its data and message, so callers treat it as failed.
					result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
				}
				// A retry that ends on another code is returned as it is, even when unsuccessful;
				// only a first reply that is unsuccessful and not "001" goes through the rewrite
				// below.
				return result;
			} else {
				result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * 重新申报
	 *
	 * @param result       ：返回对象
	 * @param vo           ：对象
	 * @param identityData ：认证信息
	 * @param failedLog    ：失败日志
	 */
	private static void tryDeclare(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		// Assigning to result replaces only this method's copy of the reference, so the caller
		// keeps its own result object. On "4" the declaration becomes declared, on "3"
		// declarefailed with the channel message, and any other code writes nothing.
		result = dealDeclare(vo, identityData, failedLog);
		if (StringUtils.equals("4", result.getErrorCode())) {
			logger.info("yzf申报第四步,状态为已申报，更新申报状态为已申报" + vo.getNsrsbh());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
			dealPicxx(vo.getId(), result.getData());
		} else if (StringUtils.equals("3", result.getErrorCode())) {
			logger.info("yzf申报第四步,状态为申报失败，更新申报状态为申报失败" + vo.getNsrsbh());
			//更新申报表状态为申报失败
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
					.append(System.getProperty("line.separator"))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
			dealPicxx(vo.getId(), result.getData());
		}
	}

	/**
	 * 申报
	 *
	 * @param vo           ：对象
	 * @param identityData ：认证信息
	 * @param failedLog    ：失败日志
	 * @return ApiResult
	 */
	private static ApiResult dealDeclare(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		// Same retry shape as dealGetStatus, applied to the declare call: up to four resubmissions
		// after a first "001", then code "3" if the reply is still unresolved.
		ApiResult result = YzfDirectDeclareService.declare(vo);
		if (!result.getSuccess()) {

			// 任务已下发(001)，重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("申报重试任务已下发+" + result.getErrorCode() + "重试开始");
				int times = 0;
				boolean isCompleted = false;
				do {
					times += 1;
					result = YzfDirectDeclareService.declare(vo);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && times <= 3);

				//重试后不成功，则改成失败
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * 处理企业信息
	 *
	 * @param vo           ：参数
	 * @param identityData ：验证信息
	 * @param failedLog    ：失败日志
	 * @return ApiResult
	 */
	private static ApiResult dealCompanyInfo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
		//1、用纳税人识别号表去查询是否存在该企业注册信息
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("tsate_declare_register", "id,authorizationcode", new QFilter[]{
				new QFilter("nsrsbh", "=", vo.getNsrsbh())
						.and(new QFilter("channel", "=", SupplierEnum.YZF.getCode()))
		});

		// Looks up the registration by nsrsbh and the YZF channel code. qybdid is set from
		// authorizationcode on both the found path and the newly created path. When addCompany
		// fails, qybdid is left as it was and the failure appears only in failedLog and the
		// returned result.
		ApiResult result = new ApiResult();
		//2、如果不存在，请求-创建企业注册信息接口
		if (obj == null) {
			// The data returned by addCompany is stored as authorizationcode, so it becomes the
			// company id for later calls.
			result = YzfDirectDeclareService.addCompany(identityData, vo);
			if (!result.getSuccess()) {
				//如果失败，记录日志
				failedLog.append(result.getMessage());
				return result;
			}
			//插入企业注册信息
			obj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_register");
			// When no tsate_channel with the YZF number exists, the record is saved without
			// channel or declarechannel. A later lookup filtered on channel will then not find it
			// and will call addCompany again.
			DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", "id,number", new QFilter[]{new QFilter("number", "=", SupplierEnum.YZF.getCode())});
			if (channelObj != null) {
				obj.set("channel", SupplierEnum.YZF.getCode());
				obj.set("declarechannel", channelObj.getLong("id"));
			}
			obj.set("nsrsbh", vo.getNsrsbh());
			obj.set("authorizationcode", String.valueOf(result.getData()));
			// The stored text is read back through getString and becomes qybdid before the record
			// is saved.
			Object qyId = obj.getString("authorizationcode");
			vo.setQybdid(String.valueOf(qyId));
			SaveServiceHelper.save(new DynamicObject[]{obj});
		} else {
			//判断是否是验证，是验证的话，需要修改企业注册信息
			Object qyId = obj.getString("authorizationcode");
			vo.setQybdid(String.valueOf(qyId));
			// Only under the name verify is an existing company sent again through modifyCompany;
			// its reply is what verify() returns.
			if ("verify".equals(vo.getName())) {
				result = YzfDirectDeclareService.modifyCompany(vo, identityData);
			}
		}
		return result;
	}

	/**
	 * Submits the payment again and records code "4" as paid and "3" as payfailed with the channel
	 * message; other codes write nothing. The returned reply is not used by paymentRequest.
	 */
	private ApiResult tryPay(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData) throws Exception {
		logger.info("yzf扣款第二步,缴款状态为缴款失败，重新缴款" + vo.getNsrsbh());
		result = dealPay(vo, identityData, failedLog);
		if (StringUtils.equals("4", result.getErrorCode())) {
			logger.info("yzf扣款第三步,状态为无需扣款或扣款成功，更新扣款状态" + vo.getNsrsbh());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
			dealPicxx(vo.getId(), result.getData());
		} else if (StringUtils.equals("3", result.getErrorCode())) {
			logger.info("yzf扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败" + vo.getNsrsbh());
			//更新缴款状态为缴款失败
			String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s缴款失败：%3$s", "YzfMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), System.getProperty("line.separator"), result.getMessage());
			failedLog.append(msg);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
			dealPicxx(vo.getId(), result.getData());
		}
		return result;
	}

	/**
	 * Submits the undo again. On "4" it resets the declare status to editing and the pay status to
	 * unpaid; on "3" only the task record gets status "3", and the declaration fields stay
	 * unchanged.
	 */
	private ApiResult tryUndo(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData) throws Exception {
		logger.info("yzf作废第二步,作废状态为失败，重新作废" + vo.getNsrsbh());
		result = dealUndo(vo, identityData, failedLog);
		if (StringUtils.equals("4", result.getErrorCode())) {
			logger.info("yzf作废第三步,状态作废成功，更新申报状态" + vo.getNsrsbh());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "editing", "2", failedLog);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "unpaid", "2", failedLog);
		} else if (StringUtils.equals("3", result.getErrorCode())) {
			logger.info("yzf作废第三步,状态为作废失败" + vo.getNsrsbh());
			String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s作废失败：%2$s %3$s", "YzfMessageSendServiceImpl_17", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), System.getProperty("line.separator"), result.getMessage());
			failedLog.append(msg);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * 缴款
	 *
	 * @param vo           ：对象
	 * @param identityData ：认证信息
	 * @param failedLog    ：失败日志
	 * @return ApiResult
	 */
	private static ApiResult dealPay(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		// Same retry shape as dealDeclare, applied to the pay call.
		ApiResult result = YzfDirectDeclareService.pay(vo);
		if (!result.getSuccess()) {

			// 任务已下发(001)，重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
				int times = 0;
				boolean isCompleted = false;
				do {
					times += 1;
					result = YzfDirectDeclareService.pay(vo);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && times <= 3);

				//重试后不成功，则改成失败
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
			}
		}
		return result;
	}


	/**
	 * 作废
	 *
	 * @param vo           ：对象
	 * @param identityData ：认证信息
	 * @param failedLog    ：失败日志
	 * @return ApiResult
	 */
	private static ApiResult dealUndo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		// Same retry shape as dealDeclare, applied to the undo call.
		ApiResult result = YzfDirectDeclareService.undo(vo);
		if (!result.getSuccess()) {

			// 任务已下发(001)，重试
			if (StringUtils.equals("001", result.getErrorCode())) {
				logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
				int times = 0;
				boolean isCompleted = false;
				do {
					times += 1;
					result = YzfDirectDeclareService.undo(vo);
					if (!StringUtils.equals("001", result.getErrorCode())) {
						isCompleted = true;
					}
				} while (!isCompleted && times <= 3);

				//重试后不成功，则改成失败
				if (StringUtils.equals("001", result.getErrorCode())) {
					result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
				}
				return result;
			} else {
				result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
			}
		}
		return result;
	}

	/**
	 * 处理附件
	 *
	 * @param vo        ：参数
	 * @param result    ：结果
	 * @param failedLog ：失败日志
	 */
	private static void dealAttachment(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog) throws Exception {
		// in tracks only the most recently opened stream; the streams themselves are handed to
		// SbpzRecordSaveUtils inside the file maps.
		InputStream in = null;
		// Three-digit zero padding for the file index: 1 gives 001, 12 gives 012, and 1000 prints
		// in full as 1000.
		DecimalFormat format = new DecimalFormat("000");
		boolean processed = false;
		try {
			// data is parsed as a JSON array of maps that carry url and typeDesc for each file.
			if (result.getSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
				List<Map<String, String>> screenUrlList = JsonUtil.fromJson(String.valueOf(result.getData()), List.class);
				if (EmptyCheckUtils.isNotEmpty(screenUrlList)) {
					final DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
					//执行状态为1的记录才保存凭证
					processed = !StringUtils.equals(recordObj.getString("executestatus"), "1");
					if (!processed) {
						// The org is found by nsrsbh as unifiedsocialcode. A missing org or org
						// reference throws, and the catch marks the record failed.
						DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{
								new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())
						});
						String orgName = ((DynamicObject) org.get("org")).getString("name");
						List<Map<String, Object>> files = new ArrayList<>(screenUrlList.size());
						int idx = 1;
						for (Map<String, String> screenUrlMap : screenUrlList) {
							Map<String, Object> fileMap = new HashMap<>(16);
							// Each link is rewritten to the configured gateway, if one is set,
							// before it is opened.
							String imgUrl = dealWithGatewayUrl(screenUrlMap.get("url"));
							URL url = new URL(imgUrl);

							Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
							String proxyUrl = configMap.get("kd_file_proxy");
							// kd_file_proxy must read host:port, and for host:8080 the split
							// yields port 8080 through Integer.parseInt. A value with a single
							// part throws KDBizException, which the catch turns into a failed
							// record.
							if (StringUtils.isNotEmpty(proxyUrl)) {
								String[] values = proxyUrl.trim().split(":");
								if (values.length < 2) {
									throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "YzfMessageSendServiceImpl_24", "taxc-tsate-mservice", new Object[0]));
								}

								Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
								//打开代理链接
								in = url.openConnection(proxy).getInputStream();
							} else {
								in = url.openStream(); //文件流

							}
							//拼接文件名称
							StringBuilder sb = new StringBuilder(vo.getPzTypeName());
							// For example, pzTypeName A, the third link and typeDesc pdf give the
							// name A-003.pdf.
							sb.append("-").append(format.format(idx));
							sb.append(".").append(screenUrlMap.get("typeDesc"));
							fileMap.put("inputstream", in);
							fileMap.put("orgName", orgName);
							fileMap.put("filename", sb.toString());
							files.add(fileMap);
							idx++;
						}
						// The whole batch is saved in one call, and only after every link has
						// opened; an error on any link goes to the catch, so none of them is
						// saved.
						if (CollectionUtils.isNotEmpty(files)) {
							SbpzRecordSaveUtils.saveRecordBatch(vo, files, failedLog);
						}
					}

				} else {
					// A JSON array with no entries counts as no attachment and fails the record.
					// The finally block then adds its own message too, because no stream was
					// opened and processed is still false.
					String msg = String.format(ResManager.loadKDString("纳税人识别号：%1$s %2$s 暂无附件截图", "YzfMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), System.getProperty("line.separator"));
					failedLog.append(msg);
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}

			}
		} catch (Exception e) {
			// Any exception in the steps above, including a bad proxy setting or a link that fails
			// to open, marks the record with status "3".
			logger.error("，请联系技术人员", e);
			String msg = String.format(ResManager.loadKDString("纳税人识别号：%s处理附件异常，请联系技术人员。", "YzfMessageSendServiceImpl_15", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh());
			failedLog.append(msg);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		} finally {
			// 关闭流
			if (in != null) {
				// Only the last opened stream is closed here. A close failure also marks the
				// record failed, even if the batch was already saved.
				try {
					in.close();
				} catch (IOException e) {
					logger.error("关闭流异常", e);
					String msg = String.format(ResManager.loadKDString("纳税人识别号：%s系统异常，请联系技术人员。", "YzfMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh());
					failedLog.append(msg);
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}
			} else if (!processed) {
				// Reached when no stream was opened for an eligible record, for example when the
				// reply was unsuccessful or had empty data, or an error occurred before the first
				// link. The record then gets status "3".
				String msg = String.format(ResManager.loadKDString("纳税人识别号：%s系统异常，请联系技术人员。", "YzfMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh());
				failedLog.append(msg);
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		}
	}

	/**
	 * 处理校验提示信息
	 *
	 * @param recordId ：申报记录id
	 * @param result   ：结果
	 */
	private static void dealPicxx(Long recordId, Object result) {
		// result must be a String holding a JSON object; any other type makes the cast throw. Only
		// the four hint keys with non-empty values are copied, and DirectDeclareLogUtils.dealPicxx
		// receives the map even when it ends up empty.
		if (result != null && EmptyCheckUtils.isNotEmpty(result)) {
			Map<String, Object> returnMap = JsonUtil.fromJson((String) result, Map.class);
			if (returnMap != null) {
				Object imageUrlList = returnMap.get("imageUrlList");
				Object forceCodeList = returnMap.get("forceCodeList");
				Object needforce = returnMap.get("needforce");
				Object statusDesc = returnMap.get("statusDesc");
				final Map<String, Object> dataMap = new HashMap<>();
				if (EmptyCheckUtils.isNotEmpty(imageUrlList)) {
					dataMap.put("imageUrlList", imageUrlList);
				}
				if (EmptyCheckUtils.isNotEmpty(forceCodeList)) {
					dataMap.put("forceCodeList", forceCodeList);
				}
				if (EmptyCheckUtils.isNotEmpty(needforce)) {
					dataMap.put("needforce", needforce);
				}
				if (EmptyCheckUtils.isNotEmpty(statusDesc)) {
					dataMap.put("statusDesc", statusDesc);
				}
				DirectDeclareLogUtils.dealPicxx(dataMap, recordId);
			}
		}
	}

	/**
	 * 同步凭证下载状态
	 *
	 * @param vo 凭证下载请求参数
	 * @return ApiResult
	 */
	private ApiResult syncSbpzStatus(SBMessageBaseVo vo) throws Exception {
		// Fetches the links of an existing certificate task through getCertificateTaskUrls and, on
		// "4", saves them through dealAttachment. Code "3" or an unsuccessful reply marks the
		// record failed, and unlike downloadVoucher no new task is started.
		ApiResult result;
		StringBuilder failedLog = new StringBuilder();
		result = YzfDirectDeclareService.getCertificateTaskUrls(vo);
		if (result.getSuccess()) {
			if (StringUtils.equals("4", result.getErrorCode())) {
				logger.info("tsate定时任务 yzf下载完税凭证成功" + vo.getNsrsbh());
				//下载凭证
				dealAttachment(vo, result, failedLog);
			} else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
				logger.info("tsate定时任务 yzf下载完税凭证失败" + vo.getNsrsbh());
				failedLog.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		} else {
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
					.append(System.getProperty("line.separator"))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}


	/**
	 * 下载税种核定信息保存为xml
	 *
	 * @param vo
	 * @param map
	 * @param failedLog
	 * @return ApiResult
	 * @throws MessageException
	 */
	private ApiResult dealVerificationData(SBMessageBaseVo vo, Map<String, Object> map, StringBuilder failedLog) throws MessageException {
		// Builds a verification MessageSend and lets MessageService.collectionHistoryData render
		// the downloaded map as XML. That XML is parsed back into a map and its Root element is
		// passed on, so the saved card data has the layout the XML gives it.
		MessageSend send = new MessageSend();
		send.setMsgtype("verification");
		send.setBusinessid(vo.getBusinessId());
		send.setBusinesstype("verification");
		send.setNsrType(vo.getType());
		send.setNodetype(vo.getSbdq());
		send.setSupplier(SupplierEnum.YZF.getName());
		//生成xml
		String sfzhdData = MessageService.collectionHistoryData(send, map, vo.getNsrsbh());
		//xml to map
		Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
		// A document without Root gives null here, which dealSfzhdxxObj treats as empty data.
		Map<String, Object> sfzhdMap = (Map<String, Object>) sbbDataRootMap.get("Root");
		return dealSfzhdxxObj(sfzhdMap, vo, failedLog);
	}

	/**
	 * 税种核定信息数据接口调用和处理结果
	 *
	 * @param sfzhdMap
	 * @param vo
	 * @param failedLog
	 * @return ApiResult
	 */
	private ApiResult dealSfzhdxxObj(Map<String, Object> sfzhdMap, SBMessageBaseVo vo, StringBuilder failedLog) {
		// Saves the card through TaxtypeCardService.save with the org id. On a successful
		// RequestResult it runs compare on the saved data with isAuto set to "1"; the compare
		// reply is not inspected, so success depends on the save alone.
		ApiResult apiResult;
		if (sfzhdMap != null && sfzhdMap.size() > 0) {
			Map<String, Object> saveMap = new HashMap<>();
			// vo.getOrg() must parse as a long; an exception here propagates up to the catch in
			// refresh.
			saveMap.put("orgId", Long.valueOf(vo.getOrg()));
			logger.info("保存税种核定信息任务开始" + vo.getNsrsbh());
			// Both the card map and the org map are sent as JSON text, and the reply is expected
			// as a JSON RequestResult string.
			String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "save", new Object[]{SerializationUtils.toJsonString(sfzhdMap), SerializationUtils.toJsonString(saveMap)});
			logger.info("下载税种核定信息任务完成" + response);
			if (EmptyCheckUtils.isNotEmpty(response)) {
				RequestResult result = (RequestResult) SerializationUtils.fromJsonString(response, RequestResult.class);
				if (result.getSuccess()) {
					Map<String, String> extensionParams = new HashMap<>();
					extensionParams.put("isAuto", "1");
					logger.info("开始进行差异比对----" + vo.getNsrsbh());
					//调用差异比对
					DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "compare", new Object[]{SerializationUtils.toJsonString(result.getData()), SerializationUtils.toJsonString(extensionParams)});
					logger.info("结束差异比对----" + vo.getNsrsbh());
					apiResult = CustomApiResult.dealResponse(null, null, "4", true);
				} else {
					failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存失败。", "YzfMessageSendServiceImpl_20", "taxc-tsate-mservice", new Object[0]));
					// Each failure returns code "3" with the whole accumulated log as its message;
					// refresh then appends that message to the same log.
					apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
				}
			} else {
				failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存返回为空。", "YzfMessageSendServiceImpl_21", "taxc-tsate-mservice", new Object[0]));
				apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
			}
		} else {
			failedLog.append(ResManager.loadKDString("下载税种核定信息数据返回为空。", "YzfMessageSendServiceImpl_22", "taxc-tsate-mservice", new Object[0]));
			apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
		}
		return apiResult;
	}


	/**
	 * 处理url替换
	 *
	 * @param urlStr 接口返回原始url
	 * @return 替换为网关地址后的url
	 */
	private static String dealWithGatewayUrl(final String urlStr) {
		// With no gateway configured, the link is used unchanged. Otherwise the scheme, host and
		// port are replaced by the gateway while the path and query stay: gateway G/ is trimmed to
		// G, and a link with path /p/f and query q=1 becomes G/p/f?q=1.
		try {
			final QFilter filter = new QFilter("key", "=", "yzf_gateway_url");
			final DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "id,key,value,type", new QFilter[]{filter});
			final String value = TsateParamSettingUtil.getValue(obj);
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
			// indexOf finds the first occurrence of the path text. An empty path matches at 0, so
			// the whole original link is appended after the gateway.
			int subIndex = urlStr.indexOf(originUrl.getPath());
			String targetUrl =gatewayUrl + urlStr.substring(subIndex);
			logger.info("已变更为网关URL" + targetUrl);
			return targetUrl;
		} catch (MalformedURLException e) {
			// A link that does not parse is logged and returned as it is.
			logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error(urlStr + " 转换url异常");
		}
		return urlStr;
	}

	/**
	 * 申报税费种认定信息相关任务下载
	 *
	 * @param sbMessageBaseVo
	 * @return ApiResult
	 */
	@Override
	public ApiResult downloadSbsx(SBMessageBaseVo sbMessageBaseVo) {
		// Starts either the JKJGXX task or the lbjc task after the usual credential and company
		// checks. A missing credential marks the record with ExecuteStatusEnum.FAIL's code and
		// returns a failed result.
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try {
			IdentityData identityData = ConnectConfigService.queryIdentityData(sbMessageBaseVo);
			if (identityData == null) {
				String msg = String.format(ResManager.loadKDString("基础设置异常%s未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), System.getProperty("line.separator"));
				failedLog.append(msg);
				result.setSuccess(false);
				result.setMessage(failedLog.toString());
				DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
				return result;
			}
			dealCompanyInfo(sbMessageBaseVo, identityData, failedLog);
			final Map<String, Object> params = sbMessageBaseVo.getParams();
			// taskCode is compared exactly with JKJGXX; any other value, including a missing one,
			// starts the lbjc task.
			if ("JKJGXX".equals(params.get("taskCode"))) {
				return YzfLbjcService.startJkjgxxTask(sbMessageBaseVo);
			} else {
				return YzfLbjcService.startLbjcTask(sbMessageBaseVo);
			}
		} catch (Exception e) {
			// Any exception marks the record with status "3" and returns the local result marked
			// as failed.
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), sbMessageBaseVo.getNsrsbh()))
					.append(System.getProperty("line.separator"))
					.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", failedLog);
		}
		return result;
	}

}
