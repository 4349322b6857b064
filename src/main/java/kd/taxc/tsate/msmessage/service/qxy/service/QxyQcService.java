/*
 * Downloads opening-balance data from the remote service in two phases. startQcTask starts the
 * remote task and saves its task id under the monitor record id with request type 6. refresh is
 * then called repeatedly: it looks up that id, polls the task, and once the task succeeds it
 * fetches the data, marks the request done and hands the data to HistoryDataDownLoadHelper to
 * build and save. Every failure path goes through finishFail or DirectDeclareLogUtils, which mark
 * the monitor record as failed with a message.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.lsxz.HistoryDataDownLoadHelper;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQcData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyCbZlbsxlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云期初数据下载：发起期初任务，轮询任务状态，成功后取期初数据生成并保存
 */
public class QxyQcService {

    /**
     * Shared logger for both the start and the polling phase.
     */
    private static final Log logger = LogFactory.getLog(QxyQcService.class);

    /**
     * 期初任务id的请求类型，与云账房期初下载相同
     */
    private static final String REQUEST_TYPE = "6";

    /**
     * The request id is saved only when a task id comes back; otherwise the monitor record is
     * failed at once, and later polls end through the timeout branch of refresh.
     */
    public static void startQcTask(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        String type = vo.getType();
        // The form type code depends on the declare type and on the period, so the same type can
        // map to different codes for different periods.
        String yzpzzlDm = QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(type, skssqq, skssqz);
        // The levy item code is sent only for the WHSYJSF declare type; every other type sends
        // null.
        String zspmDm = DeclareTypeEnum.WHSYJSF.getCode().equals(type) ? "302170200" : null;
        // For declare types that are not financial statements this is null, and then both the
        // subclass code and the template code are sent as null.
        QxyCbZlbsxlDmEnum cbEnum = QxyCbZlbsxlDmEnum.valueOfDeclareType(type);
        String zlbsxlDm = cbEnum == null ? null : cbEnum.getCode();
        String templateCode = cbEnum == null ? null : cbEnum.getTemplateCode();

        TaxResult<RepTaskData> result = QxyApi.startQcTask(qyId, yzpzzlDm, zspmDm, zlbsxlDm, templateCode,
                getSbqj(skssqz), skssqq, skssqz);
        // A missing data node or an empty id both fall into the failure branch below.
        String taskId = result.isSuccess() && result.getData() != null ? result.getData().getTaskId() : null;
        if (StringUtils.isNotEmpty(taskId)) {
            // Saved as processing under the monitor record id, which is the key refresh uses to
            // find the task again.
            TsateRequestInfoBusiness.saveRequestId(taskId, vo.getId() + "", null, REQUEST_TYPE);
            logger.info("企享云期初数据下载任务发起成功 taskId={}", taskId);
        } else {
            StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("期初数据下载任务发起失败：",
                    "QxyQcService_0", "taxc-tsate-mservice", new Object[0]));
            failedLog.append(result.getMessage());
            // The message from the remote service is appended after the localised prefix so the
            // cause shows in the record log.
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
        }
    }

    /**
     * Meant to be called repeatedly: it returns with no change while the task is still running,
     * and it finishes the record on success, on failure, or on timeout.
     */
    public static void refresh(SBMessageBaseVo vo) {
        // Only a request still marked processing is found, so after success or failure later polls
        // take the missing-id branch.
        String taskId = TsateRequestInfoBusiness.queryOneRequestId(vo.getId() + "", REQUEST_TYPE, ExecuteStatusEnum.PROCESSING.getCode());
        if (StringUtils.isEmpty(taskId)) {
            // The record keeps waiting until the check on its creation time, called with a limit
            // of 60, allows a refresh; only then is it failed as timed out.
            if (!TsateDeclareRecordBusiness.checkEnableRefreshByCreateTime(vo.getId(), 60)) {
                logger.info("qxy期初任务id未找到，未超时，继续等待，监控任务id-{}", vo.getId());
                return;
            }
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
                    new StringBuilder(ResManager.loadKDString("任务超时未执行，已主动终止。", "QxyQcService_1", "taxc-tsate-mservice", new Object[0])));
            return;
        }

        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        TaxResult<RepTaskData> statusResult = QxyApi.getTaskStatus(qyId, taskId);
        // A failed status call ends the task right away, with no retry on the next poll.
        if (!statusResult.isSuccess() || statusResult.getData() == null) {
            finishFail(vo, taskId, statusResult.getMessage());
            return;
        }
        QxyBusinessStatusEnum status = statusResult.getData().getTaskStatus();
        // Both not-started and running count as pending, and the next poll checks again.
        if (QxyBusinessStatusEnum.RUNNING == status || QxyBusinessStatusEnum.NOTSTART == status) {
            return;
        }
        // Any other status, including cancelled or a null status, is a failure, and the task's own
        // message is recorded.
        if (QxyBusinessStatusEnum.SUCCESS != status) {
            finishFail(vo, taskId, statusResult.getData().getMessage());
            return;
        }

        // The form type code and the filing period are worked out again the same way as in
        // startQcTask, so both calls refer to the same form and period.
        String yzpzzlDm = QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(vo.getType(), vo.getSkssqq(), vo.getSkssqz());
        TaxResult<RepQcData> qcResult = QxyApi.getQcData(qyId, yzpzzlDm, getSbqj(vo.getSkssqz()));
        if (!qcResult.isSuccess() || qcResult.getData() == null) {
            finishFail(vo, taskId, qcResult.getMessage());
            return;
        }
        JSONObject qcData = qcResult.getData().getQcData();
        // Copied into a plain map, so the generator works on its own map and not on the parsed
        // reply.
        Map<String, Object> contextMap = new HashMap<>(qcData);
        // The request is marked done before generation, so a later poll no longer finds it
        // processing.
        TsateRequestInfoBusiness.updateStatus(taskId, ExecuteStatusEnum.SUCCESS);
        // The label qcxz marks this as opening-balance data rather than a history download.
        HistoryDataDownLoadHelper.genAndSaveHistoryOrQcData(vo.getType(), SupplierEnum.QXY, contextMap, Long.valueOf(vo.getOrg()),
                vo.getNsrsbh(), vo.getSkssqq(), vo.getSkssqz(), null, "qcxz", vo.getId(), vo.getParams());
    }

    /**
     * Closes both the request row and the monitor record; a null message is logged as an empty
     * string.
     */
    private static void finishFail(SBMessageBaseVo vo, String taskId, String message) {
        TsateRequestInfoBusiness.updateStatus(taskId, ExecuteStatusEnum.FAIL);
        StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("期初数据下载失败：",
                "QxyQcService_2", "taxc-tsate-mservice", new Object[0]));
        failedLog.append(message == null ? "" : message);
        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
    }

    /**
     * 申报期为所属期止的次月
     */
    private static Date getSbqj(Date skssqz) {
        // One month is added to the period end, so a period ending in the third month is filed in
        // the fourth.
        return DateUtils.addMonth(skssqz, 1);
    }
}
