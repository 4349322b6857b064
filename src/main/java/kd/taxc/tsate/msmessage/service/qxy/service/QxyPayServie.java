/*
 * Sends tax payment tasks to an outside provider through QxyApi and keeps the declaration's pay
 * status in step with each task. pay runs a special login check, then syncPayStatus to get the
 * latest provider status, and only after that issues a payment. On success it saves the returned
 * task id in the request table, where a later sync looks it up. refresh holds a distributed lock
 * for one record and calls syncPayStatus in refresh mode, marking the record failed if it still
 * shows unpaid. syncPayStatus asks the provider only when the record is processing and a saved
 * task id exists, and dealQxyStatus turns the reply into a final status.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.PayStatusEnum;
import kd.taxc.tsate.common.helper.SbbHelper;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云缴款服务
 */
public class QxyPayServie {
    private static final Log logger = LogFactory.getLog(QxyPayServie.class);

    /**
     * 税款缴纳
     *
     * @param vo
     * @return
     */
    public static TaxResult pay(SBMessageBaseVo vo) {
        // Provider-side company id for the taxpayer; every QxyApi call in this class is keyed by
        // it.
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        StringBuilder failedLog = new StringBuilder();
        // Early failure paths fill and return this object; the path that reaches the payment call
        // returns a fresh TaxResult at the end instead.
        TaxResult result = new TaxResult();
        // 缴款监控记录id
        Long recordId = vo.getId();
        // 申报表id
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        String tdztswjgmc = null; // 申报表税务机关名称
        String accountId = null;
        // 特殊登录校验，校验通过后返回缴款所需参数
        TaxResult<Map<String, Object>> specialCheckResult = QxyDeclareService.checkSpeciallogin(Long.valueOf(vo.getBusinessId()), qyId);
        if (!specialCheckResult.isSuccess()) {
            QxyRepHelper.resultFaild(result, specialCheckResult.getMessage());
            // The log is built from the result's message, so resultFaild must run first; the
            // status becomes PAYFAILED with code "3".
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "paystatus",
                    PayStatusEnum.PAYFAILED.getCode(), "3", new StringBuilder(result.getMessage()));
            return result;
        }
        // 取出校验返回的参数
        tdztswjgmc = (String)specialCheckResult.getData().get("sbbTaxOfficeName"); // 申报表税务机关名称
        accountId = (String)specialCheckResult.getData().get("accountId");

        /*===============1.前置校验===============*/
        logger.info("qxy缴款-1 开始同步缴款状态");
        // refresh is false here, so a processing record with no saved task id is left unchanged
        // and its stored status is returned.
        TaxResult<PayStatusEnum> statusR = syncPayStatus(recordId, declaremainId, qyId, false);
        if (!statusR.isSuccess()) {
            logger.error("qxy缴款-1.1 缴款状态同步失败,缴款监控任务{}", recordId);
            failedLog.append(statusR.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "paystatus",
                    PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
            QxyRepHelper.resultFaild(result, statusR.getMessage());
            return result;
        }

        //校验是否需要重新缴款
        logger.info("qxy缴款-2 开始校验缴款状态，检查是否需要新缴款");
        PayStatusEnum status = statusR.getData();
        // Only a status other than PAID, PARTPAID, NOPAY or PAYING goes on to issue a payment. Because
        // this status comes after the sync, a task already finished or still running on the provider
        // side stops a second task from being sent.
        if (PayStatusEnum.PAID == status || PayStatusEnum.PARTPAID == status || PayStatusEnum.NOPAY == status
                || PayStatusEnum.PAYING == status) {
            logger.info("qxy缴款-2.1 不需要重新缴款,缴款流程结束");
            // The pay status written below is the synced status, not PAYFAILED, so the declaration
            // keeps its real state while the call is still reported as failed.
            failedLog.append(ResManager.loadKDString("只有未缴款才需要发起任务。", "QxyPayServie_0", "taxc-tsate-mservice",
                    new Object[0]));
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "paystatus",
                    status.getCode(), "3", failedLog);
            QxyRepHelper.resultFaild(result, failedLog.toString());
            return result;
        }

