/*
 * Registers or updates a company with QXY and tracks the data-verification (SJYZ) task it starts.
 * dealCompanyInfo turns the vo params into strings, loads login identity data and creates an SJYZ
 * declare record. It then calls saveCompanyInfo, which creates or modifies the QXY company
 * depending on whether a local company row exists and stores the returned id as authorizationcode.
 * On success the returned task id is attached to a processing SJYZ record through a request-info
 * row; on failure the record is marked failed. synVerifyResult later reads that request id back,
 * applies the task status, and for records in status "2" syncs the declare config from the
 * record's task context.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.datasync.declareconfig.qxy.QxyDeclareConfigSyncProcess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

public class QxyCompanyInfoService {


    private static final ExecuteTypeEnums SJYZ = ExecuteTypeEnums.SJYZ;
    private static final SupplierEnum qxy = SupplierEnum.QXY;
    private static Log logger = LogFactory.getLog(QxyCompanyInfoService.class);
    /**
     * A null return means no local QXY company row exists yet; saveCompanyInfo uses that to choose
     * between create and modify.
     */
    public static DynamicObject getCompanyInfo(String nsrsbh) {
        return TsateCompanyInfoBusiness.getCompanyInfo(nsrsbh,SupplierEnum.QXY);
    }

    public static ApiResult dealCompanyInfo(SBMessageBaseVo vo) {
        logger.info("state do dealCompanyInfo");
        ApiResult result = CustomApiResult.buildDefultFailResponse();
        StringBuilder errorMsg = new StringBuilder();
        Map<String, String> params = new HashMap<>(16);
        if(vo.getParams() != null){
            // Values go through String.valueOf, so a Boolean true becomes "true", which the
            // IndividualIncomeTax check below compares against, and a null value becomes "null".
            for(Map.Entry<String, Object> entry: vo.getParams().entrySet()){
                params.put(entry.getKey().toString(), String.valueOf(entry.getValue()));
            }
        }
        IdentityData identityData;
        if (params.containsKey("IndividualIncomeTax") && "true".equals(params.get("IndividualIncomeTax"))) {
            identityData = ConnectConfigService.queryIdentityDataByIndividualIncomeTax(vo);
        }else{
            identityData = ConnectConfigService.queryIdentityData(vo);
        }
        logger.info("state do dealCompanyInfo1");
        // Without identity data, the default failure result is returned with a configuration
        // notice and no record is created.
        if (identityData == null) {
            String notify = ResManager.loadKDString("请先创建企业税的非特定主体税局登录配置。","QxyCompanyInfoService_5", "taxc-tsate-mservice");
            result.setMessage(notify);
            return result;
        }
        identityData.setParamMap(params);
        identityData.setDldq(vo.getSbdq());

        logger.info("state do dealCompanyInfo2");
        // A missing params map or key yields 0L, and a non-Long value fails the
        // cast.
        Long declareConfigId = vo.getParams() == null ? Long.valueOf(0L) : (Long) vo.getParams().getOrDefault("declareconfigid", 0L);
        // The record is assembled before the save so that a failed save can be written onto it as
        // FAIL further down.
        DynamicObject recordDyn = TsateDeclareRecordBusiness.assembleSjyzDeclareRecord(Long.parseLong(vo.getOrg()), qxy, declareConfigId);
        logger.info("state do dealCompanyInfo3");
        // The default failure result is passed in. The helper check can fill it with an error,
        // while a successful save returns a new result whose data holds taskid and qyid.
        result = saveCompanyInfo(vo.getNsrsbh(),vo.getOrg(),identityData,result);
        logger.info("state do dealCompanyInfo4");
        if (result.getSuccess()) {
            Map<String, String> companyInfo = (Map<String, String>)result.getData();
            if (companyInfo != null) {
                logger.info("dealCompanyInfo:{}",companyInfo.toString());
                // A missing taskid defaults to "", which buildVerifyRecord treats as blank and
                // skips.
                buildVerifyRecord(companyInfo.getOrDefault("taskid",""),vo.getOrg(), declareConfigId);
            }
        } else {
            TsateDeclareRecordBusiness.updateRecord(recordDyn.getLong("id"), result.getMessage(), null, ExecuteStatusEnum.FAIL);
        }
        logger.info("state do dealCompanyInfo5");
        return result;
    }

    /**
       * 保存创建企业信息
     */
    public static ApiResult saveCompanyInfo(String nsrshb,String org,IdentityData identityData,ApiResult result) {
    
        // 获取企业信息，按照创建或者修改分开调用接口
        DynamicObject companyInfo = getCompanyInfo(nsrshb);
        TaxResult<RepCompanyInfoData> dealResult ;
        // On the create path a fresh, unsaved company row is used. On the modify path the stored
        // authorizationcode is sent as the qyid so QXY updates the same company.
        if (companyInfo == null) {
            logger.info("qxy-创建企业开始 nsrshb={}",nsrshb);
            companyInfo = TsateCompanyInfoBusiness.newCompanyInfo();
            dealResult = QxyApi.createCompanyInfo(identityData);
        } else {
            logger.info("qxy-修改企业开始 nsrshb={}",nsrshb);
            identityData.setQyid(companyInfo.getString("authorizationcode"));
            dealResult = QxyApi.modifyCompanyInfo(identityData);
        }
        // 结果校验封装
        if (QxyRepHelper.checkRepDataAndBuildErroApiResult(dealResult,result)) {
            // When the helper reports a problem, the result it was given is returned as the
            // outcome and nothing is saved locally.
            return result;
        }
        RepCompanyInfoData data = dealResult.getData();
        Object resultObj = data.getOriginData();
        // Missing origin data or a blank QXY org id throws KDBizException instead of returning a
        // failure. The exception reaches dealCompanyInfo's caller before the record is marked
        // failed.
        if (resultObj == null || StringUtils.isBlank(data.getQyxOrgId())) {
            String notify = ResManager.loadKDString("保存企业接口未正常返回数据,请联系技术人员。 %1$s message：","QxyCompanyInfoService_4", "taxc-tsate-mservice");
            String notifyMsg = String.format(notify,data.getMessage());
            throw new KDBizException(notifyMsg);
        }
        logger.info("qxy-开始保存企业id nsrshb={} qyid={}",nsrshb,data.getQyxOrgId());
        // 将企业id保存到企业信息
        buildCompanyInfoAndSave(companyInfo,data.getQyxOrgId(),nsrshb);
        Map<String, String> companyTaskInfo = new HashMap<>(8);
        companyTaskInfo.put("taskid",data.getTaskId());
        companyTaskInfo.put("qyid",data.getQyxOrgId());
        // The incoming result object is replaced here; the data map built above becomes the
        // ApiResult data that dealCompanyInfo casts back to a Map.
        result = CustomApiResult.dealResponse(companyTaskInfo, ResManager.loadKDString("保存成功","QxyCompanyInfoService_2", "taxc-tsate-mservice"), "4", true);
        return result;

    }

    /**
       * 创建核验任务
     * @param taskId
     * @param orgId
     * @param declareConfigId
     */
    private static void buildVerifyRecord(String taskId,String orgId, Long declareConfigId) {
        // A blank task id means there is nothing to track, so no record or request row is touched.
        if (StringUtils.isBlank(taskId)) {
            return;
        }

        logger.info("qxy-开始生成任务 taskId={}",taskId);
        // 生成涉税信息采集任务
        try(TXHandle handle = TX.required()) {
            try {
                // An existing PROCESSING SJYZ record for this organisation and QXY is reused. Only
                // when none exists is a new one assembled with the declare config id.
                DynamicObject qxySjyzTask = TsateDeclareRecordBusiness.getRecordByBusinessField(orgId, SJYZ.getExecuteType(), qxy.getCode(), ExecuteStatusEnum.PROCESSING);
                if (qxySjyzTask == null) {
                    qxySjyzTask = TsateDeclareRecordBusiness.assembleSjyzDeclareRecord(Long.parseLong(orgId),qxy, declareConfigId);
                }
                String recordId = qxySjyzTask.getString("id");
                // The request row is looked up by the same record id with "4" and "1" that
                // synTaskResult uses. It is inserted when absent and otherwise overwritten, so the
                // record always points at the latest task id.
                DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId, "4", "1");
                if (requestObj == null) {
                    TsateRequestInfoBusiness.saveRequestId(orgId, taskId,recordId,"", "4",qxy);
                } else {
                    TsateRequestInfoBusiness.updateRequestId(taskId,recordId, requestObj);
                }
            } catch (Exception e) {
                // The failure rolls back only this transaction and is not rethrown, so
                // dealCompanyInfo still returns the success result from the save.
                handle.markRollback();
                logger.error("保存企业信息同时下发税务信息采集任务失败：error={} orgId={}",ExceptionUtil.toString(e),orgId);
            }
        }
    }


    /**
     * Nothing is saved when the stored code already equals qyId. The channel and nsrsbh fields are
     * set only when authorizationcode is blank, as on a newly created row; then the id is written
     * and the row saved.
     */
    private static void buildCompanyInfoAndSave(DynamicObject companyInfo, String qyId,String nsrshb) {
        String authorizationcode = companyInfo.getString("authorizationcode");
        if (StringUtils.equals(authorizationcode,qyId)) return;
        if (StringUtils.isBlank(authorizationcode)) {
            companyInfo.set("declarechannel", SupplierEnum.QXY.getId());
            companyInfo.set("nsrsbh", nsrshb);
            companyInfo.set("channel", SupplierEnum.QXY.getCode());
        }
        companyInfo.set("authorizationcode", qyId);
        TsateCompanyInfoBusiness.savaCompanyInfo(companyInfo);
    }


    /**
        * 同步接口
     * @param qyId
     * @param rocordId
     */
    public static void synVerifyResult(String qyId, Long rocordId) {
        // The task status is synced before synToFpy, which reads the executestatus that the status
        // update may have changed. Any exception is logged, not rethrown.
        try{
            logger.info("qyx-开始进行税局验证状态获取");
            synTaskResult(qyId,rocordId);
            synToFpy(rocordId);
        }catch (Exception e){
            logger.error("同步采集任务状态失败：error={} rocordId={}",ExceptionUtil.toString(e),rocordId);
        }
    }

    /**
     * 同步发票云企享云信息
     * @param rocordId
     */
    public static void synToFpy(Long rocordId) {
        try{
            // Each early return below only logs. The sync runs only when the record exists, its
            // executestatus is "2", its taskcontext_tag parses to a JSON object, and that object
            // holds declareconfigid.
            DynamicObject dyn = QueryServiceHelper.queryOne("tsate_declare_record", "id,executestatus,taskcontext_tag", new QFilter[]{new QFilter("id", "=", rocordId)});
            if (dyn == null) {
                logger.info("synToFpy 未找到对应税局登录配置"+rocordId);
                return;
            }
            String executeStatus = dyn.getString("executestatus");
            if (!"2".equals(executeStatus)) {
                logger.info("税局状态完成，暂不进行同步"+rocordId);
                return;
            }

            // fastjson returns null for a null or empty tag, and the null check below handles that
            // case.
            JSONObject json = JSONObject.parseObject(dyn.getString("taskcontext_tag"));
            if (json == null) {
                logger.info("synToFpy 未找到对应任务上下文"+rocordId);
                return;
            }

            Long declareconfigId = json.getLong("declareconfigid");
            if (declareconfigId == null) {
                logger.info("synToFpy 未找到上下文中对应税局登录配置id"+rocordId);
                return ;
            }
            QxyDeclareConfigSyncProcess.syncToFpy(Collections.singletonList(declareconfigId));

        }catch (Exception e){
            logger.error("同步发票云企享云信息失败"+ ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
       * 同步企业任务状态
     */
    private static void synTaskResult(String qyId, Long rocordId) {


        // The record id string with "4" and "1" matches the keys buildVerifyRecord stored the task
        // id under. The record must also still be PROCESSING for the sync to go on.
        DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(rocordId + "", "4", "1");
        DynamicObject qxySjyzTask = TsateDeclareRecordBusiness.getRecordByIdAndStatus(rocordId, ExecuteStatusEnum.PROCESSING);
        if (requestObj == null || qxySjyzTask == null) {
            logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}",rocordId);
            return;
        }
        String taskId = requestObj.getString("requestid");
        logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}",qyId,taskId);
        TaxResult<RepTaskData> taskResult = QxyApi.getTaskStatus(qyId, taskId);
        // A failed query or a still-running task returns without changing the record or the
        // request row.
        if (!taskResult.isSuccess()) {
            logger.info("查询接口调用失败 qyId={}，taskId={}",qyId,taskId );
            return;
        }
        if (QxyRepHelper.isRunningTask(taskResult)) return;
        // The status update is keyed by both the declare record id and the request row's own id.
        QxyRepHelper.updateSingleTaskStatus(taskResult, rocordId, requestObj.getLong("id"));
    }

}
