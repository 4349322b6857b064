/*
 * Implements the GXSJ channel. Each public operation logs, calls GxsjDeclareService, and then
 * writes the outcome with DirectDeclareLogUtils to two places: the declaration (declarestatus or
 * paystatus, through businessId) and the execution record (through id). refresh later queries the
 * bureau again for operations left processing and applies the same status rules. A StringBuilder
 * collects the bureau's messages and becomes the record's log text. The public static
 * buildRequestId stores the request records that refreshPay and refreshVoucher later find through
 * ConnectConfigService.getRequestId.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.PayStatusEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;

/**
 * Message sender for the GXSJ (tax bureau direct) supplier: declare, sync status, pay, cancel,
 * opening data and voucher, each through GxsjDeclareService; refresh re-reads the result of each.
 * Every entry point catches its own exceptions, logs them and marks the record failed.
 */
public class GxsjMessageSendServiceImpl implements MessageSendService {

    private static final Log logger = LogFactory.getLog(GxsjMessageSendServiceImpl.class);

    /**
     * Field names on the declaration passed to DirectDeclareLogUtils; declare operations write
     * DECLARESTATUS, and pay operations write PAYSTATUS.
     */
    private static final String DECLARESTATUS = "declarestatus";

    private static final String PAYSTATUS = "paystatus";

