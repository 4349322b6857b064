/*
 * Updates the declaration main record's declare or pay status and the tax task monitoring record
 * (tsate_declare_record), and stores processing logs as uploaded text files. The status updaters
 * load the main record and copy it before changing anything. They set fields according to
 * updateType and save through DeclarationMainFormBusniess inside a transaction. Only after that
 * transaction closes do they send a status-changed event built from the copy and the changed
 * record. The record-side helpers set executestatus, modifytime and deallog, upload log text to a
 * path built from billno, append to detaillog_tag, or upload a JSON map as piclog.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.business.event.trigger.IEventTrigger;
import kd.taxc.tsate.business.event.trigger.TriggerHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;

public class DirectDeclareLogUtils {
	/**
	 * Platform line separator, used to join successive entries appended to detaillog_tag.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");
	private static Log logger = LogFactory.getLog(DirectDeclareLogUtils.class);
	/**
	 * Cap for logsummary: a longer log is cut to 197 characters and "..." is appended, so the
	 * stored text is exactly 200 characters.
	 */
	public static final Integer LOG_MAX_LENGTH_FOR_MAIN_DECLARE = 200;// 申报主表日志摘要最大长度
	/**
	 * Task type numbers whose logs are also copied into the main record's logsummary field.
	 */
	private static final List<String> HANDLE_LOG_SUMMARY_TASK_TYPES = new ArrayList<>(Arrays.asList("ZLSB", "ZLJK"));
	public static final String SUFFIX = "...";

	/**
	 * With awaysLog false, the log is uploaded only when executestatus actually changes.
	 */
	public static void updateDeclareStatusCompatible(String sbbid, Long recordId, String updateType, String declareStatus, String executStatus,
			StringBuilder failedLog) {
		updateDeclareStatusCompatible(sbbid, recordId, updateType, declareStatus, executStatus, failedLog, false);
	}
	
	/**
	 * TX.required joins the caller's transaction if one is open, so all saves here commit or roll
	 * back with it; the event below is sent only after the try-with-resources block closes.
	 */
	public static void updateDeclareStatusCompatible(String sbbid, Long recordId, String updateType, String declareStatus,	String executStatus, StringBuilder failedLog, boolean awaysLog) {
		DynamicObject newData,oldData;
		try(TXHandle tx = TX.required()) {
			try {
				// A non-numeric sbbid makes Long.valueOf throw, which the catch below turns into a
				// rollback and a KDBizException.
				DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(sbbid));
				DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordById(recordId);
				// Returning here also skips the status event, since nothing was changed.
				if (declare == null || recordObj == null) {
					logger.info("未找到对应的申报表主表记录或报税任务监控记录 sbbid={} recordId={}", sbbid, recordId);
					// 直接结束
					return;
				}
				// Snapshot taken before any set call, so the event can compare the old and new
				// states.
				oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
				String sbStatus = declare.getString("declarestatus");
				String kkStatus = declare.getString("paystatus");
				DeclareOperationEnum operation = null;
				// The declare status is never touched while the stored status is editing; e.g.
				// stored editing with updateType declarestatus leaves the record as is and
				// operation stays null.
				if(!"editing".equals(sbStatus) && "declarestatus".equals(updateType)){
					declare.set(updateType, declareStatus);
					operation = DeclareOperationEnum.DIRECTDECLARE;
					if("declared".equals(declareStatus)){
						// 申报成功
						operation = DeclareOperationEnum.APPLY;
						BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
						// 如果税款不大于0，标注为无需扣缴
						if(BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
							declare.set("paystatus", "nopay");
						}
					}else if("declarefailed".equals(declareStatus) || "editing".equals(declareStatus)){
						// 申报失败或者撤回
						ConnectConfigService.dealFkxx(null, sbbid, false);
						// 撤回
						if("editing".equals(declareStatus)) {
							// 已扣款失败
							if("payfailed".equals(kkStatus)) {
								// On withdrawal only a payfailed pay status is reset; any other
								// pay status is kept.
								declare.set("paystatus", "unpaid");
							}
							// 重置申报相关信息
							declare.set("modifytime",new Date());
							declare.set("modifier",RequestContext.get().getCurrUserId());
							declare.set("declaremethod","");
							declare.set("paytype","");
							declare.set("sbrq",null);
							declare.set("paydate",null);
							declare.set("payer",0L);
							declare.set("declarer",0L);
						}
					}
				}
				// Separate from the declare branch and not guarded by the editing check; here
				// declareStatus carries the new pay status value.
				if("paystatus".equals(updateType)){
					operation = DeclareOperationEnum.DIRECTPAY;
					declare.set(updateType, declareStatus);
					// Operation becomes PAY only for paid; any other pay value keeps DIRECTPAY.
					if("paid".equals(declareStatus)){
						operation = DeclareOperationEnum.PAY;
						declare.set("paytype", "1");
						declare.set("paydate", new Date());
					}else if("unpaid".equals(declareStatus)){
						// 重置扣款相关信息
						declare.set("modifytime",new Date());
						declare.set("modifier",RequestContext.get().getCurrUserId());
						declare.set("paytype","");
						declare.set("paydate",null);
						declare.set("payer",0L);
					}else if("nopay".equals(declareStatus)){
						declare.set("modifytime",new Date());
						declare.set("modifier",RequestContext.get().getCurrUserId());
						declare.set("paytype","");
						declare.set("paydate",null);
						// Unlike the unpaid case, which sets payer to 0L, nopay clears payer to
						// null.
						declare.set("payer",null);
					}
				}
				// The logsummary is written only for ZLSB or ZLJK task types; other task types
				// leave it unchanged.
				if(recordObj != null && recordObj.getDynamicObject("tasktype") != null &&
						HANDLE_LOG_SUMMARY_TASK_TYPES.contains(recordObj.getDynamicObject("tasktype").getString("number"))) {
					String logSummary = failedLog.toString();
					if (logSummary.length() > DirectDeclareLogUtils.LOG_MAX_LENGTH_FOR_MAIN_DECLARE) {
						// Example: a 250-character log keeps characters 0 to 196, then "..." is
						// added, giving 200.
						logSummary = logSummary.substring(0, LOG_MAX_LENGTH_FOR_MAIN_DECLARE - SUFFIX.length()) + SUFFIX;
					}
					if (StringUtils.isEmpty(logSummary)) {
						// An empty log is stored as a single space rather than an empty string.
						logSummary = " ";
					}
					// 日志摘要写入申报主表
					declare.set("logsummary", logSummary);
				}
				newData = declare;
				// operation is null when neither branch ran, for instance when the stored status
				// is editing and updateType is declarestatus.
				DeclarationMainFormBusniess.updateSingleDeclareMainTable(declare, operation);
				if (recordObj != null) {
					boolean statuseChange = false;
					// Null-safe comparison: an unchanged status leaves modifytime as it was.
					if (!org.apache.commons.lang3.StringUtils.equals(executStatus, recordObj.getString("executestatus"))) {
						recordObj.set("modifytime", new Date());
						recordObj.set("executestatus", executStatus);
						statuseChange = true;
					}
					// awaysLog forces the log upload even when the status did not change.
					if(statuseChange||awaysLog) {
						uploadLog(failedLog, recordObj);
					}
					// Saved inside the same transaction, so a later failure rolls this back too.
					SaveServiceHelper.save(new DynamicObject[] {recordObj});
				}
			}catch(Exception e) {
				// After the rollback the exception is rethrown, so the event call after the block
				// never runs on failure.
				tx.markRollback();
				logger.error(String.format("更新申报或扣款状态失败 %s %s", ExceptionUtils.getExceptionStackTraceMessage(e),sbbid));
				throw new KDBizException(e.getMessage());
			}
		}
		// 事务结束后抛出主表状态变更事件
		DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData, newData);
	}

	/**
	 * Same status rules as updateDeclareStatusCompatible but without the task record or log
	 * handling; requiresNew runs it in its own transaction, which commits independently of any
	 * caller's. Returns false only when the main record is missing.
	 */
	public static boolean updateDeclareStatus(String sbbid, String updateType, String declareStatus) {
		DynamicObject newData,oldData;
		try(TXHandle tx = TX.requiresNew()) {
			try {
				DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(sbbid));
				if (declare == null) {
					logger.info("未找到对应的申报表主表记录 sbbid={} ", sbbid);
					// 直接结束
					return false;
				}
				oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
				String sbStatus = declare.getString("declarestatus");
				String kkStatus = declare.getString("paystatus");
				DeclareOperationEnum operation = null;
				if(!"editing".equals(sbStatus) && "declarestatus".equals(updateType)){
					declare.set(updateType, declareStatus);
					operation = DeclareOperationEnum.DIRECTDECLARE;
					if("declared".equals(declareStatus)){
						// 申报成功
						operation = DeclareOperationEnum.APPLY;
						BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
						// 如果税款不大于0，标注为无需扣缴
						if(BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
							declare.set("paystatus", "nopay");
						}
					}else if("declarefailed".equals(declareStatus) || "editing".equals(declareStatus)){
						// 申报失败或者撤回
						ConnectConfigService.dealFkxx(null, sbbid, false);
						// 撤回
						if("editing".equals(declareStatus)) {
							// 已扣款失败
							if("payfailed".equals(kkStatus)) {
								declare.set("paystatus", "unpaid");
							}
							// 重置申报相关信息
							declare.set("modifytime",new Date());
							declare.set("modifier",RequestContext.get().getCurrUserId());
							declare.set("declaremethod","");
							declare.set("paytype","");
							declare.set("sbrq",null);
							declare.set("paydate",null);
							declare.set("payer",0L);
							declare.set("declarer",0L);
						}
					}
				}
				if("paystatus".equals(updateType)){
					operation = DeclareOperationEnum.DIRECTPAY;
					declare.set(updateType, declareStatus);
					if("paid".equals(declareStatus)){
						operation = DeclareOperationEnum.PAY;
						declare.set("paytype", "1");
						declare.set("paydate", new Date());
					}else if("unpaid".equals(declareStatus)){
						// 重置扣款相关信息
						declare.set("modifytime",new Date());
						declare.set("modifier",RequestContext.get().getCurrUserId());
						declare.set("paytype","");
						declare.set("paydate",null);
						declare.set("payer",0L);
					}else if("nopay".equals(declareStatus)){
						declare.set("modifytime",new Date());
						declare.set("modifier",RequestContext.get().getCurrUserId());
						declare.set("paytype","");
						declare.set("paydate",null);
						declare.set("payer",null);
					}
				}
				newData = declare;
				DeclarationMainFormBusniess.updateSingleDeclareMainTable(declare, operation);
			}catch(Exception e) {
				tx.markRollback();
				logger.error(String.format("更新申报或扣款状态失败 %s %s", ExceptionUtils.getExceptionStackTraceMessage(e),sbbid));
				throw new KDBizException(e.getMessage());
			}
		}
		// 事务结束后抛出主表状态变更事件
		DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData, newData);
		return true;
	}

	/**
	 * Updates the task record only, outside any transaction opened here; returns false when the
	 * record is missing.
	 */
	public static boolean updateTaskRecordStatus(Long recordId, String executStatus,StringBuilder failedLog,Boolean awaysLog) {
		DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordById(recordId);
		if (recordObj == null) {
			logger.info("未找到对应的报税任务监控记录  recordId={}", recordId);
			return false;
		}
		boolean statuseChange = false;
		if (!org.apache.commons.lang3.StringUtils.equals(executStatus, recordObj.getString("executestatus"))) {
			recordObj.set("modifytime", new Date());
			recordObj.set("executestatus", executStatus);
			statuseChange = true;
		}
		if(statuseChange||awaysLog) {
			uploadLog(failedLog, recordObj);
		}
		SaveServiceHelper.save(new DynamicObject[] {recordObj});
		return true;
	}
	

	/**
	 * Delegates with awaysLog false.
	 */
	public static void updateDeclareStatusAndBackupData(String sbbid, Long recordId, String updateType, String declareStatus,String executStatus,
			StringBuilder failedLog) {
		
		updateDeclareStatusAndBackupData(sbbid,recordId,updateType,declareStatus,executStatus,failedLog,false);

	}
	
	/**
	 * Only forwards to updateDeclareStatusCompatible; no other step is performed.
	 */
	public static void updateDeclareStatusAndBackupData(String sbbid, Long recordId, String updateType, String declareStatus,String executStatus,
			StringBuilder failedLog,boolean awaysLog) {
		
		//更新申报状态
		updateDeclareStatusCompatible(sbbid, recordId, updateType, declareStatus,executStatus, failedLog,awaysLog);

	}
	
	/**
	 * Acts only when the stored executestatus equals "1". The log is uploaded before the status is
	 * replaced; the record is saved and then an event trigger is built from it.
	 */
	public static void updateStatus(Long id, String executStatus,StringBuilder failedLog) {
		if(!QueryServiceHelper.exists("tsate_declare_record", id)) {
			return;
		}
		DynamicObject  recordObj=BusinessDataServiceHelper.loadSingle(id,"tsate_declare_record");
		if (org.apache.commons.lang3.StringUtils.equals(recordObj.getString("executestatus"),"1")) {
			uploadLog(failedLog, recordObj);
			recordObj.set("modifytime",new Date());
			recordObj.set("executestatus",executStatus);
			SaveServiceHelper.save(new DynamicObject[] {recordObj});
			// A null log is passed to the trigger as an empty string.
			IEventTrigger EventTrigger = TriggerHelper.getTrigger(recordObj, failedLog == null ? "" :failedLog.toString());
			if (EventTrigger != null) {
				EventTrigger.notifyEvent();
			} 
		}
	
	}
	/**
	 * 回写税款所属时期
	 * @param id 申报任务监控记录
	 * @param taxType 税种
	 * @param skssqq 税款所属起期
	 * @param skssqz 税款所属止期
	 */
	public static void updateTaxPeriod(Long id, String taxType, Date skssqq, Date skssqz) {
		// Unlike updateStatus there is no existence check before loading; the period and type are
		// written only when executestatus equals "1".
		DynamicObject  recordObj=BusinessDataServiceHelper.loadSingle(id,"tsate_declare_record");
		if (org.apache.commons.lang3.StringUtils.equals(recordObj.getString("executestatus"),"1")) {
			recordObj.set("skssqq", skssqq);
			recordObj.set("skssqz", skssqz);
			recordObj.set("type", taxType);
			SaveServiceHelper.save(new DynamicObject[] {recordObj});
		}
	}
	
	
	/**
	 * Sets deallog to "FILE:" plus the upload URL but does not save; callers save the record
	 * afterwards. A blank billno leaves the record untouched.
	 */
	private static void uploadLog(StringBuilder log, DynamicObject dynamicObject) {
		try (InputStream is = new ByteArrayInputStream((log == null ? "" : log.toString()).getBytes(StandardCharsets.UTF_8))) {
			String billNo = dynamicObject.getString("billno");
			if (org.apache.commons.lang3.StringUtils.isNotBlank(billNo)) {
				// An empty or null log clears deallog and skips the upload.
				if (log == null || StringUtils.isEmpty(log.toString())) {
					logger.info("日志信息为空不记录");
					dynamicObject.set("deallog", "");
					return;
				}
				// Log detail is set on the record before the file upload runs.
				TsateDeclareRecordBusiness.setLogDetail(dynamicObject, log);
				// The file name depends only on billno, so every upload for one record uses the
				// same path.
				String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("billno");
				String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("billno") + ".txt", is);
				dynamicObject.set("deallog","FILE:"+url);
			}
		} catch (IOException e) {
			// An IOException is only logged; the exception is not rethrown to the caller.
			logger.error("DirectDeclareLogUtils uploadLog", e.getMessage());
		}
	}
	
	/**
	 * 根据申报任务id 上传日志
	 * @param log
	 * @param recordId
	 */
	public static void uploadLogById(StringBuilder log, Long recordId) {
		// Uploads the log and refreshes modifytime without changing executestatus, then saves.
		DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
		uploadLog(log, recordObj);
		recordObj.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] {recordObj});
	}

	/**
	 * Serializes info as JSON and uploads it under /taxc/tsate/data/<billno>.txt; piclog stores
	 * the bare URL, without the FILE: prefix used for deallog. The record is saved even when
	 * billno is blank and nothing is uploaded.
	 */
	public static void dealPicxx(Map<String, Object> info, Long recordId) {
		DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
		if (recordObj != null) {
			try (InputStream is = new ByteArrayInputStream(JsonUtil.toJson(info).getBytes(StandardCharsets.UTF_8))) {
				String billNo = recordObj.getString("billno");
				if (org.apache.commons.lang3.StringUtils.isNotBlank(billNo)) {
					String storePath = "/taxc/tsate/data/" + recordObj.getString("billno");
					String url = FileUploadUtils.upload(storePath + ".txt", recordObj.getString("billno") + ".txt", is);
					recordObj.set("piclog", url);
				}
			} catch (IOException e) {
				logger.error("DirectDeclareLogUtils dealPicxx", e.getMessage());
			}
			SaveServiceHelper.save(new DynamicObject[] { recordObj });
		}
	}
	
	/**
	 * An empty id or a missing record skips the write entirely.
	 */
	public static void dealDetailLog(StringBuilder log,Long id) {
		if(EmptyCheckUtils.isNotEmpty(id)) {
			if(!QueryServiceHelper.exists("tsate_declare_record", id)) {
				return;
			}
			DynamicObject  recordObj=BusinessDataServiceHelper.loadSingle(id,"tsate_declare_record");
			if (org.apache.commons.lang3.StringUtils.isNotBlank(recordObj.getString("detaillog_tag"))) {
				// Example: existing "a" and new log "b" give "a", the line separator, then "b".
				StringBuilder recordLog = new StringBuilder(recordObj.getString("detaillog_tag")).append(SEPARATOR);
				recordLog.append(log);
				recordObj.set("detaillog_tag", recordLog.toString());
			}else {
				recordObj.set("detaillog_tag", log.toString());
			}
			SaveServiceHelper.save(new DynamicObject[] {recordObj});
		}
	}
}