        logger.info("qxy缴款-3 开始缴款");
        // Business type maps to a declare type, then to the provider tax type code that selects
        // the payment kind.
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getBusinessType());
        QxyTaxTypeEnum yzpzzlDm = QxyTaxTypeEnum.valueOfDeclareType(declareType);
        BigDecimal money = vo.getYbtse();
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        
        // 获取申报表组织机构中的申报机关
        Long taxOrgganId = SbbHelper.getSbbOrggan(declaremainId);
        String bsswjg = null;
        String kqyswjgmc = null;
        
        // 房产税、城镇土地使用税跨区域申报时，需传递报送税务机关和跨区域税务机关名称
        if (((yzpzzlDm == QxyTaxTypeEnum.FCSCZTDSYS || yzpzzlDm == QxyTaxTypeEnum.CCXWS_FCS
                || yzpzzlDm == QxyTaxTypeEnum.CCXWS_TDS)
                && SbbHelper.isKqySb(declaremainId))) {
            bsswjg = SbbHelper.getXzqhByTaxOrggan(taxOrgganId);
            kqyswjgmc = vo.getSbbTaxOfficeName();
        }

        // 三方协议账号
        String agreementAccount = TctbTaxMainBusiness.getTripleAggrementInfo(Long.valueOf(vo.getOrg()), taxOrgganId, 2);

        if (StringUtil.isEmpty(agreementAccount)) {
            logger.info("qxy缴款-3.1 未找到纳税主体三方协议号 将由企享云自动判断");
        }

        Map<String, Object> params = vo.getParams();

        // Amount and tax period come from the message itself, not from the synced declaration.
        TaxResult<RepTaskData> payResult = QxyApi.pay(yzpzzlDm, qyId, money, skssqq, skssqz, agreementAccount, bsswjg, accountId, tdztswjgmc, params, kqyswjgmc);
        logger.info("qxy缴款-4 缴款任务下发结果{}", JSON.toJSONString(payResult));
        if (!payResult.isSuccess()) {
            logger.info("qxy缴款-4.1 缴款任务下发失败");
            failedLog.append(payResult.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "paystatus",
                    PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
        } else {
            String taskId = payResult.getData().getTaskId();
            logger.info("qxy缴款-5 记录缴款任务id-{}", taskId);
            // 添加缴款任务id到请求记录表
            TsateRequestInfoBusiness.saveRequestId(taskId, recordId + "", declaremainId + "", "2");
            // 更新缴款任务为处理中状态
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "paystatus",
                    PayStatusEnum.PAYING.getCode(), "1", failedLog);
        }
        return new TaxResult();
    }

    public static void refresh(SBMessageBaseVo vo) {
        // The key combines declaration id and record id, so a second refresh of the same record
        // while one is running is skipped at once rather than waiting.
        DLock lock = DLock.create(vo.getBusinessId() + "-" + vo.getId() + "-refreshPay");
        if (lock.tryLock()) {
            try {
                String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
                // refresh is true, so a processing record with no saved task id may be marked
                // PAYFAILED inside syncPayStatus.
                TaxResult<PayStatusEnum> r = syncPayStatus(vo.getId(), Long.parseLong(vo.getBusinessId()), qyId, true);
                if (!r.isSuccess()) {
                    logger.info("忽略请求失败：{}", r.getMessage());
                    return;
                }
                // UNPAID after a sync means no payment task took effect, so the record is closed
                // as PAYFAILED with a message asking for the task to be sent again.
                if (PayStatusEnum.UNPAID == r.getData()) {
                    // 缴款监控记录id
                    Long recordId = vo.getId();
                    // 申报表id
                    Long declaremainId = Long.parseLong(vo.getBusinessId());
                    //未成功发起缴款
                    StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("未成功发起任务，请重新下发。",
                            "QxyPayServie_1", "taxc-tsate-mservice", new Object[0]));
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(declaremainId + "", recordId, "paystatus",
                            PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
                }
            } finally {
                if (null != lock) {
                    lock.unlock();
                }
            }

        } else {
            return;
        }

    }

    /**
     * 同步缴款状态
     *
     * @param recordId 缴款记录id
     * @param sbbid    申报表ID
     * @return 缴款状态
     */
    public static TaxResult<PayStatusEnum> syncPayStatus(Long recordId, Long sbbid, String qyId, boolean refresh) {
        logger.info("qxy状态查询-1 开始");
        TaxResult<PayStatusEnum> result = new TaxResult<>();
        String select = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs," +
                "org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,"
                +
                "declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag";
        // 获取缴款任务记录
        DynamicObject record = BusinessDataServiceHelper.loadSingle("tsate_declare_record",
                select,
                new QFilter[]{new QFilter("id", "=", recordId)});

        // Its stored pay status is the default result; it changes only if the provider is queried
        // or the no-task branch marks a failure.
        DynamicObject declaremain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbid);
        // 支付状态返回值
        String payStatus = declaremain.getString("paystatus");
        PayStatusEnum payStatusEnumAfterSync = PayStatusEnum.valueOfCode(payStatus);

        String recordStatus = record.getString("executestatus");
        ExecuteStatusEnum executeStatusEnum = ExecuteStatusEnum.valueOfCode(recordStatus);

        // 缴款任务执行中
        if (ExecuteStatusEnum.PROCESSING == executeStatusEnum) {
            logger.info("qxy状态查询-2 查询执行中的任务");
            // Rows are looked up by record id, type "2" and "1"; only the first row's requestid is
            // used as the task id.
            List<DynamicObject> list = TsateRequestInfoBusiness.query(recordId + "", "2", "1");
            if (list.size() > 0) {
                String declareTaskId = list.get(0).getString("requestid");
                logger.info("qxy状态查询-2.1 存在执行中的任务,开始查询企享云，任务id {}", declareTaskId);
                // A failed query returns at once with no status written, so pay and refresh both
                // treat it as a sync failure.
                TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, declareTaskId);
                if (!taskRep.isSuccess()) {
                    logger.error("qxy状态查询-2.2.1 查询失败");
                    QxyRepHelper.resultFaild(result, taskRep.getMessage());
                    return result;
                } else {
                    QxyBusinessStatusEnum status = taskRep.getData().getTaskStatus();
                    logger.info("qxy状态查询-2.3 查询成功企享云状态{}，开始保存状态", status.name());
                    // Result comes from dealQxyStatus, which may write the new status before
                    // returning it.
                    payStatusEnumAfterSync = dealQxyStatus(taskRep.getData(), declaremain, record);
                    logger.info("qxy状态查询-2.4 状态同步结束，税务云最终缴款状态{}", payStatusEnumAfterSync.name());
                }
            }
            else if (refresh) {

                // Uses the record's creation time with 10 as the limit; if this returns false,
                // nothing is written and the stored status is returned.
                if (TsateDeclareRecordBusiness.checkEnableRefreshByCreateTime(recordId, 10)) {
                    logger.info("qxy状态查询-2 数据库不存在与当前缴款表对应的企享云缴款任务记录");
                    StringBuilder failedLog = new StringBuilder();
                    failedLog.append(ResManager.loadKDString("数据库不存在企享云缴款任务记录，请联系开发人员。", "QxyPayServie_2", "taxc-tsate-mservice",
                            new Object[0]));
                    DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "paystatus",
                            PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
                    // The returned value matches the status just written, so refresh sees
                    // PAYFAILED, not UNPAID, and does not write again.
                    payStatusEnumAfterSync = PayStatusEnum.PAYFAILED;
                }
                else {
                    logger.info("间隔时间过短，跳过刷新-{}", recordId);
                }
            }
            else {
                // Without refresh the missing task is not an error; pay then sees the stored
                // status and, unless it is one of the blocking ones, issues a new payment.
                logger.info("qxy状态查询-2 数据库不存在与当前缴款表对应的企享云缴款任务记录，视作未发起过任务");
            }
        }

        // Wrapped as a success even when no provider call was made.
        return new TaxResult<>(payStatusEnumAfterSync);
    }

    /**
     * Acts only when the stored status is PAYING. Provider SUCCESS writes PAID with code "2" and
     * an empty log; FAILD writes PAYFAILED with code "3" and the provider message. Any other case
     * returns the stored status unchanged. For example, PAYING with a still-running task stays
     * PAYING until a later sync.
     */
    private static PayStatusEnum dealQxyStatus(RepTaskData taskRep, DynamicObject declaremain, DynamicObject record) {
        QxyBusinessStatusEnum status = taskRep.getTaskStatus();
        Long recordId = record.getLong("id");
        Long sbbid = declaremain.getLong("id");

        // Read from the declaration loaded before the provider call, so it is the status from
        // before this sync.
        String payStatusStr = declaremain.getString("paystatus");
        PayStatusEnum payStatus = PayStatusEnum.valueOfCode(payStatusStr);
        StringBuilder failedLog = new StringBuilder();
        if (PayStatusEnum.PAYING == payStatus) {
            if (QxyBusinessStatusEnum.SUCCESS == status) {
                DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "paystatus",
                        PayStatusEnum.PAID.getCode(), "2", failedLog);
                return PayStatusEnum.PAID;
            } else if (QxyBusinessStatusEnum.FAILD == status) {
                failedLog.append(taskRep.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusCompatible(sbbid + "", recordId, "paystatus",
                        PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
                return PayStatusEnum.PAYFAILED;
            }
        }
        return payStatus;
    }

}
