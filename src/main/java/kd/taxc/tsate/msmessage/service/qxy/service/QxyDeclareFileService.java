/*
 * Starts download tasks with the QXY service for either a tax payment voucher (WSPZ) or a
 * declaration form file (SBBFILE), and later polls those tasks to save the finished file.
 * sendDownLoadDeclareFileTask turns the message into an SbpzMessageVo and resolves the company's
 * QXY id. It picks the API call by operation type and, on success, stores the returned taskId
 * against the record id. synDeclareFileResult can only work after that step, because it reads the
 * stored request id back by the same record id. It then queries the task status, saves the file
 * URL once the task has finished, and marks the task as downloaded or failed.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareFileUrlEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 企享云下载申报文件接口
 **/
public class QxyDeclareFileService {

    private static final Log logger = LogFactory.getLog(QxyDeclareFileService.class);


    /**
     * The two operation checks are separate ifs. An operation type matching neither key leaves the
     * freshly created result, and saveRequestInfo runs only when that result reports success.
     */
    public static TaxResult sendDownLoadDeclareFileTask(SBMessageBaseVo baseVo) {
        TaxResult<RepTaskData> result = new TaxResult<>();
        // 判断方法
        SbpzMessageVo sbpzMessageVo = (SbpzMessageVo) baseVo.handler(SbpzMessageVo.class);
        String operationType = baseVo.getOperationType();
        // qyId identifies the taxpayer's company at QXY and is passed to every QXY API call made
        // from here.
        String qyId = TsateCompanyInfoBusiness.getQyId(baseVo.getNsrsbh(), SupplierEnum.QXY);
        String orgId = baseVo.getOrg();
        Long recordId = baseVo.getId();
        // 调用下载接口
        if (DeclareMethodEnums.WSPZ.getKey().equals(operationType)) {
            logger.info("qxy - start sendWspzTask qyid={}，recordId={}", qyId, recordId);
            result = sendWspzTask(qyId, sbpzMessageVo);
        }
        // 申报表文件
        if (DeclareMethodEnums.SBBFILE.getKey().equals(operationType)) {
            logger.info("qxy - start sendSbbfileTask qyid={}，recordId={}", qyId, recordId);
            result = sendSbbfileTask(qyId, sbpzMessageVo);
        }
        // 数据存储
        if (result.isSuccess()) {
            logger.info("qxy - begin saveRequestInfo");
            // Persisting the taskId is what later lets synTaskResult find the task by record id.
            saveRequestInfo(result, orgId, recordId);
        }
        return result;
    }

