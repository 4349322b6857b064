/*
 * Routes tax-task requests for the SupplierEnum.QXY channel to static Qxy* service classes,
 * picking the isGs variant of a service where one exists. The outbound methods start remote tasks
 * such as declaring, paying and downloading, and on failure most of them write the failure onto
 * the log record identified by vo.getId(). refresh is the polling side: it dispatches on the
 * operation type to pull back results. Most methods catch exceptions and return an ApiResult
 * instead of propagating them. Two refresh branches run under a non-blocking distributed lock
 * keyed by record id.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyCompanyInfoService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyDeclareFileService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyDeclareService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyGsDeclareFileService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyGsDeclareService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyGsPayServie;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyGsSyncTaxStatusService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyHistoryService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyPayServie;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyQcService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySbqcService;
import kd.taxc.tsate.msmessage.service.qxy.service.QxyServiceInterface;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySyncTaxStatusService;
import kd.taxc.tsate.msmessage.service.qxy.service.enums.QxyTaskServiceEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxyMessageSendServiceImpl implements MessageSendService {

    private static final Log logger = LogFactory.getLog(QxyMessageSendServiceImpl.class);


    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        String type = vo.getOperationType();
        // If the type matches none of the branches below, only the generic syncData runs, when a
        // service is registered, and an empty ApiResult is returned.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(type);
        String nsrsbh = vo.getNsrsbh();
        // qyId is resolved for every call, but only the SJYZ and WSPZ/SBBFILE branches use it.
        String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        Long rocordId = vo.getId();
        logger.info("qxy-开始进行任务状态查询 type={} nsrsbh={} recordId={}", type, nsrsbh, rocordId);
        // The per-type task service is optional and is skipped when the lookup returns null. When
        // it exists, its syncData runs before the type-specific branch, so one refresh can trigger
        // both.
        QxyServiceInterface qxyService = QxyTaskServiceEnum.getServiceByTypeNumber(vo.getOperationType());
        if (qxyService != null) {
            qxyService.syncData(vo);
        }

        if (ExecuteTypeEnums.SJYZ == executeType) {
            QxyCompanyInfoService.synVerifyResult(qyId, rocordId);
        } else if (ExecuteTypeEnums.ZLSB == executeType) {
            if (isGs(vo)) {
                QxyGsDeclareService.refreshDeclare(vo);
            } else {
                QxyDeclareService.refreshDeclare(vo);
            }
        } else if (ExecuteTypeEnums.SBZF == executeType) {
            // 申报作废
            QxyDeclareService.refreshUndo(vo);
        } else if (ExecuteTypeEnums.ZLJK == executeType) {
            if (isGs(vo)) {
                QxyGsPayServie.refresh(vo);
            } else {
                QxyPayServie.refresh(vo);
            }
        } else if (ExecuteTypeEnums.WSPZ == executeType || ExecuteTypeEnums.SBBFILE == executeType) {
            // 申报表文件结果只同步非个税业务
            if (!isGs(vo)) {
                QxyDeclareFileService.synDeclareFileResult(qyId, vo);
            }
        } else if (ExecuteTypeEnums.QCXZ == executeType) {
            // 期初下载
            executeByLock(vo, x-> {
                QxyQcService.refresh(x);
                return null;
            }, "refresh");
        } else if (ExecuteTypeEnums.TBZT == executeType) {
            // 同步状态
            QxySyncTaxStatusService.refresh(vo);
        } else if (ExecuteTypeEnums.SBQC == executeType) {
            QxySbqcService.refresh(vo);
        } else if (ExecuteTypeEnums.LSXZ == executeType) {
            // 历史下载
            executeByLock(vo, x -> {
                QxyHistoryService.refresh(x);
                return null;
            }, "refresh");
        }
        // refresh catches nothing, so an exception from any branch reaches the caller; otherwise
        // the result is always an empty ApiResult.
        return new ApiResult();
    }

    /**
     * Runs func only if the distributed lock can be taken immediately. tryLock does not wait, so a
     * concurrent call for the same record and funcName is dropped, not queued or retried.
     */
    private void executeByLock(SBMessageBaseVo vo, Function<SBMessageBaseVo, Void> func, String funcName) {
        Long recordId = vo.getId();
        String lockId = "lock-"+funcName+"-" + recordId;
        DLock lock = DLock.create(lockId);
        if (lock.tryLock()) {
            logger.info(lockId + " is locked");
            try {
                // The unlock sits in finally so the lock is released even when func throws, and
                // the exception still propagates.
                func.apply(vo);
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
        } else {
            // Reached only when the lock is held elsewhere; func did not run for this call.
            logger.info(lockId + " is unlocked");
        }
    }

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        try {
            if (isGs(vo)) {
                QxyGsDeclareService.declare(vo);
            } else {
                QxyDeclareService.declare(vo);
            }

        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message is the localized prefix followed by the exception text, when there is
            // any. For example, an exception "timeout" gives the prefix plus "timeout".
            sb.append(ResManager.loadKDString("处理异常，请联系开发人员。","QxyMessageSendServiceImpl_13", "taxc-tsate-mservice", new Object[0]));
            if (StringUtils.isNotEmpty(e.getMessage())) {
                sb.append(e.getMessage());
            }
            // The failure is recorded on the declare record by business id and record id. The
            // caller still receives a plain empty ApiResult, so the failure is visible only
            // through the record.
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), "declarestatus", DeclareStatusEnum.DECLAREFAILED.getCode(),"3", sb);

            logger.error("申报异常:{}",vo.getNsrsbh());
            logger.error(ExceptionUtil.toString(e));
        }
        return new ApiResult();
    }

    /**
     * 发起缴款
     * @param vo 发起缴款参数
     * @return
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        try {
            if (isGs(vo)) {
                QxyGsPayServie.pay(vo);
            } else {
                QxyPayServie.pay(vo);
            }
        } catch (Exception e) {
            // Payment failures mark the record FAIL, and the caller gets a failure result carrying
            // the message.
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("处理异常，请联系开发人员。","QxyMessageSendServiceImpl_13", "taxc-tsate-mservice", new Object[0]));
            if (StringUtils.isNotEmpty(e.getMessage())) {
                sb.append(e.getMessage());
            }
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), sb);
            logger.error("缴款异常:{}",vo.getNsrsbh());
            logger.error(ExceptionUtil.toString(e));
            // Unlike sendMessage, the failure is also reported to the caller through a default
            // failure response that carries the same text written to the record.
            ApiResult failResult = CustomApiResult.buildDefultFailResponse();
            failResult.setMessage(sb.toString());
            return failResult;
        }
        return new ApiResult();
    }

    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        // The result starts as a failure response. It is replaced only when dealCompanyInfo
        // returns, so an exception leaves the failure result with the formatted message below.
        ApiResult result = CustomApiResult.buildDefultFailResponse();
        String nsrsbh = vo.getNsrsbh();
        try {
            logger.info("qxy-开始保存企业信息 nsrsbh={}", nsrsbh);
            result = QxyCompanyInfoService.dealCompanyInfo(vo);
        } catch (Exception e) {
            logger.error("保存企业信息时发生异常。error={} nsrsbh={}", ExceptionUtil.toString(e), nsrsbh);
            String notify = ResManager.loadKDString("保存企业信息时发生异常： %1$s。", "QxyMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]);
            // String.format renders a null exception message as the text "null" in the %1$s slot.
            String notifyMsg = String.format(notify, e.getMessage());
            result.setMessage(notifyMsg);
        }
        return result;
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return null;
    }

    /**
     * 发送申报文件下载任务
     * @param vo 下载参数
     * @return
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        // The result is preset to a failure so that the finally block still sees an unsuccessful
        // result when the service call throws before assignment.
        TaxResult result = new TaxResult(false, null, ResManager.loadKDString("调用下载接口异常，详情。","QxyMessageSendServiceImpl_2", "taxc-tsate-mservice", new Object[0]), null);
        Long recordId = vo.getId();
        StringBuilder failedlog = new StringBuilder(ResManager.loadKDString("调用下载接口异常,详情：","QxyMessageSendServiceImpl_5", "taxc-tsate-mservice", new Object[0]));
        try {
            if (isGs(vo)) {
                result = QxyGsDeclareFileService.sendDownLoadDeclareFileTask(vo);
            } else {
                //发送文件下载任务
                result = QxyDeclareFileService.sendDownLoadDeclareFileTask(vo);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            String stackMsg = ExceptionUtil.toString(e);
            logger.error("qxy-调用文件下载失败,recordId={}"+ message, recordId);
            logger.error(stackMsg);
            failedlog.append(message);
        } finally {
            // This covers both cases: a thrown exception, where failedlog gets the exception
            // message and then the preset message, and a non-success TaxResult returned by the
            // service. Either way, the record status is set to "3".
            if (!result.isSuccess()) {
                failedlog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(recordId, "3", failedlog);
            }
        }
        // The caller always gets an empty ApiResult; failure is reported only through the record
        // status.
        return new ApiResult();
    }

    @Override
    public ApiResult undo(SBMessageBaseVo sbMessageBaseVo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始作废");
            // There is no isGs split here; every undo goes to the non-Gs declare service.
            QxyDeclareService.undo(sbMessageBaseVo);
        } catch (Exception e) {
            logger.error("作废发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), sbMessageBaseVo.getNsrsbh());
            String notify = ResManager.loadKDString("作废发生异常： %1$s。", "QxyMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]);
            // Unlike verify, the notification embeds the full stack-trace string rather than just
            // the exception message.
            String notifyMsg = String.format(notify, ExceptionUtil.toString(e));
            result.setMessage(notifyMsg);
        }
        return result;
    }

    @Override
    public ApiResult downloadQcData(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始下载期初数据 nsrsbh={}", vo.getNsrsbh());
            //发送期初数据下载任务
            QxyQcService.startQcTask(vo);
        } catch (Exception e) {
            logger.error("下载期初发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult downloadHistoryData(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始下载已申报数据 nsrsbh={}", vo.getNsrsbh());
            QxyHistoryService.startHistoryTaskNew(vo);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("处理异常，请联系开发人员。","QxyMessageSendServiceImpl_13", "taxc-tsate-mservice", new Object[0]));
            if (StringUtils.isNotEmpty(e.getMessage())) {
                sb.append(e.getMessage());
            }
            // The record is marked FAIL with the prefixed text, while the caller receives only the
            // raw exception message.
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),sb);
            logger.error("下载已申报数据发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult getStatus(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("qxy-开始同步税局状态 nsrsbh={}", vo.getNsrsbh());
            if (isGs(vo)) {
                // The isGs check selects the status-sync service in the same way as sendMessage
                // and paymentRequest.
                QxyGsSyncTaxStatusService.syncStatus(vo);
            } else {
                QxySyncTaxStatusService.syncStatus(vo);
            }

        } catch (Exception e) {
            logger.error("同步税局状态发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public ApiResult downloadSbsx(SBMessageBaseVo vo) {
        // There is no try/catch, so exceptions propagate, and the ApiResult comes straight from
        // the service.
        return QxySbqcService.startSbxxTask(vo);
    }

    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        try {
            logger.info("qxy-开始税务信息采集 nsrsbh={}", vo.getNsrsbh());
            // Any exception from the lookup or from sendTask is only logged. The record status is
            // not updated, and the caller receives an empty ApiResult.
            QxyTaskServiceEnum.getServiceByTypeNumber(vo.getOperationType()).sendTask(vo);
        } catch (Exception e) {
            logger.error("税务信息采集发生异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
        }
        return new ApiResult();
    }

    /**
     * Returns true when either the business type or the "typeNumber" entry of vo.getParams()
     * equals "iit_zhsd_sbb". The business type is checked first, so params is read only when it
     * does not match; in that case getParams() must not be null.
     */
    private boolean isGs(SBMessageBaseVo vo) {
        String type = vo.getBusinessType();
        if ("iit_zhsd_sbb".equals(type)) {
            return true;
        }
        if ("iit_zhsd_sbb".equals(vo.getParams().get("typeNumber"))) {
            return true;
        }
        return false;
    }



}
