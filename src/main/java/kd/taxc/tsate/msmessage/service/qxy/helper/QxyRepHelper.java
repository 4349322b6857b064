/*
 * Turns raw external service JSON replies into TaxResult objects and copies failed results onto an
 * ApiResult. It also writes task outcomes back to the declare record and the request info inside
 * one transaction. parseRep lets the reply bean parse itself and then sets success or failure
 * through setResult, which every result builder here funnels into. The status updaters read the
 * task bean held in a TaxResult, map the service's task status to an internal ExecuteStatusEnum,
 * and persist it with the reply's reqId as detail info.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QyxToKdStatusMappingEnum;

public class QxyRepHelper {
    private static Log logger = LogFactory.getLog(QxyRepHelper.class);

    /**
     * Requires the reply to contain a "result" object. Without it, fastjson returns null for that
     * object and reading reqId from it throws.
     */
    public static String parseReqId(JSONObject repJson) {
        JSONObject resultJson = repJson.getJSONObject("result");
        return resultJson.getString("reqId");
    }

    /**
     * A null reply yields a failure carrying no data, and t is not parsed. Otherwise t parses the
     * reply itself and its own success flag decides the outcome. On failure t is still attached as
     * data, together with its message.
     */
    public static <T extends RepData> TaxResult<T> parseRep(T t, JSONObject repJson) {
        TaxResult result = new TaxResult<T>();
        if (repJson == null) {
            resultFaild(result, ResManager.loadKDString("企享云接口返回数据为空", "QxyRepHelper_0", "taxc-tsate-mservice"));
            return result;
        }

        t.parse(repJson);

        if (t.getSuccess()) {
            resultSuccess(result, t);
        } else {
            resultFaild(result, t.getMessage(), t);
        }

        return result;
    }

    //-------------------------result------------------------------
    public static void resultSuccess(TaxResult result, Object data) {
        setResult(result, true, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, data);
    }

    public static void resultFaild(TaxResult result, String erro, Object data) {
        setResult(result, false, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), erro, data);
    }

    /**
     * Two String arguments make Java pick the (code, message) overload over the (message, data)
     * one, so this produces a failure with the standard failed code and null data.
     */
    public static void resultFaild(TaxResult result, String erro) {
        resultFaild(result, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), erro);
    }

    public static void resultFaild(TaxResult result, String code, String erro) {
        setResult(result, false, code, erro, null);
    }

    /**
     * All four fields are overwritten, so reusing a result clears whatever it held before,
     * including data.
     */
    public static void setResult(TaxResult result, Boolean success, String code, String erro, Object data) {
        result.setMessage(erro);
        result.setCode(code);
        result.setSuccess(success);
        result.setData(data);
    }

    /**
     * Returns true when the result failed, after copying its message and the fixed error code "3"
     * into apiResult. Returns false and leaves apiResult untouched when the result succeeded.
     */
    public static boolean checkRepDataAndBuildErroApiResult(TaxResult result, ApiResult apiResult) {

        if (!result.isSuccess()) {
            apiResult.setSuccess(false);
            apiResult.setMessage(result.getMessage());
            apiResult.setErrorCode("3");
            return true;
        }

        return false;
    }

    /**
     * Needs a non-null task bean in taskStatus. When the bean holds no origin data the status is
     * FAIL and the TaxResult's message is used. Otherwise the service status is mapped, and an
     * empty bean message falls back to the task result message.
     */
    public static <T extends RepTaskData> void updateSingleTaskStatus(TaxResult<T> taskStatus, Long rocordId, Long requestDataId) {
        RepTaskData data = taskStatus.getData();
        Object originData = data.getOriginData();
        QxyBusinessStatusEnum qxyStatus = data.getTaskStatus();
        ExecuteStatusEnum kdStatus;
        String message;
        if (originData == null) {
            kdStatus = ExecuteStatusEnum.FAIL;
            message = taskStatus.getMessage();
        } else {
            kdStatus = QyxToKdStatusMappingEnum.getKdTaskStatus(qxyStatus);
            message = data.getMessage();
            if (StringUtil.isEmpty(message)) {
                message = data.getTaskResultMessage();
            }
        }

        JSONObject detailinfo = new JSONObject();
        detailinfo.put("reqId", data.getReqId());

        // Both writes share one required transaction. An exception marks it for rollback so
        // neither write persists, and the error is only logged, so the caller never sees the
        // failure.
        try (TXHandle handle = TX.required();) {
            try {
                logger.info("qyx-开始更新任务状态 requestId={} kdStatus={} rocordId={}", requestDataId, kdStatus.getCode(), rocordId);
                TsateDeclareRecordBusiness.updateRecord(rocordId, message, null, kdStatus);
                TsateRequestInfoBusiness.updateStatusWithStatusInfo(requestDataId, kdStatus, detailinfo.toJSONString());
            } catch (Exception e) {
                handle.markRollback();
                logger.error("更新任务状态失败：error={} rocordId={} requestId={}", ExceptionUtil.toString(e), rocordId, requestDataId);
            }
        }
    }


    /**
     * Uses the same write path as updateSingleTaskStatus, but the status is always FAIL and the
     * message comes from the caller instead of the reply.
     */
    public static <T extends RepTaskData> void updateSingleTaskFailStatus(TaxResult<T> taskStatus, Long rocordId, Long requestDataId, String message) {
        ExecuteStatusEnum kdStatus = ExecuteStatusEnum.FAIL;
        RepTaskData data = taskStatus.getData();
        JSONObject detailinfo = new JSONObject();
        detailinfo.put("reqId", data.getReqId());

        try (TXHandle handle = TX.required();) {
            try {
                logger.info("qyx-开始更新任务状态 requestId={} kdStatus={} rocordId={}", requestDataId, kdStatus.getCode(), rocordId);
                TsateDeclareRecordBusiness.updateRecord(rocordId, message, null, kdStatus);
                TsateRequestInfoBusiness.updateStatusWithStatusInfo(requestDataId, kdStatus, detailinfo.toJSONString());
            } catch (Exception e) {
                handle.markRollback();
                logger.error("更新任务状态失败：error={} rocordId={} requestId={}", ExceptionUtil.toString(e), rocordId, requestDataId);
            }
        }
    }


    public static <T extends RepTaskData> boolean isRunningTask(TaxResult<T> taskStatus) {
        RepTaskData data = taskStatus.getData();
        QxyBusinessStatusEnum qxyStatus = data.getTaskStatus();
        // Only RUNNING and NOTSTART count as running. Every other status, including null, returns
        // false.
        if (QxyBusinessStatusEnum.RUNNING == qxyStatus
                || QxyBusinessStatusEnum.NOTSTART == qxyStatus) {
            return true;
        }
        return false;
    }

    /**
     * Re-parses the payload held by from into to and returns the same to instance, so the caller's
     * object is filled in place.
     */
    public static <T extends RepData> T translate(RepData from, T to) {
        JSONObject data = from.getRepData();
        to.parse(data);
        return to;
    }



    /**
     * Unlike the overloads above, these create and return a fresh failed result with null data.
     */
    public  static TaxResult resultFaild(String code, String erro) {
        TaxResult<Object> taxResult = new TaxResult<Object>();
        setResult(taxResult, false, code, erro,null);
        return taxResult;
    }

    public  static TaxResult resultFaild( String erro) {
        TaxResult<Object> taxResult = new TaxResult<Object>();
        setResult(taxResult, false, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), erro,null);
        return taxResult;
    }
}
