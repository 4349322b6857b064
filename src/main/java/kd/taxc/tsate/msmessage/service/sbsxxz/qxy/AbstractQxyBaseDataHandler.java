/*
 * Handles the QXY declaration-list download for one record. handle reads the result of the task
 * already started for that record through doDataQuery and turns the reply into typed rows. It then
 * builds the checklist group, saves it, and finally lets the subclass store the rows' files.
 * Failures mark the record FAIL with the reply's message. A reply with no rows ends the call
 * quietly, so the same record can be queried again later. Subclasses supply the file handling and
 * the group-building steps inherited from AbstractBaseDataHandler.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.qxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.service.sbsxxz.AbstractBaseDataHandler;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.QxySbsxxzRespVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * QXY declaration-list download: reads the result of the task started for the record, builds the
 * checklist group, saves it with the record's status, then stores the files of the rows.
 */
public abstract class AbstractQxyBaseDataHandler extends AbstractBaseDataHandler<QxySbsxxzRespVo> {

    private static Log logger = LogFactory.getLog(AbstractQxyBaseDataHandler.class);

    /**
     * The success value passed to declareDataInfo; doDataQuery also uses it as its error code once
     * the task is no longer running.
     */
    private static final String SUCCESS_CODE = "2000";

    private static final String CODE_NUMBER = "code";

    /**
     * Names the keys declareDataInfo reads from the result; they must agree with how
     * CustomApiResult.dealResponse lays out its reply.
     */
    private static final String DATA_NUMBER = "data";

    /** 任务执行中 */
    protected static final String RUNNING = "RUNNING";

    @Override
    public void handle(String taskType, SBMessageBaseVo sbsxxzVo) {
        ApiResult result = doDataQuery(taskType, sbsxxzVo);
        // Covers both a missing reply and a finished task that did not succeed. String.valueOf
        // turns a null message into the text "null" instead of failing.
        if (!result.getSuccess()) {
            DirectDeclareLogUtils.updateStatus(sbsxxzVo.getId(), ExecuteStatusEnum.FAIL.getCode(),
                    new StringBuilder(String.valueOf(result.getMessage())));
            return;
        }
        // doDataQuery puts either RUNNING or SUCCESS_CODE as the code of the result, and
        // SUCCESS_CODE is passed here as the value that counts as success.
        List<QxySbsxxzRespVo> resp = declareDataInfo(result, CODE_NUMBER, SUCCESS_CODE, DATA_NUMBER, QxySbsxxzRespVo.class);
        // 任务仍在执行，等待下次查询
        if (resp == null) {
            logger.info("qxy - sbsxxz 任务执行中 recordId={}", sbsxxzVo.getId());
            return;
        }
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
        // The tax organization is taken from the record rather than from the rows, so all rows in
        // one group share it.
        buildBodys(groupInstance, resp, sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG));
        savaData(groupInstance, sbsxxzVo);
        // Runs after savaData, so the subclass works on the group that has already been saved.
        dealUrlAndSave(groupInstance, resp);
    }

    /**
     * The reply of the task saved for the record: data is the whole reply as JSON text, errorCode
     * RUNNING while the task runs; a task that did not succeed is a failure.
     */
    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        String nsrsbh = vo.getNsrsbh();
        String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        // The task id is found by the record id as text, with the other two filters left null.
        String requestId = TsateRequestInfoBusiness.queryOneRequesdId(String.valueOf(vo.getId()), null, null);
        logger.info("qxy - sbsxxz 查询申报清册任务结果 nsrsbh={} type={} taskId={}", nsrsbh, taskType, requestId);
        TaxResult<RepTaskData> taskResult = QxyApi.getSbxx(qyId, requestId);
        // Any of the three missing levels counts as no reply. The result has code "3" and is
        // unsuccessful, with a fixed message when nothing came back at all.
        if (taskResult == null || taskResult.getData() == null || taskResult.getData().getRepData() == null) {
            String message = taskResult == null ? ResManager.loadKDString("接口未返回任何信息。", "AbstractQxyBaseDataHandler_0",
                    "taxc-tsate-mservice", new Object[0]) : taskResult.getMessage();
            return CustomApiResult.dealResponse(null, message, "3", false);
        }
        // The whole reply body is passed on as JSON text, so declareDataInfo parses it again.
        String data = taskResult.getData().getRepData().toJSONString();
        String errorCode = QxyRepHelper.isRunningTask(taskResult) ? RUNNING : SUCCESS_CODE;
        // Example: a running task gives RUNNING with success true. A finished task whose status is
        // not SUCCESS gives code "3" with success false, which makes handle mark the record FAIL.
        // A finished SUCCESS task gives "2000" with success true.
        boolean failed = SUCCESS_CODE.equals(errorCode)
                && QxyBusinessStatusEnum.SUCCESS != taskResult.getData().getTaskStatus();
        return CustomApiResult.dealResponse(data, taskResult.getData().getMessage(), failed ? "3" : errorCode, !failed);
    }

    /**
     * Saves the group; the record's status goes with it.
     */
    public void savaData(DynamicObject groupInstance, SBMessageBaseVo vo) {
        // Delegates to the single-argument savaData; the vo argument is not read here.
        savaData(groupInstance);
    }

    /**
     * Stores the files the rows point to as attachments of the group.
     */
    public abstract void dealUrlAndSave(DynamicObject groupInstance, List<QxySbsxxzRespVo> resp);
}