    /**
    * @Description: 保存taskId信息
    * @param result TaxResult<RepTaskData>
    * @param orgId 组织ID
    * @param recordId record表ID
    */ 
    private static void saveRequestInfo(TaxResult<RepTaskData> result, String orgId, Long recordId) {
        // A success response without data or without a taskId is raised as a KDBizException, so
        // the caller gets an exception rather than a success with nothing saved.
        RepTaskData data = result.getData();
        if (data == null) {
            throw new KDBizException(ResManager.loadKDString("接口返回成功但缺失关键data信息，请联系技术人员。", "QxyDeclareFileService_0", "taxc-tsate-mservice", new Object[]{}));
        }
        String taskId = data.getTaskId();
        if(StringUtil.isBlank(taskId)){
            throw new KDBizException(ResManager.loadKDString("接口未正常返回数据，请联系技术人员。", "QxyDeclareFileService_1", "taxc-tsate-mservice", new Object[]{}));
        }
        logger.info("qxy -saveRequestInfo taskId={}", taskId, orgId);
        // recordId + "" stores the record id as text, which matches the string key that
        // synTaskResult queries with.
        TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId + "", null, null,SupplierEnum.QXY);
    }


    public static TaxResult<RepTaskData> sendWspzTask(String qyId,SbpzMessageVo sbpzMessageVo) {
        // The voucher download takes a list of items and the declaration PDF download takes a
        // single item. Both pass the SBQJ date from the same vo.
        return QxyApi.downloadWspz(qyId, buildRequestData(sbpzMessageVo), sbpzMessageVo.getDate(SbpzMessageVo.Key.SBQJ));
    }

    public static TaxResult<RepTaskData> sendSbbfileTask(String qyId,SbpzMessageVo sbpzMessageVo) {
        return QxyApi.downloadDeclarePdf(qyId, buildSingleData(sbpzMessageVo), sbpzMessageVo.getDate(SbpzMessageVo.Key.SBQJ), sbpzMessageVo);
    }

    /**
     * Wraps the single item built from the vo in a one-element list to fit downloadWspz.
     */
    private static List<ZsxmRequestData> buildRequestData(SbpzMessageVo sbpzMessageVo) {
        List<ZsxmRequestData> requestData = new ArrayList<>();
        requestData.add(buildSingleData(sbpzMessageVo));
        return requestData;
    }

    /**
     * Fills the period start and end as text using DateUtils.format's default pattern. The voucher
     * type code is looked up from the tax type together with that period. For the WHSYJSF tax type
     * only, a fixed item code is also set.
     */
    private static ZsxmRequestData buildSingleData(SbpzMessageVo sbpzMessageVo) {
        ZsxmRequestData requestData = new ZsxmRequestData();
        String typeNumber = sbpzMessageVo.getString(SbpzMessageVo.Key.TAXTYPE_NUMBER);
        Date skssqq = sbpzMessageVo.getDate(SbpzMessageVo.Key.SKSSQQ);
        Date skssqz = sbpzMessageVo.getDate(SbpzMessageVo.Key.SKSSQZ);
        requestData.setSsqQ(DateUtils.format(skssqq));
        requestData.setSsqZ(DateUtils.format(skssqz));
        requestData.setYzpzzlDm(QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(typeNumber,skssqq,skssqz));
        if (DeclareTypeEnum.WHSYJSF.getCode().equals(typeNumber)){
            requestData.setZspmDm("302170200");
        }
        return requestData;
    }

    /**
     * 同步申报文件结果
     * 1. 获取RequestId/taskId
     * 2. 调用接口获取申报文件结果
     * @param qyId
     * @param vo
     */
    public static void synDeclareFileResult(String qyId, SBMessageBaseVo vo) {
        // Any exception from the sync is logged here and not rethrown, so one failing record does
        // not stop the caller.
        try {
            logger.info("qyx-开始进行税局验证状态获取");
            synTaskResult(qyId, vo);
        } catch (Exception e) {
            logger.error("下载申报文件异常：error={} rocordId={}", ExceptionUtil.toString(e));
        }
    }

    private static void synTaskResult(String qyId, SBMessageBaseVo vo) {
        Long rocordId = vo.getId();
        // Looks up the request row by the record id string written by saveRequestInfo.
        DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(rocordId + "", null, "1");
        DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatus(rocordId, ExecuteStatusEnum.PROCESSING);
        // When the record is no longer PROCESSING or no task was stored, there is nothing to poll
        // and nothing is updated.
        if (requestObj == null || recordObj == null) {
            logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", rocordId);
            return;
        }
        String taskId = requestObj.getString("requestid");
        logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId , taskId);
        TaxResult<RepTaskData> taskResult = QxyApi.getTaskStatus(qyId , taskId);
        // A failed status query changes no status, so a later sync can query the same task again.
        if (!taskResult.isSuccess()) {
            logger.info("查询接口调用失败 qyId={}，taskId={}", qyId , taskId);
            return;
        }
        // 没有处理完则什么也不做
        if (QxyRepHelper.isRunningTask(taskResult)) {
            return;
        }
        // The request row's own id, not the taskId, is what the status update helpers receive.
        long requestId = requestObj.getLong("id");
        try {
            logger.info("qxy-开始保持申报文件数据");
            // If saving throws, the task is marked failed with a fixed message and the success
            // update below is skipped.
            doBusiness( taskResult , vo);
        } catch (Exception e) {
            logger.error("保存数据时出现异常：" + ExceptionUtil.toString(e));
            // 更新为文件下载失败
            QxyRepHelper.updateSingleTaskFailStatus(taskResult
                    , rocordId
                    , requestId
                    , ResManager.loadKDString("保存文件数据时出现异常。", "QxyDeclareFileService_3", "taxc-tsate-mservice", new Object[]{}));
            return;
        }
        // 更新状态为文件下载成功
        QxyRepHelper.updateSingleTaskStatus(taskResult, rocordId, requestId);
    }

    private static void doBusiness(TaxResult<RepTaskData> taskResult, SBMessageBaseVo vo) {
        RepTaskData data = taskResult.getData();
        String resultMessage = data.getTaskResultMessage();
        // Only a SUCCESS status saves a file. Any other finished status falls through without an
        // exception, so synTaskResult still records the task as successful.
        if (QxyBusinessStatusEnum.SUCCESS == data.getTaskStatus()) {
            JSONObject info = data.getDetailInfo();
            if (info == null) {
                String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s。", "QxyDeclareFileService_5", "taxc-tsate-mservice", new Object[]{});
                // The API's own result message fills the %1$s placeholder of the localized text.
                String notifyMsg = String.format(notify, resultMessage);
                throw new KDBizException(notifyMsg);
            }
            //根据不同任务类型，获取不同的的文件地址
            String fileOssUrl = info.getString(QxyDeclareFileUrlEnum.getFileUrlKeyByTaskKey(vo.getOperationType()));
            if (StringUtils.isBlank(fileOssUrl)) {
                String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s。", "QxyDeclareFileService_5", "taxc-tsate-mservice", new Object[]{});
                String notifyMsg = String.format(notify, resultMessage);
                throw new KDBizException(notifyMsg);
            }
            SbpzRecordSaveUtils.dealUrlAndSave(fileOssUrl, SupplierEnum.QXY, vo);
        }
    }
}
