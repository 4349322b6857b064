/*
 * Submits, refreshes and cancels tax declarations through QxyApi, keeping the local declaration
 * main record and its monitoring record in step with the remote task. declare resolves the company
 * id, runs the special-login check and reads the stored status; unless the status is DECLARED or
 * DECLARING, it builds the message through getBw and submits it through doDeclare and
 * startQxyDeclareTask, which saves the returned task id under tag "1". refreshDeclare and
 * syncDeclareStatus later find that task id, poll the remote task and map its status onto the main
 * record through dealQxyDeclareStatus. undo first syncs any running cancellation task and starts a
 * new one only when the status is DECLARED, saving its task id under tag "5" for syncUndoStatus
 * and dealQxyUndoStatus. Every method is static, and the only shared state is the logger and the
 * fixed type list.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.helper.SbbHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.XmlUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.DiaologOption;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBwTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxyDeclareService {
    private static Log logger = LogFactory.getLog(QxyDeclareService.class);
    /**
     * 这些申报类型的报文固定使用 MODEL3 版本
     */
    private static final List<String> TCNFEP_TYPES = Lists.newArrayList("kjqysds", "dkdj");

    /**
     * Builds the declaration message for vo as an XML string by filling a MessageSend of type
     * "declare" and passing it to MessageService.collectionData. The version comes from vo, except
     * for the types in TCNFEP_TYPES, which are forced to MODEL3. When collectionData throws
     * MessageException it returns null, and doDeclare hands that null to its parsing step inside
     * its try block.
     */
    static String getBw(SBMessageBaseVo vo) {
        String declareId = vo.getBusinessId();
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinessid(declareId);
        send.setBusinesstype(vo.getBusinessType());
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(SupplierEnum.QXY.getName());
        send.setVersion(vo.getDeclareVersion());
        // The override runs after setVersion, so for these types the version carried by vo is
        // discarded.
        if (TCNFEP_TYPES.contains(vo.getType())) {
            send.setVersion(ModelVersionEnum.MODEL3.getVersion());
        }
        try {
            return MessageService.collectionData(send, null, null);
        } catch (MessageException e) {
            // The exception goes only to standard error, not to logger.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 提交申报
     * @param vo
     * @return 申报结果
     */
    public static TaxResult declare(SBMessageBaseVo vo) {
        // Each early exit either writes DECLAREFAILED with execution flag "3" onto both records,
        // or only returns a failed result. The successful path writes DECLARING with flag "1".
        TaxResult result = new TaxResult();
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        // Without a company id no remote call can be addressed, so the declaration fails at once
        // and the reason is written to the record.
        if (StringUtil.isEmpty(qyId)) {
            logger.error("qxy申报-1.0 企业id为空");
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("企业id为空，请确认企业信息是否已正确同步到企享云。", "QxyDeclareService_0", "taxc-tsate-mservice"));
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus",
                    DeclareStatusEnum.DECLAREFAILED.getCode(), "3", new StringBuilder(result.getMessage()));
            logger.info("qxy申报任务发起失败");
            return result;
        }

        //地方统筹纳税人校验
        String tdztswjgmc = null;  // 统筹主体名称
        String accountId = null;
        // The special-login check also yields the account id and tax office name. Both are set
        // only when the org and tax authority pair needs special login; for other pairs they stay
        // null.
        TaxResult<Map<String, Object>> specialCheckResult = checkSpeciallogin(Long.valueOf(vo.getBusinessId()), qyId);
        if (!specialCheckResult.isSuccess()) {
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus",
                    DeclareStatusEnum.DECLAREFAILED.getCode(), "3", new StringBuilder(specialCheckResult.getMessage()));
            return specialCheckResult;
        }
        // A missing key casts to null, which is what doDeclare and the QxyApi calls receive in the
        // ordinary, non-special case.
        tdztswjgmc = (String) specialCheckResult.getData().get("sbbTaxOfficeName");
        accountId = (String) specialCheckResult.getData().get("accountId");
        StringBuilder failedLog = new StringBuilder();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        logger.info("qxy申报-1 开始同步申报状态");
        // getDeclareStatus only reads the status stored on the main record and makes no remote
        // call.
        TaxResult<DeclareStatusEnum> statusR = getDeclareStatus(recordId, declaremainId);
        if (!statusR.isSuccess()) {
            logger.error("qxy申报-1.1 申报状态同步失败,申报监控任务{}", recordId);
            QxyRepHelper.resultFaild(result, statusR.getMessage());
            return result;
        }
        logger.info("qxy申报-2 开始校验申报状态，检查是否需要新申报");
        DeclareStatusEnum status = statusR.getData();
        // DECLARED and DECLARING block a new submission, so a running or finished task is not
        // started twice. Any other status, such as EDITING or DECLAREFAILED, falls through to a
        // fresh submission.
        if (DeclareStatusEnum.DECLARED == status || DeclareStatusEnum.DECLARING == status) {
            logger.info("qxy申报-2.1 不需要重新申报,申报流程结束");
            failedLog.append(ResManager.loadKDString("只有申报中或申报失败才需要发起任务。", "QxyDeclareService_1", "taxc-tsate-mservice"));
            QxyRepHelper.resultFaild(result, failedLog.toString());
            return result;
        } else {
            // 状态不对，新申报
            TaxResult r = doDeclare(vo, qyId, accountId, tdztswjgmc);
            if (r.isSuccess()) {
                // Flag "1" marks the monitoring record as started; the outcome is learned only
                // later, through syncDeclareStatus.
                DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus",
                        DeclareStatusEnum.DECLARING.getCode(), "1", new StringBuilder());
                logger.info("qxy申报任务发起成功");
            } else {
                DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus",
                        DeclareStatusEnum.DECLAREFAILED.getCode(), "3", new StringBuilder(r.getMessage()));
                logger.info("qxy申报任务发起失败");
            }
            return r;
        }
    }

    /**
     * 获取申报状态
     * @param recordId
     * @param declaremainId
     * @return
     */
    private static TaxResult<DeclareStatusEnum> getDeclareStatus(Long recordId, Long declaremainId) {
        // Maps the stored declarestatus code through DeclareStatusEnum.valueOfCode and wraps it in
        // a TaxResult. The main record must exist, because it is dereferenced directly.
        DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(declaremainId);
        String declareStatusStr = declareMain.getString("declarestatus");
        DeclareStatusEnum kdDeclareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        return new TaxResult<>(kdDeclareStatus);
    }

    /**
     * Turns the XML message into JSON and stores it as the detail log. It then chooses the remote
     * message type from the business type and hands off to startQxyDeclareTask, with sbqj set to
     * the current time of the call.
     */
    private static TaxResult doDeclare(SBMessageBaseVo vo, String qyId, String accountId, String tdztswjgmc) {
        TaxResult result = new TaxResult();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());

        logger.info("qxy申报-3 开始申报");
        Date sbqj = new Date();
        String jsonBw = null;
        String xmlBw = null;
        try {
            xmlBw = getBw(vo);
            // The parsed XML is serialized with fastjson. Any failure here or in getBw lands in
            // the catch block below and yields the generic message-generation error.
            jsonBw = JSON.toJSONString(XmlUtil.parseXmlString(xmlBw));
            // XML names cannot begin with a digit, so the element appears as _10412R1. Every
            // quoted occurrence of that text in the JSON, key or value, is rewritten without the
            // underscore.
            jsonBw = jsonBw.replace("\"_10412R1\"", "\"10412R1\"");
        } catch (Exception e) {
            logger.error("获取报文失败");
            logger.error(ExceptionUtil.toString(e));
            // If XML was produced, it is still stored as the detail log so the failing message can
            // be inspected.
            if (StringUtils.isNotBlank(xmlBw)){
                DirectDeclareLogUtils.dealDetailLog(new StringBuilder(xmlBw), vo.getId());
            }
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("报文生成失败，请联系开发人员查看。", "QxyDeclareService_2", "taxc-tsate-mservice"));
            return result;
        }
        // The JSON is stored before the emptiness check, so a detail log is written even when the
        // check below then fails.
        DirectDeclareLogUtils.dealDetailLog(new StringBuilder(jsonBw), vo.getId());
        if (StringUtils.isEmpty(jsonBw)) {
            logger.info("qxy申报-3.1 报文获取失败");
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("申报报文获取失败", "QxyDeclareService_3", "taxc-tsate-mservice"));
            return result;
        }
        // The business type code selects a DeclareTypeEnum, which selects the remote message type;
        // its code decides the route taken in startQxyDeclareTask.
        DeclareTypeEnum declare = DeclareTypeEnum.valueOfCode(vo.getBusinessType());
        QxyBwTypeEnum bwType = QxyBwTypeEnum.valueOfDeclareType(declare);

        // 发起申报
        result = startQxyDeclareTask(recordId, declaremainId, qyId, sbqj, bwType, jsonBw, vo, accountId, tdztswjgmc);
        return result;
    }

    /**
     * 刷新申报
     * @param vo
     */
    public static void refreshDeclare(SBMessageBaseVo vo) {
        // The lock key joins the main id, the record id and a suffix; for example, main id 100 and
        // record 7 give "100-7-refreshDeclare". A concurrent refresh of the same pair finds the
        // lock taken and returns without doing anything.
        DLock lock = DLock.create(vo.getBusinessId() + "-" + vo.getId() + "-refreshDeclare");
        if (lock.tryLock()) {
            try {

                String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);

                // 同步状态
                TaxResult<DeclareStatusEnum> r = syncDeclareStatus(vo.getId(), Long.parseLong(vo.getBusinessId()), qyId, true);
                if (!r.isSuccess()) {
                    logger.info("忽略请求失败：{}", r.getMessage());
                    return;
                }
                // EDITING after sync means the main record never reached a declaring state, so the
                // task is marked DECLAREFAILED and has to be issued again.
                if (DeclareStatusEnum.EDITING == r.getData()) {
                    // 异常状态，标记申报失败，需要重新下发
                    Long recordId = vo.getId();
                    Long declaremainId = Long.parseLong(vo.getBusinessId());
                    StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("未成功发起任务，请重新下发。", "QxyDeclareService_4", "taxc-tsate-mservice"));
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(declaremainId + "", recordId,
                            "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(), "3", failedLog);
                }
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
        }
    }
    /**
     * 刷新作废任务
     * @param vo
     */
    public static void refreshUndo(SBMessageBaseVo vo) {
        logger.info("qxy刷新作废任务 开始");
        // The sync result is not inspected, because syncUndoStatus writes any status change
        // itself. refresh=true lets it fail a monitoring record that has no remote cancellation
        // task.
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        Long sbbid =  Long.parseLong(vo.getBusinessId());
        syncUndoStatus(sbbid, qyId, true);
        logger.info("qxy刷新作废任务 结束");
    }

    /**
     * Reconciles the main record with the remote declaration task. It finds the PROCESSING
     * monitoring record of execute type ZLSB for sbbid, looks up the request saved under tag "1"
     * and polls that task. A reply is mapped by dealQxyDeclareStatus, and a failed query gives
     * DECLAREFAILED. A missing request keeps the stored status unless refresh is set and the
     * record is over an hour old. A missing monitoring record returns DECLAREFAILED without
     * writing it.
     */
    public static TaxResult<DeclareStatusEnum> syncDeclareStatus(Long recordId, Long sbbid, String qyId, boolean refresh) {
        logger.info("qxy状态同步 开始");
        // 先查询监控任务记录
        QFilter declareRecordFilter = new QFilter("sbbid", "=", sbbid + "");
        declareRecordFilter.and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        declareRecordFilter.and("executetype", "=", ExecuteTypeEnums.ZLSB.getExecuteType());
        DynamicObject declareRecord = BusinessDataServiceHelper.loadSingle("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[] { declareRecordFilter });

        DynamicObject declaremain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbid);
        // The main record must exist for sbbid, because it is dereferenced without a null check.
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum kdDeclareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        // 最终申报状态
        DeclareStatusEnum declareStatusAfterSync = kdDeclareStatus;
        if (declareRecord != null) {
            logger.info("qxy状态查询-存在申报监控任务记录，并根据任务id查找企享云申报状态");
            Long declareRecordId = declareRecord.getLong("id");
            // Tag "1" matches the tag under which startQxyDeclareTask saved the declaration task
            // id.
            DynamicObject declareRequestInfo = TsateRequestInfoBusiness.queryOne(declareRecordId + "", "1", null);
            if (declareRequestInfo != null) {
                String qxyTaskId = declareRequestInfo.getString("requestid");
                TaxResult<QxyBusinessStatusEnum> taskRep = getQxyTaskStatus(sbbid, recordId, qyId, qxyTaskId);
                if (taskRep.isSuccess()) {
                    // Only a successful query reaches dealQxyDeclareStatus, which may write
                    // DECLARED or DECLAREFAILED.
                    declareStatusAfterSync = dealQxyDeclareStatus(taskRep, declaremain, declareRecord);
                } else {
                    logger.error("任务监控存在企享云任务请求id，但查询状态失败");
                    StringBuilder failedLog = new StringBuilder(taskRep.getMessage());
                    // A failed status query is itself treated as a failed declaration and is
                    // written to both records with the query's error message.
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", declareRecordId, "declarestatus",
                            DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                    declareStatusAfterSync = DeclareStatusEnum.DECLAREFAILED;
                }
                // 没有任务id记录时，刷新且超时1小时则置为申报失败
            } else if (refresh) {
                Date startTime = declareRecord.getDate("createtime");
                // 1000*60*60 is 3,600,000 ms, one hour. A record created 61 minutes ago gives
                // 3,660,000 and is failed; one created 59 minutes ago is left unchanged.
                if ((System.currentTimeMillis() - startTime.getTime()) > (1000 * 60 * 60)) {
                    StringBuilder failedLog = new StringBuilder(
                            ResManager.loadKDString( "任务异常，未查找到企享云任务记录，需要重新发起。", "QxyDeclareService_5", "taxc-tsate-mservice"));
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", declareRecordId, "declarestatus",
                            DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                    declareStatusAfterSync = DeclareStatusEnum.DECLAREFAILED;
                    logger.info("qxy状态查询-超时且不存在企享云任务记录,申报失败");
                } else {
                    logger.info("qxy状态查询-不存在企享云任务记录,使用主表申报状态");
                    logger.info("未超时1小时");
                }
            } else {
                // Without refresh, the stored status is returned unchanged whatever the record's
                // age.
                logger.info("qxy状态查询-不存在企享云任务记录,使用主表申报状态");
            }
        } else {
            logger.info("qxy状态查询-不存在监控任务记录,查询主表申报状态（特殊的异常情况）");
            // This fallback status is only returned; nothing is written to the main record here.
            declareStatusAfterSync = DeclareStatusEnum.DECLAREFAILED;
        }
        logger.info("qxy状态同步结束，税务云最终申报状态{}", declareStatusAfterSync.name());
        return new TaxResult<>(declareStatusAfterSync);
    }

    /**
     * Queries one remote task, copies its status and message into the result and mirrors SUCCESS
     * or FAILD onto the local request record. As side work it stores screenshots and popup dialog
     * data for the declaration. Each side step runs in its own try block, so a failure there is
     * logged and never changes the returned status.
     */
    private static TaxResult<QxyBusinessStatusEnum> getQxyTaskStatus(Long declareId, Long recordId, String qyId, String qxyTaskId) {
        TaxResult<QxyBusinessStatusEnum> result = new TaxResult<>();

        TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, qxyTaskId);
        if (!taskRep.isSuccess()) {
            logger.error("qxy状态查询-2.2.1 查询失败");
            QxyRepHelper.resultFaild(result, taskRep.getMessage());
            return result;
        }
        // translate fills a RepDeclareTaskData from the generic reply, so the task status,
        // screenshots and dialog data can be read from it.
        RepDeclareTaskData declareTask = QxyRepHelper.translate((RepData) taskRep.getData(), new RepDeclareTaskData());
        QxyBusinessStatusEnum qxyTaskStatus = declareTask.getTaskStatus();
        result.setData(qxyTaskStatus);
        result.setMessage(declareTask.getMessage());
        // 更新本地任务状态
        if (QxyBusinessStatusEnum.SUCCESS == qxyTaskStatus) {
            TsateRequestInfoBusiness.updateStatus(qxyTaskId, ExecuteStatusEnum.SUCCESS);
        } else if (QxyBusinessStatusEnum.FAILD == qxyTaskStatus) {
            TsateRequestInfoBusiness.updateStatus(qxyTaskId, ExecuteStatusEnum.FAIL);
        }
        try {
            List<String> imgList = declareTask.getScreenUrl(qxyTaskId);
            // Screenshots are attached to the monitoring record only when the reply lists at least
            // one for this task id.
            if (imgList.size() > 0) {
                TsateDeclareRecordBusiness.addPic(recordId, imgList);
            }
        } catch (Exception e) {
            logger.info("保存图片信息失败 error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        try {
            // Two dialog maps are checked, the general one and the Ckyw one, both keyed by task
            // id. Each entry found for this task is passed to initQxyPopupData for this
            // declaration.
            Map<String, JSONObject> dialogs = declareTask.getDialogInfos();
            JSONObject dialogJson = dialogs.get(qxyTaskId);
            if (dialogJson != null) {
                TasteDeclarePopupBusiness.initQxyPopupData(declareId + "", dialogJson.toJSONString());
            }
        } catch (Exception e) {
            logger.error("处理弹窗信息失败");
            logger.error(ExceptionUtil.toString(e));
        }
        try {
            Map<String, JSONObject> dialogs = declareTask.getCkywDialogInfos();
            JSONObject dialogJson = dialogs.get(qxyTaskId);
            if (dialogJson != null) {
                TasteDeclarePopupBusiness.initQxyPopupData(declareId + "", dialogJson.toJSONString());
            }
        } catch (Exception e) {
            logger.error("处理出口业务弹窗信息失败", ExceptionUtil.toString(e));
        }

        return result;
    }

    /**
     * Does the same reconciliation for cancellation. It finds a PROCESSING monitoring record of
     * type SBZF and a request saved under tag "5", queries the remote task directly and maps the
     * reply with dealQxyUndoStatus. When no running task is found, the data is the stored main
     * status. Only a failed remote query marks the result failed, and undo treats that as a
     * blocking error.
     */
    public static TaxResult<DeclareStatusEnum> syncUndoStatus(Long sbbid, String qyId, boolean refresh) {
        logger.info("qxy同步作废状态 开始");
        TaxResult<DeclareStatusEnum> result = new TaxResult<>();
        // 先查询监控任务记录
        QFilter declareRecordFilter = new QFilter("sbbid", "=", sbbid + "");
        declareRecordFilter.and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        declareRecordFilter.and("executetype", "=", ExecuteTypeEnums.SBZF.getExecuteType());

        DynamicObject record = BusinessDataServiceHelper.loadSingle("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[] { declareRecordFilter });
        // 主表
        DynamicObject declaremain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbid);
        // recordId stays null when no monitoring record exists; it is read only inside the record
        // != null branch.
        Long recordId = record == null ? null : record.getLong("id");
        String declareStatus = declaremain.getString("declarestatus");
        DeclareStatusEnum declareStatusAfterUndo = DeclareStatusEnum.valueOfCode(declareStatus);
        if (record != null) {
            logger.info("qxy状态查询-2 查询执行中的任务");
            // Tag "5" matches the tag under which startQxyUndoTask saves the cancellation task id.
            DynamicObject requestR = TsateRequestInfoBusiness.queryOne(recordId + "", "5", "1");
            if (requestR != null) {
                String declareTaskId = requestR.getString("requestid");
                logger.info("qxy状态查询-2.1 存在执行中的任务,开始查询企享云，任务id {}", declareTaskId);
                TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, declareTaskId);
                if (!taskRep.isSuccess()) {
                    logger.info("qxy状态查询-2.2.1 查询失败");
                    QxyRepHelper.resultFaild(result, taskRep.getMessage());
                    return result;
                }
                // Unlike the declaration path, the raw reply is passed on without translation, and
                // no screenshots or dialogs are processed.
                logger.info("qxy状态查询-2.3 查询成功企享云状态{}，开始保存状态", taskRep.getData().toString());
                declareStatusAfterUndo = dealQxyUndoStatus(taskRep.getData(), declaremain, record);
                result.setData(declareStatusAfterUndo);
            } else {
                logger.info("不存在企享云作废任务记录");
                // 更改任务状态为失败请重试
                if (refresh) {
                    StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("任务异常，未查找到企享云任务记录，需要重新发起。", "QxyDeclareService_5", "taxc-tsate-mservice"));
                    DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
                }
            }
        } else {
            logger.info("不存在执行中作废监控任务记录");
        }
        logger.info("qxy状态查询-2.4 状态同步结束，税务云最终申报状态{}", declareStatusAfterUndo.name());
        // Data is set again here so that the paths where nothing was found also carry the stored
        // status.
        result.setData(declareStatusAfterUndo);
        return result;
    }
    /**
     * 处理企享云申报状态
     * @param statusRep
     * @return
     */
    private static DeclareStatusEnum dealQxyDeclareStatus(TaxResult<QxyBusinessStatusEnum> statusRep, DynamicObject declaremain, DynamicObject record) {
        // Applies a remote declaration status to the main and monitoring records, and returns the
        // status that results.
        QxyBusinessStatusEnum status = statusRep.getData();
        Long recordId = record.getLong("id");
        Long sbbid = declaremain.getLong("id");
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        StringBuilder failedLog = new StringBuilder();
        // Remote results apply only while the main record is DECLARING, IMPORTING or SUBMITTED. In
        // any other state, for example DECLARED, the stored status is returned, so a late reply
        // cannot move a finished declaration. RUNNING maps to DECLARING without a write, even when
        // the stored status was IMPORTING or SUBMITTED.
        if (DeclareStatusEnum.DECLARING == declareStatus || DeclareStatusEnum.IMPORTING == declareStatus || DeclareStatusEnum.SUBMITTED == declareStatus) {
            if (QxyBusinessStatusEnum.SUCCESS == status) {
                // A DECLARED write carries flag "2", while failures carry "3".
                DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "declarestatus",
                        DeclareStatusEnum.DECLARED.getCode(), "2", failedLog);
                return DeclareStatusEnum.DECLARED;
            } else if (QxyBusinessStatusEnum.FAILD == status) {
                failedLog.append(statusRep.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "declarestatus",
                        DeclareStatusEnum.DECLAREFAILED.getCode(), "3", failedLog);
                return DeclareStatusEnum.DECLAREFAILED;
            } else if (QxyBusinessStatusEnum.RUNNING == status) {
                return DeclareStatusEnum.DECLARING;
            }
        }
        return declareStatus;
    }

    private static DeclareStatusEnum dealQxyUndoStatus(RepTaskData taskData, DynamicObject declaremain, DynamicObject record) {
        // Cancellation results apply only to a main record in DECLARED. SUCCESS returns it to
        // EDITING, which declare accepts for a new submission; FAILD keeps DECLARED and logs the
        // remote message. In both cases the local request is updated by the reply's getReqId.
        // RUNNING, or any other stored state, writes nothing.
        QxyBusinessStatusEnum status = taskData.getTaskStatus();
        Long recordId = record.getLong("id");
        Long sbbid = declaremain.getLong("id");
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        StringBuilder failedLog = new StringBuilder();
        if (DeclareStatusEnum.DECLARED == declareStatus) {
            if (QxyBusinessStatusEnum.SUCCESS == status) {
                DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "declarestatus",
                        DeclareStatusEnum.EDITING.getCode(), "2", failedLog);
                TsateRequestInfoBusiness.updateStatus(taskData.getReqId(), ExecuteStatusEnum.SUCCESS);
                return DeclareStatusEnum.EDITING;
            } else if (QxyBusinessStatusEnum.FAILD == status) {
                failedLog.append(taskData.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "declarestatus",
                        declareStatus.getCode(), "3", failedLog);
                TsateRequestInfoBusiness.updateStatus(taskData.getReqId(), ExecuteStatusEnum.FAIL);
                return declareStatus;
            }
        }
        // 其他情况不更改状态
        return declareStatus;
    }

    /**
     * Sends the JSON message by one of three QxyApi routes. The "cbData" type uses declareFi; a
     * versionType of "gzsb" uses declareRectify through rectify; anything else uses declare, with
     * or without dialog options. On success the task id is saved under tag "1". Dialog choices
     * that were sent are marked USED on success or VOID on failure.
     */
    private static TaxResult<RepDeclareTaskData> startQxyDeclareTask(Long declareRecordId, Long declaremainId, String qyId, Date sbqj, QxyBwTypeEnum bwType, String jsonBw, SBMessageBaseVo vo, String accountId, String tdztswjgmc) {
        TaxResult<RepDeclareTaskData> result;
        boolean hasDialog = false;
        if ("cbData".equals(bwType.getCode())) {
            Map<String, Object> extendParams = new HashMap<>();
            String versionType = vo.getVersionType();
            if (StringUtils.isNotBlank(versionType)) {
                extendParams.put("versionType", versionType);
            }
            // The cbData route passes no dialog choices, cross-region data, accountId or
            // tdztswjgmc. versionType is added only when it is not blank, and the tax period goes
            // through DateUtils.getTaxLimit3.
            result = QxyApi.declareFi(qyId, sbqj, jsonBw, null, DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz()),extendParams);
        } else {
            String bsswjg = null;
            String kqyswjgmc = null; //跨区域申报时的税务机关名称
            // Cross-region office data is sent only for the three listed message types, and only
            // when SbbHelper reports a cross-region declaration; otherwise bsswjg and kqyswjgmc
            // stay null.
            if (bwType == QxyBwTypeEnum.CCXWS_FCS || bwType == QxyBwTypeEnum.CCXWS_TDS || bwType == QxyBwTypeEnum.FCSCZTDSYS) {
                if (SbbHelper.isKqySb(declaremainId)) {
                    bsswjg = SbbHelper.getXzqhBySbbId(declaremainId);
                    kqyswjgmc = vo.getSbbTaxOfficeName();
                }
            }
            String versionType = vo.getVersionType();
            Map<String, String> dialoginfo = TasteDeclarePopupBusiness.getQxyPopupSelectData(declaremainId);
            // A non-empty stored dialog selection is sent as one option, unless its optionCode is
            // in the list below.
            if (dialoginfo != null && dialoginfo.size() > 0) {
                hasDialog = true;
                DiaologOption dialog = new DiaologOption();
                dialog.setMemoJson(dialoginfo.get("memoJson"));
                dialog.setOptionCode(dialoginfo.get("optionCode"));
                List<DiaologOption> options = new ArrayList<>();
                options.add(dialog);
                String optionCode = dialoginfo.get("optionCode");
                List<String> codes = Arrays.asList("132001","132002","132002001","132002002","133001","133001001","133002","133002001","133002002");
                // For these codes, the single option is replaced by every stored selection that
                // getQxyPopupSelectDataListWhen132Code returns, in list order. An empty list
                // therefore sends no options at all.
                if(codes.contains(optionCode)){
                    // 这些选项需要带上全部弹窗选择数据
                    List<Map<String, String>> qxyPopupSelectDataList = TasteDeclarePopupBusiness.getQxyPopupSelectDataListWhen132Code(declaremainId);
                    options.clear();
                    for(Map<String,String> map : qxyPopupSelectDataList){
                        DiaologOption diaologOption = new DiaologOption();
                        diaologOption.setMemoJson(map.get("memoJson"));
                        diaologOption.setOptionCode(map.get("optionCode"));
                        options.add(diaologOption);
                    }
                }

                // Correction goes through rectify with the same options; bsswjg, tdztswjgmc and
                // kqyswjgmc are not passed on that route.
                if ("gzsb".equals(versionType)) {
                    //更正申报
                    result = rectify(qyId, bwType.getCode(), jsonBw, options, accountId, vo);
                } else {
                    result = QxyApi.declare(qyId, sbqj, bwType.getCode(), bsswjg, jsonBw, options, accountId, tdztswjgmc, kqyswjgmc);
                }
            } else {
                if ("gzsb".equals(versionType)) {
                    //更正申报
                    result = rectify(qyId, bwType.getCode(), jsonBw, new ArrayList<>(), accountId, vo);
                } else {
                    result = QxyApi.declare(qyId, sbqj, bwType.getCode(), bsswjg, jsonBw, accountId, tdztswjgmc, kqyswjgmc);
                }
            }
        }
        // The task id saved under tag "1" is what syncDeclareStatus uses to find the remote task
        // later. A failed start saves nothing, so a refresh more than an hour later marks the
        // record failed.
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId + "", declaremainId + "", "1");
        }
        if (hasDialog) {
            PoppupStatusEnum status;
            if (result.isSuccess()) {
                status = PoppupStatusEnum.USED;
            } else {
                status = PoppupStatusEnum.VOID;
            }
            TasteDeclarePopupBusiness.updateQxyPopupDataStatus(declaremainId + "", status);
        }
        return result;
    }

    /**
     * Starts a remote cancellation for the tax type and period and, on success, saves the task id
     * under tag "5" so that syncUndoStatus can find it.
     */
    private static TaxResult<RepTaskData> startQxyUndoTask(Long declareRecordId, Long declaremainId, String qyId, Date skssqq, Date skssqz, QxyTaxTypeEnum qxyTaxType) {
        TaxResult<RepTaskData> result  = QxyApi.undo(qxyTaxType, qyId, skssqq, skssqz);
        if(result.isSuccess()){
            String taskId = result.getData().getTaskId();
            TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId + "", declaremainId + "", "5");
        }
        return result;
    }

    /**
     * 作废申报
     * @param vo
     * @return 返回结果
     */
    public static TaxResult undo(SBMessageBaseVo vo) {
        // Syncs any running cancellation task without refresh, then starts a new cancellation only
        // if the synced status is DECLARED. Any other status fails the monitoring record with a
        // fixed message.
        TaxResult<RepTaskData> result = new TaxResult<>();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        // 同步状态
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        TaxResult<DeclareStatusEnum> t = syncUndoStatus(declaremainId, qyId, false);
        // 状态失败作废失败
        if (!t.isSuccess()) {
            StringBuilder failedLog = new StringBuilder();
            // The sync error message is appended after the fixed prefix.
            failedLog.append(ResManager.loadKDString("作废前同步状态失败。", "QxyDeclareService_7", "taxc-tsate-mservice")).append(t.getMessage());
            DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
            QxyRepHelper.resultFaild(result, failedLog.toString());
            return result;
        }
        DeclareStatusEnum syncStatus = t.getData();
        if (DeclareStatusEnum.DECLARED == syncStatus) {

            // 发起作废任务
            DynamicObject declaremain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(declaremainId);
            // The tax period is read from the main record here, whereas rectify takes its dates
            // from vo.
            Date skssqq = declaremain.getDate("skssqq");
            Date skssqz = declaremain.getDate("skssqz");
            String declareType = vo.getBusinessType();
            // The business type code selects the remote tax type sent to QxyApi.undo.
            QxyTaxTypeEnum qxyTaxType = QxyTaxTypeEnum.valueOfDeclareTypeCode(declareType);
            TaxResult r = startQxyUndoTask(recordId, declaremainId, qyId, skssqq, skssqz, qxyTaxType);
            if (!r.isSuccess()) {
                StringBuilder failedLog = new StringBuilder();
                failedLog.append(r.getMessage());
                DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
            }
        } else {
            StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("同步企享云申报状态完成，未申报完成，不能发起作废。", "QxyDeclareService_8", "taxc-tsate-mservice"));
            DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
            QxyRepHelper.resultFaild(result, failedLog.toString());
        }
        return result;
    }

    /**
     * Loads the main record by id and delegates to the DynamicObject overload. A null or empty
     * lookup result fails with the lookup's own message.
     */
    public static TaxResult<Map<String, Object>> checkSpeciallogin (Long sbbId, String qyId) {
        TaxResult result = new TaxResult<>();
        result.setMessage("");
        TaxResult<List<DynamicObject>> declareDataResult = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(sbbId));
        if (declareDataResult.getData() == null || declareDataResult.getData().size() <= 0) {
            logger.info("申报表不存在-sbb{}", sbbId);
            result.setSuccess(false);
            result.setMessage(declareDataResult.getMessage());
            return result;
        }
        DynamicObject declareMainDyn = declareDataResult.getData().get(0);
        return checkSpeciallogin(declareMainDyn, qyId);
    }

    /**
     * Decides whether the org and tax authority pair needs special login. Only then does it
     * require a matching declare config and an account id, putting accountId and sbbTaxOfficeName
     * into the data map next to isSpecial. For a pair that is not special, the map holds only
     * isSpecial and the result is not marked failed.
     */
    public static TaxResult<Map<String, Object>> checkSpeciallogin (DynamicObject declareMainDyn, String qyId) {
        TaxResult<Map<String, Object>> result = new TaxResult<>();
        result.setData(new HashMap<>(8));
        Long sbbTaxofficeId = declareMainDyn.getLong("taxauthority.id");
        String sbbTaxOfficeName = declareMainDyn.getString("taxauthority.name");
        Long orgId = declareMainDyn.getLong("org.id");
        boolean isSpecialLogin = DeclarationMainFormBusniess.isSpecialLogin(orgId, sbbTaxofficeId);
        result.getData().put("isSpecial", isSpecialLogin);
        // 特殊登录的校验
        if (isSpecialLogin) {
            // 校验配置是否存在
            TaxResult<DynamicObject>  checkConfigResult = checkSpecialLoginConfig(orgId, sbbTaxofficeId);
            if (!checkConfigResult.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(checkConfigResult.getMessage());
                return result;
            }
            // 校验账号是否存在
            TaxResult<String> checkAccountResult = checkSpecialLoginAccount(checkConfigResult.getData(), qyId);
            if (!checkAccountResult.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(checkAccountResult.getMessage());
                return result;
            }
            result.getData().put("accountId", checkAccountResult.getData());
            result.getData().put("sbbTaxOfficeName", sbbTaxOfficeName);
        }
        return result;
    }

    private static TaxResult<DynamicObject> checkSpecialLoginConfig(Long orgId, Long sbbTaxofficeId) {
        TaxResult result = new TaxResult<>();
        // The config is looked up by org and tax office together; a null config fails the result,
        // and a found config becomes its data.
        DynamicObject declareConfigDyn = TsateDeclareConfigBusiness.getByDeclareTaxOfficeId(orgId, sbbTaxofficeId);
        if (declareConfigDyn == null) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("企享云财报暂只支持上传一份Excel格式附件直连申报，请调整后再申报。", "QxyDeclareService_12", "taxc-tsate-mservice"));
        } else {
            result.setData(declareConfigDyn);
        }
        return result;
    }

    private static TaxResult<String> checkSpecialLoginAccount(DynamicObject declareConfigDyn, String qyId) {
        TaxResult result = new TaxResult<>();
        // The account id comes from QxyAccountService with the auto-create flag set to true; an
        // empty id fails the check.
        String accountId = QxyAccountService.getAccountIdWithAutoCreate(qyId, declareConfigDyn, true);
        if (kd.bos.util.StringUtils.isEmpty(accountId)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("特定主体跨税局申报未找到对应的企享云账号。", "QxyDeclareService_13", "taxc-tsate-mservice"));
        } else {
            result.setData(accountId);
        }
        return result;
    }

    /**
     * 更正申报
     * @param qyId
     * @param bwContent
     * @param vo
     */
    private static TaxResult<RepDeclareTaskData> rectify(String qyId, String bwKey, String bwContent, List<DiaologOption> options, String accountId, SBMessageBaseVo vo) {


        // Builds the correction request as a flat string map: the company id, message key and
        // content, the period dates formatted as yyyy-MM-dd, the remote tax type code and the
        // yjkgz flag. It is sent with the dialog options and the account id.
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getBusinessType());
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        Map<String, String> params = new HashMap<>(7);
        //qyId ,bwKey, bwContent, yzpzzlDm, skssqq.skssqz, yjkgz
        params.put("qyId", qyId);
        params.put("bwKey", bwKey);
        params.put("bwContent", bwContent);
        params.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        params.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        QxyTaxTypeEnum yzpzzlDm = QxyTaxTypeEnum.valueOfDeclareType(declareType);
        // A declaration type with no mapped remote tax type is sent with an empty yzpzzlDm rather
        // than failing.
        if (yzpzzlDm == null) {
            params.put("yzpzzlDm", "");
        } else {
            params.put("yzpzzlDm", yzpzzlDm.getQxyCode());
        }
        // yjkgz is "Y" when bdtaxr_pay_record holds a row with the same org, exact period and type
        // and a paystatus of "1", otherwise "N". vo.getOrg must parse as a long.
        QFilter qFilter = new QFilter("org","=", Long.parseLong(vo.getOrg()));
        qFilter.and("skssqq","=", skssqq);
        qFilter.and("skssqz","=", skssqz);
        qFilter.and("nsrtype","=", declareType.getCode());
        qFilter.and("paystatus","=", "1");
        boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{qFilter});
        if (exists) {
            params.put("yjkgz","Y");
        } else {
            params.put("yjkgz","N");
        }
        TaxResult<RepDeclareTaskData> result = QxyApi.declareRectify(params,options,accountId);
        return result;
    }
}
