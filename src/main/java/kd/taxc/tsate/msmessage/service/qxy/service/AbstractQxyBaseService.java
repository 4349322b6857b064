/*
 * Runs both halves of a declaration task with the QXY supplier: sending the task and later polling
 * for its result. On the sending side, sendTask calls getTaskResult, stores the returned task id
 * through saveRequestInfo, and writes status "3" with a failure log whenever the result is
 * unsuccessful. On the polling side, syncData finds the company's QXY id, the saved request row
 * and a declare record still in PROCESSING, then queries the task status. While the task is
 * running it does nothing; otherwise it runs doBusiness and updates the task status, or marks the
 * task failed when doBusiness throws. The public hook methods return fixed defaults, and the
 * default getTaskResult always fails.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class AbstractQxyBaseService implements QxyServiceInterface {

    private static Log logger = LogFactory.getLog(AbstractQxyBaseService.class);

    @Override
    public void syncData(SBMessageBaseVo vo) {
        //申报单任务及业务数据同步
        synTaskResult(vo);
    }

    /**
     * 同步申报任务结果
     */
    public void synTaskResult(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        Long recordId = vo.getId();
        //申报编号
        DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId + "", null, "1");
        // Only a record in the PROCESSING state is returned, so a record that has already been
        // finished yields null and ends this poll.
        DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatus(recordId, ExecuteStatusEnum.PROCESSING);
        // Returning here changes no status, so the record stays as it was.
        if (requestObj == null || recordObj == null) {
            logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", recordId);
            return;
        }
        String taskId = requestObj.getString("requestid");
        logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId, taskId);
        TaxResult<RepTaskData> taskResult = queryResult(qyId, taskId);
        // A failed status query also leaves the record in PROCESSING, so a later poll can retry
        // it.
        if (!taskResult.isSuccess()) {
            logger.info("查询接口调用失败 qyId={}，taskId={} msg={}", qyId, taskId, taskResult.getMessage());
            return;
        }

        // 是否运行中状态，是则中断直接下次轮询
        if (QxyRepHelper.isRunningTask(taskResult)) {
            return;
        }
        // This is the request row's own id, not the supplier task id read from "requestid" above.
        long requestId = requestObj.getLong("id");
        try {
            logger.info("qxy-开始进行业务处理数据");
            doBusiness(qyId, taskResult, vo);
        } catch (Exception e) {
            logger.error("保存数据时出现异常：" + ExceptionUtil.toString(e));
            //如果标识为true并且业务没处理返回fail状态
            if (getExIsUpdateFlag()) {
                // With the default getFailMsg the stored failure message is an empty string.
                QxyRepHelper.updateSingleTaskFailStatus(taskResult, recordId, requestId, getFailMsg(e.getMessage()));
            }
            // Returning here skips the normal status update below, so a failed task is not
            // overwritten.
            return;
        }
        // This runs for every finished task, including ones whose status was not SUCCESS and so
        // skipped business processing.
        QxyRepHelper.updateSingleTaskStatus(taskResult, recordId, requestId);
    }

    /**
     * By default the status query result is passed through unchanged, so dealBusinessData checks
     * the origin data of that same response.
     */
    public TaxResult<RepTaskData> getBusinessData(String qyId, SBMessageBaseVo vo, TaxResult<RepTaskData> taskResult) {
        return taskResult;
    }

    @Override
    public TaxResult sendTask(SBMessageBaseVo vo) {

        TaxResult<RepTaskData> result = new TaxResult<>(false, null, ResManager.loadKDString("调用接口异常，详情。", "AbstractQxyBaseService_0", "taxc-tsate-mservice", new Object[0]), null);
        // This prefix is followed by the exception message and/or the result message before it is
        // written to the declare log.
        StringBuilder failedlog = new StringBuilder(ResManager.loadKDString("调用接口异常，详情。：", "AbstractQxyBaseService_1", "taxc-tsate-mservice", new Object[0]));
        //申报操作
        try {
            result = getTaskResult(vo);
            // saveRequestInfo throws when a successful result lacks data or a task id, which sends
            // control to the catch below.
            saveRequestInfo(result, vo.getOrg(), vo.getId());
        } catch (Exception e) {
            logger.error("qxy-发起任务异常,recordId={}" + e.getMessage(), vo.getId());
            logger.error(ExceptionUtil.toString(e));
            failedlog.append(e.getMessage());
            result = new TaxResult<>(false, null, ResManager.loadKDString("调用接口异常，详情。", "AbstractQxyBaseService_0", "taxc-tsate-mservice", new Object[0]), null);
            // The finally block still runs after this return and sees this failed result. It
            // appends its message after the exception text and writes status "3".
            return result;
        } finally {
            // This covers both an unsuccessful result from getTaskResult and the exception path.
            if (!result.isSuccess()) {
                failedlog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedlog);
            }
        }
        return result;
    }

    /**
     * 申报单下载
     *
     * @param vo
     * @return 税库下载接口返回结果
     */
    public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo vo) {
        // The default always returns a failed result, so sendTask marks the record failed.
        return new TaxResult<>(false, null, ResManager.loadKDString("调用下载接口异常，详情", "AbstractQxyBaseService_2", "taxc-tsate-mservice", new Object[0]), null);
    }

    /**
     * 业务处理异常是否更改任务状态标识
     */
    public boolean getExIsUpdateFlag() {
        // Defaults to true, so an exception in doBusiness marks the task failed.
        return true;
    }

    public String getFailMsg(String message) {
        // The default ignores the exception message.
        return "";
    }

    /**
     * 业务逻辑处理
     *
     * @param taskResult 处理结果
     * @param vo         发起申报消息
     */
    public void doBusiness(String qyId, TaxResult<RepTaskData> taskResult, SBMessageBaseVo vo) {
        RepTaskData data = taskResult.getData();
        // Missing data or repData throws, and synTaskResult turns that into a failed task.
        if (EmptyCheckUtils.isEmpty(data) || EmptyCheckUtils.isEmpty(data.getRepData())) {
            String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s。", "AbstractQxyBaseService_3", "taxc-tsate-mservice", new Object[0]);
            String notifyMsg = String.format(notify, taskResult.getMessage());
            throw new KDBizException(notifyMsg);
        }
        //只有数据下载成功的任务才进入数据处理
        if (QxyBusinessStatusEnum.SUCCESS == data.getTaskStatus()) {
            dealBusinessData(getBusinessData(qyId, vo, taskResult), vo);
        }
    }

    /**
     * 业务数据保存
     */
    public void dealBusinessData(TaxResult<RepTaskData> businessData, SBMessageBaseVo vo) {
        // An unsuccessful result returns quietly rather than throwing, so the task gets the normal
        // status update.
        if (!businessData.isSuccess()) {
            return;
        }
        // A successful result with empty origin data is treated as a supplier error and throws.
        if (EmptyCheckUtils.isEmpty(businessData.getData().getOriginData())) {
            String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s。", "AbstractQxyBaseService_3", "taxc-tsate-mservice", new Object[0]);
            String notifyMsg = String.format(notify, businessData.getMessage());
            throw new KDBizException(notifyMsg);
        }
        return;
    }

    public TaxResult queryResult(String qyId, String taskId) {
        return QxyApi.getTaskStatus(qyId, taskId);
    }


    /**
     * 保存申报请求数据
     *
     * @param result 申报请求结果
     */
    public void saveRequestInfo(TaxResult<RepTaskData> result, String orgId, Long recordId) {
        // An unsuccessful result saves nothing; sendTask's finally block logs it as a failure.
        if (taskIsSuccess(result)) {
            RepTaskData data = result.getData();
            if (data == null) {
                throw new KDBizException(ResManager.loadKDString("接口返回成功但缺失关键data信息，请联系技术人员。", "AbstractQxyBaseService_4", "taxc-tsate-mservice", new Object[0]));
            }
            String taskId = data.getTaskId();
            if (StringUtil.isBlank(taskId)) {
                throw new KDBizException(ResManager.loadKDString("接口未正常返回数据，请联系技术人员。", "AbstractQxyBaseService_5", "taxc-tsate-mservice", new Object[0]));
            }
            logger.info("qxy -saveRequestInfo taskId={}", taskId, orgId);
            // The record id is stored as a string, the same key form that synTaskResult passes to
            // queryOne when it reads the task id back.
            TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId + "", null, null, SupplierEnum.QXY);
        }
    }

    public boolean taskIsSuccess(TaxResult<RepTaskData> result) {
        // By default this is just the call's success flag.
        return result.isSuccess();
    }
}