    /**
     * Resource group for every localized message of this class.
     */
    private static final String MSERVICE = "taxc-tsate-mservice";

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            logger.info("gxsj-开始申报 nsrsbh={}", vo.getNsrsbh());
            // declare receives a fresh, empty map; its contents are not read here afterwards.
            result = GxsjDeclareService.declare(vo, new HashMap<>(4));
            // A null bureau message is written as empty, so the log never shows "null".
            failedLog.append(result.getMessage() == null ? "" : result.getMessage());
            // "2": the bureau accepted the declaration; refresh reads its outcome.
            if (result.getSuccess() && ("2".equals(result.getErrorCode()) || "4".equals(result.getErrorCode()))) {
                // Both "2" and "4" leave the declaration DECLARING and the record PROCESSING; only
                // refreshDeclare sets it DECLARED. Any other code, or success false, marks the
                // declaration DECLAREFAILED through updateDeclareStatusAndBackupData.
                DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        DeclareStatusEnum.DECLARING.getCode(), ExecuteStatusEnum.PROCESSING.getCode(), failedLog);
            } else {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            }
        } catch (Exception e) {
            // The first log line carries only the taxpayer id; the stack trace follows on its own
            // line through ExceptionUtil.
            logger.error("gxsj-申报异常:{}", vo.getNsrsbh());
            logger.error(ExceptionUtil.toString(e));
            failedLog.append(ResManager.loadKDString("处理异常，请联系开发人员。", "GxsjMessageSendServiceImpl_0", MSERVICE, new Object[0]))
                    .append(e.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            // The exception path returns code "3" and success false, with the whole log as its
            // message, so the caller sees the same text as the record.
            result = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
        }
        return result;
    }

    @Override
    public ApiResult getStatus(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("gxsj-开始同步税局状态 nsrsbh={}", vo.getNsrsbh());
            // Runs the same logic as a later refresh of a TBZT record, so the first call and later
            // polling update the record alike.
            result = refreshStatus(vo);
        } catch (Exception e) {
            logger.error("gxsj-同步税局状态异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            // String.valueOf turns a null exception message into the text "null", because
            // StringBuilder(String) would throw on null.
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(String.valueOf(e.getMessage())));
            result = CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        return result;
    }

    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            logger.info("gxsj-开始缴款 nsrsbh={}", vo.getNsrsbh());
            // On success, getPayInfo's data is read below as the list of levies for the payment.
            ApiResult payInfo = GxsjDeclareService.getPayInfo(vo, null);
            // If the levies cannot be read, the payment ends here: the declaration is marked
            // PAYFAILED and getPayInfo's own result is returned.
            if (!payInfo.getSuccess()) {
                failedLog.append(payInfo.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                        PayStatusEnum.PAYFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                return payInfo;
            }
            // The cast relies on getPayInfo putting a List of YjsfInfo in data.
            List<YjsfInfo> payList = (List<YjsfInfo>) payInfo.getData();
            // Every levy already paid (as getPayStatus counts it): the declaration is paid, nothing is sent.
            if (!payList.isEmpty() && payList.stream().allMatch(p -> "1".equals(p.getJkzt()) || "2".equals(p.getStatus()))) {
                // Builds a paid result (data "2", code "4", success true) without calling the
                // bureau, so dealPayStatus records PAID. An empty list skips this shortcut and
                // goes on to pay.
                result = CustomApiResult.dealResponse("2", payInfo.getMessage(), "4", true);
                dealPayStatus(vo, result, failedLog);
                return result;
            }
            // A fresh 32-character hex serial (a UUID with its four dashes removed) identifies
            // this payment request.
            String tranSeq = java.util.UUID.randomUUID().toString().replace("-", "");
            result = GxsjDeclareService.pay(vo, payList, tranSeq);
            failedLog.append(result.getMessage() == null ? "" : result.getMessage());
            // The pay result goes through the same status mapping as refreshPay, so a running
            // payment stays PROCESSING until a later refresh.
            dealPayStatus(vo, result, failedLog);
        } catch (Exception e) {
            logger.error("gxsj-缴款异常:{}", vo.getNsrsbh());
            logger.error(ExceptionUtil.toString(e));
            failedLog.append(e.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    PayStatusEnum.PAYFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            result = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
        }
        return result;
    }

    @Override
    public ApiResult undo(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            logger.info("gxsj-开始作废 nsrsbh={}", vo.getNsrsbh());
            List<DeclareInfo> declareInfos = new ArrayList<>(4);
            // This overload fills declareInfos with the bureau's declarations for the period.
            ApiResult status = GxsjDeclareService.getDeclareStatusByTaxperiod(vo, declareInfos);
            // There is nothing to cancel unless the status is "4" and at least one declaration
            // came back; null data becomes "null" and fails the check.
            if (!"4".equals(String.valueOf(status.getData())) || declareInfos.isEmpty()) {
                failedLog.append(ResManager.loadKDString("税局未查询到当前税期的申报记录，无需作废。", "GxsjMessageSendServiceImpl_1", MSERVICE, new Object[0]));
                if (status.getMessage() != null) {
                    failedLog.append(status.getMessage());
                }
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
                return CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
            }
            // Only the first returned declaration is cancelled; any others are left as they are.
            result = GxsjDeclareService.cancellation(vo, declareInfos.get(0));
            if (result.getSuccess()) {
                failedLog.append(ResManager.loadKDString("作废成功", "GxsjMessageSendServiceImpl_2", MSERVICE, new Object[0]));
                // An immediate success resets the pay status to UNPAID and the declaration to
                // EDITING; on failure only the record is marked failed, and the declaration keeps
                // its state.
                dealUndoSuccess(vo, failedLog);
            } else {
                failedLog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            }
        } catch (Exception e) {
            logger.error("gxsj-作废异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            failedLog.append(e.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            result = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
        }
        return result;
    }

    @Override
    public ApiResult downloadQcData(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("gxsj-开始下载期初数据 nsrsbh={}", vo.getNsrsbh());
            // Delegates to refreshQc, so a first download and a later refresh share one code path.
            result = refreshQc(vo);
        } catch (Exception e) {
            logger.error("gxsj-下载期初异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(String.valueOf(e.getMessage())));
            result = CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        return result;
    }

    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        try {
            logger.info("gxsj-开始下载凭证 nsrsbh={}", vo.getNsrsbh());
            // Delegates to refreshVoucher, so a first download and a later refresh share one code
            // path.
            result = refreshVoucher(vo);
        } catch (Exception e) {
            logger.error("gxsj-下载凭证异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(String.valueOf(e.getMessage())));
            result = CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * Reads again the result of the operation of the record, by its operation key.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        // A type not handled below reaches the final empty ApiResult, and the record is left
        // unchanged.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getOperationType());
        logger.info("gxsj-开始进行任务状态查询 type={} nsrsbh={} recordId={}", vo.getOperationType(), vo.getNsrsbh(), vo.getId());
        try {
            // Enum constants compare with ==; a null executeType matches no branch.
            if (ExecuteTypeEnums.ZLSB == executeType) {
                return refreshDeclare(vo);
            } else if (ExecuteTypeEnums.TBZT == executeType) {
                return refreshStatus(vo);
            } else if (ExecuteTypeEnums.ZLJK == executeType) {
                return refreshPay(vo);
            } else if (ExecuteTypeEnums.SBZF == executeType) {
                return refreshUndo(vo);
            } else if (ExecuteTypeEnums.QCXZ == executeType) {
                return refreshQc(vo);
            } else if (ExecuteTypeEnums.WSPZ == executeType) {
                return refreshVoucher(vo);
            }
        } catch (Exception e) {
            logger.error("gxsj-任务状态查询异常：error={} nsrsbh={}", ExceptionUtil.toString(e), vo.getNsrsbh());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(String.valueOf(e.getMessage())));
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        return new ApiResult();
    }

    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    @Override
    public ApiResult downloadHistoryData(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    @Override
    public ApiResult downloadSbsx(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        return unsupported(vo);
    }

    /**
     * Declare outcome of the record's declaration: "4" declared, "3" failed; otherwise the bureau is
     * still processing and the record stays as it is.
     */
    private ApiResult refreshDeclare(SBMessageBaseVo vo) {
        ApiResult result = GxsjDeclareService.getDeclareStatus(vo);
        // String.valueOf turns null data into "null", which matches neither branch, so the record
        // stays processing.
        String status = String.valueOf(result.getData());
        StringBuilder log = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        if ("4".equals(status)) {
            // The success path uses the compatible update and the failure path the backup variant,
            // as sendMessage does.
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    DeclareStatusEnum.DECLARED.getCode(), ExecuteStatusEnum.SUCCESS.getCode(), log);
        } else if ("3".equals(status)) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    DeclareStatusEnum.DECLAREFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), log);
        }
        return result;
    }

    /**
     * Bureau status of the period: declared there gives declared here; nothing declared there
     * leaves the declaration as it is. Still processing leaves the record running.
     */
    private ApiResult refreshStatus(SBMessageBaseVo vo) {
        // The one-argument overload is used: only the status in data matters here, and no
        // declaration list is collected.
        ApiResult result = GxsjDeclareService.getDeclareStatusByTaxperiod(vo);
        String status = String.valueOf(result.getData());
        StringBuilder log = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        if ("4".equals(status)) {
            log.append(ResManager.loadKDString("税局已申报", "GxsjMessageSendServiceImpl_3", MSERVICE, new Object[0]));
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                    DeclareStatusEnum.DECLARED.getCode(), ExecuteStatusEnum.SUCCESS.getCode(), log);
        } else if ("3".equals(status)) {
            // With "3", a successful query means nothing is declared at the bureau: the record
            // succeeds, but the declaration's status is not touched. A failed query only marks the
            // record failed.
            if (result.getSuccess()) {
                log.append(ResManager.loadKDString("税局未申报", "GxsjMessageSendServiceImpl_4", MSERVICE, new Object[0]));
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(), log);
            } else {
                DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), log);
            }
        }
        return result;
    }

    /**
     * Payment status of the period, by the serial number of the last payment request.
     */
    private ApiResult refreshPay(SBMessageBaseVo vo) {
        // When no PAY request record exists, requestId is null and is still passed to getPayStatus
        // rather than stopping here.
        DynamicObject request = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(),
                null, RequestTypeEnum.PAY);
        String requestId = request == null ? null : request.getString("requestid");
        ApiResult result = GxsjDeclareService.getPayStatus(vo, requestId);
        dealPayStatus(vo, result, new StringBuilder(result.getMessage() == null ? "" : result.getMessage()));
        return result;
    }

    /**
     * Kd status of a payment ("2" paid, "3" running, "4" failed, "1" unpaid, "0" unknown) to the
     * declaration's payment status and the record's status.
     */
    private void dealPayStatus(SBMessageBaseVo vo, ApiResult result, StringBuilder log) {
        // Null data stays null and matches no code, so a successful result with null or unlisted
        // data changes nothing.
        String status = result.getData() == null ? null : String.valueOf(result.getData());
        // Checked first: a failed call marks PAYFAILED whatever the data holds.
        if (!result.getSuccess()) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    PayStatusEnum.PAYFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), log);
        } else if ("2".equals(status)) {
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    PayStatusEnum.PAID.getCode(), ExecuteStatusEnum.SUCCESS.getCode(), log);
        } else if ("3".equals(status)) {
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    PayStatusEnum.PAYING.getCode(), ExecuteStatusEnum.PROCESSING.getCode(), log);
        } else if ("4".equals(status) || "0".equals(status)) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    PayStatusEnum.PAYFAILED.getCode(), ExecuteStatusEnum.FAIL.getCode(), log);
        } else if ("1".equals(status)) {
            // Unpaid keeps the declaration UNPAID but marks the record FAIL, so the operation
            // counts as not done.
            DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                    PayStatusEnum.UNPAID.getCode(), ExecuteStatusEnum.FAIL.getCode(), log);
        }
    }

    /**
     * A cancellation is done once the bureau has no declaration left for the period.
     */
    private ApiResult refreshUndo(SBMessageBaseVo vo) {
        ApiResult result = GxsjDeclareService.getDeclareStatusByTaxperiod(vo);
        String status = String.valueOf(result.getData());
        StringBuilder log = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        // Success is required along with "3", so a failed query that reports "3" is not taken for
        // a completed cancellation.
        if ("3".equals(status) && result.getSuccess()) {
            log.append(ResManager.loadKDString("作废成功", "GxsjMessageSendServiceImpl_2", MSERVICE, new Object[0]));
            dealUndoSuccess(vo, log);
        } else if ("4".equals(status)) {
            log.append(ResManager.loadKDString("税局申报记录仍然有效，作废未成功。", "GxsjMessageSendServiceImpl_5", MSERVICE, new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), log);
        } else if (!result.getSuccess()) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), log);
        }
        return result;
    }

    /**
     * The pay field is written first through updateDeclareStatus, which takes no record id; the
     * second call sets the declaration back to EDITING and marks the record successful.
     */
    private void dealUndoSuccess(SBMessageBaseVo vo, StringBuilder log) {
        DirectDeclareLogUtils.updateDeclareStatus(vo.getBusinessId(), PAYSTATUS, PayStatusEnum.UNPAID.getCode());
        DirectDeclareLogUtils.updateDeclareStatusCompatible(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                DeclareStatusEnum.EDITING.getCode(), ExecuteStatusEnum.SUCCESS.getCode(), log);
    }

    /**
     * Opening (to-do) data of the taxpayer; the bureau's reply goes into the record's log.
     */
    private ApiResult refreshQc(SBMessageBaseVo vo) {
        ApiResult result = GxsjDeclareService.getQc(vo);
        StringBuilder log = new StringBuilder();
        if (result.getSuccess()) {
            // The data's toString() becomes the log text; null data gives an empty log.
            log.append(result.getData() == null ? "" : result.getData().toString());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(), log);
        } else {
            // A null message is appended as the text "null".
            log.append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), log);
        }
        return result;
    }

    /**
     * Issues (or finds the issued) e-voucher of the payment and saves its file as a voucher record.
     * The voucher number is the "dzsphm" param, else the serial number of the last payment.
     */
    private ApiResult refreshVoucher(SBMessageBaseVo vo) {
        // handler yields an SbpzMessageVo of the request, which is used to read params and to
        // download; status updates still go through vo's id.
        SbpzMessageVo sbpzVo = vo.handler(SbpzMessageVo.class);
        String sphm = sbpzVo.getString("dzsphm");
        if (StringUtils.isEmpty(sphm)) {
            // Without a dzsphm param, the requestid of the last PAY request record for the same
            // taxpayer, declare type and period is used; without such a record sphm stays null and
            // is passed as is.
            DynamicObject request = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(),
                    null, RequestTypeEnum.PAY);
            sphm = request == null ? null : request.getString("requestid");
        }
        ApiResult result = GxsjDeclareService.downloadVoucher(sbpzVo, sphm);
        if (!result.getSuccess()) {
            // downloadVoucher has marked the record failed
            return result;
        }
        VoucherInfo info = (VoucherInfo) result.getData();
        // A successful call without a file URL still counts as a failure: the record is marked
        // failed, and the VoucherInfo is serialized into the log.
        if (info == null || StringUtils.isEmpty(info.getFileUrl())) {
            StringBuilder log = new StringBuilder(ResManager.loadKDString("税局未返回凭证文件。", "GxsjMessageSendServiceImpl_6", MSERVICE, new Object[0]));
            log.append(JSON.toJSONString(info));
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), log);
            return CustomApiResult.dealResponse(info, log.toString(), "3", false);
        }
        // The file is saved before the record is marked successful, so an exception from the save
        // reaches the caller's catch, and the record is marked failed instead.
        SbpzRecordSaveUtils.dealUrlAndSave(info.getFileUrl(), SupplierEnum.GXSJ, sbpzVo);
        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(),
                new StringBuilder(ResManager.loadKDString("凭证下载成功。", "GxsjMessageSendServiceImpl_8", MSERVICE, new Object[0])));
        return result;
    }

    /**
     * Unlike the interface default, this also marks the record failed, so it does not keep its
     * previous status.
     */
    private ApiResult unsupported(SBMessageBaseVo vo) {
        String message = ResManager.loadKDString("当前通道不支持该操作。", "GxsjMessageSendServiceImpl_7", MSERVICE, new Object[0]);
        DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), new StringBuilder(message));
        return CustomApiResult.dealResponse(null, message, "3", false);
    }

    /**
     * Stores the declaration's request record (type DECLARE) under the serial number tranSeq, for
     * the declare type and period of vo.
     */
    public static DynamicObject buildRequestId(String tranSeq, SBMessageBaseVo vo) {
        return buildRequestId(tranSeq, vo, RequestTypeEnum.DECLARE);
    }

    /**
     * Stores a request record of the given type under the serial number tranSeq, with the declare
     * type and period of vo so that ConnectConfigService.getRequestId finds it; null when the
     * taxpayer has no tax org.
     */
    public static DynamicObject buildRequestId(String tranSeq, SBMessageBaseVo vo, RequestTypeEnum type) {
        // The base request comes from ConnectConfigService; declare type and period are set here
        // before saving, so lookups by them can match.
        DynamicObject requestInfo = ConnectConfigService.buildRequestId(tranSeq, vo, type);
        if (requestInfo == null) {
            return null;
        }
        requestInfo.set("type", vo.getType());
        requestInfo.set("skssqq", vo.getSkssqq());
        requestInfo.set("skssqz", vo.getSkssqz());
        // Returns the saved object when save hands one back in its array; otherwise the unsaved
        // instance is returned.
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{requestInfo});
        if (saved.length > 0 && saved[0] instanceof DynamicObject) {
            return (DynamicObject) saved[0];
        }
        return requestInfo;
    }

    /**
     * The tripartite agreement number of the taxpayer at the tax office of the declaration; null
     * when none is set.
     */
    public static String getTripleAggrementInfo(SBMessageBaseVo vo) {
        if (StringUtils.isEmpty(vo.getOrg())) {
            return null;
        }
        // A non-numeric org makes Long.valueOf throw NumberFormatException, which is not caught
        // here.
        String sfxyh = TctbTaxMainBusiness.getTripleAggrementInfo(Long.valueOf(vo.getOrg()), null, 2);
        // An empty agreement number is returned as null, so callers need to test only for null.
        return StringUtils.isEmpty(sfxyh) ? null : sfxyh;
    }
}
