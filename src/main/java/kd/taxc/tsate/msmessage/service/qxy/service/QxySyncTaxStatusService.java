/*
 * Syncs a declaration's status with the tax bureau through QXY in two calls that share state
 * through a saved request id. syncStatus first starts a QXY declare-info loading task, and a
 * successful start stores the returned task id under the declare record id with request type "7".
 * A later refresh reads that id back, queries QXY for the task status and the form state for the
 * period, and maps the state to a declare status. An editing status resets the declaration to
 * undeclared and cancels it; any other successful status marks the record successful. Failures at
 * any step are written to the declare record as FAIL.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSyncDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxySyncTaxStatusService {

  private static final Log logger = LogFactory.getLog(QxySyncTaxStatusService.class);


  /**
   * Only a failed start is written to the record; a successful start leaves the record unchanged
   * until refresh reads the outcome.
   */
  public static void syncStatus(SBMessageBaseVo vo) {
    TaxResult<RepTaskData> r = startTask(vo);
    if (r.isSuccess()) {
      logger.info("qxy同步税局任务发起成功");
    } else {
      DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
          new StringBuilder(r.getMessage()));
      logger.info("qxy同步税局任务发起失败");
    }
  }

  /**
   * 如果状态为编辑中，则重置为未申报，申报状态和缴款状态都重置；否则将任务标记为成功
   *
   * @param vo 申报消息
   */
  public static void refresh(SBMessageBaseVo vo) {
    // businessId must be a numeric string, otherwise this throws NumberFormatException.
    Long declareId = Long.parseLong(vo.getBusinessId());
    Long recordId = vo.getId();
    //如果任务创建已超过一分钟，则执行刷新申报状态，否则不执行
    QFilter filter = new QFilter("id", "=", recordId);
    DynamicObject dyn = BusinessDataServiceHelper.loadSingle("tsate_declare_record",
        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,"
            +
            "executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,"
            +
            "tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
        new QFilter[]{filter});
    Date startTime = dyn.getDate("createtime");
    // Records created 60000 ms (one minute) ago or less are skipped without any change; for
    // example, a record created 45 s ago returns here and a later refresh tries again.
    if (System.currentTimeMillis() - startTime.getTime() <= 60000L) { //一分钟
      logger.info("任务创建未超过一分钟，不执行刷新");
      return;
    }
    //同步获取申报状态接口
    String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
    // Reads the task id that startTask saved for this record under request type "7"; null means no
    // successful start was recorded.
    String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId + "", "7",
        null);
    if (taskId == null) {
      StringBuilder failedLog = new StringBuilder(
          ResManager.loadKDString("任务异常，未查找到企享云任务记录，需要重新发起。",
              "QxySyncTaxStatusService_0", "taxc-tsate-mservice",
              new Object[0]));
      logger.info(failedLog.toString());
      DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
          failedLog);
      return;
    }
    TaxPeriodType periodType = DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
    String type = "";
    // For ccxws messages the tax type comes from businessType rather than type. Together with the
    // period type derived from skssqq and skssqz, it selects the form code used to pick the state
    // out of the QXY reply.
    if ("ccxws".equals(vo.getType())) {
      type = vo.getBusinessType();
    } else {
      type = vo.getType();
    }
    QxyPzlDmEnum pzzlDm = QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(type, periodType);
    TaxResult<DeclareStatusEnum> statusResult = getTaskStatus(qyId, taskId, pzzlDm,
        vo.getSkssqq(), vo.getSkssqz());

    if (!statusResult.isSuccess()) {
      // When the task has not started or is still running, the record is left untouched so a later
      // refresh can retry; any other failure marks the record failed.
      if (QxyBusinessStatusEnum.RUNNING.getCode().equals(statusResult.getCode())
          || QxyBusinessStatusEnum.NOTSTART.getCode().equals(statusResult.getCode())) {
        logger.info("税局状态信息查询，企享云任务状态为未开始或执行中");
        return;
      }
      //这里是查找任务失败了
      logger.info("税局状态信息查询失败，标记任务失败");
      DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
          new StringBuilder(statusResult.getMessage()));
      return;
    }
    DeclareStatusEnum stauts = statusResult.getData();

    logger.info("税局状态为:{}{}", stauts == null ? "null" : stauts.getCode(),
        stauts == null ? "null" : stauts.getDescr());
    // Only the editing state triggers the reset; declared, importing or a null status all mark the
    // record successful.
    if (DeclareStatusEnum.EDITING == stauts) {
      resetUndeclaredStatus(declareId, recordId);
    } else {
      DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(),
          new StringBuilder());
    }
  }

  private static TaxResult<RepTaskData> startTask(SBMessageBaseVo vo) {
    Long declareRecordId = vo.getId();
    String nsrsbh = vo.getNsrsbh();
    Date skssqz = vo.getSkssqz();
    // The declaration period sent to QXY is one month after the period end skssqz.
    Date sbqj = DateUtils.addMonth(skssqz, 1);
    Date sbrq = vo.getSbrq();
    String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);

    //校验特殊登录，获取申报表税务机关名称和账号
    String tdztswjgmc = null;
    String accountId = null;
    TaxResult<Map<String, Object>> specialCheckResult = QxyDeclareService.checkSpeciallogin(
        Long.parseLong(vo.getBusinessId()), qyId);
    // A failed special-login check stops before any QXY task is started and passes the check's
    // message back as the failure.
    if (!specialCheckResult.isSuccess()) {
      TaxResult<RepTaskData> result = new TaxResult<>();
      QxyRepHelper.resultFaild(result, specialCheckResult.getMessage());
      return result;
    }
    // The check result's map supplies the tax office name and account id passed to the start call.
    tdztswjgmc = (String) specialCheckResult.getData().get("sbbTaxOfficeName");
    accountId = (String) specialCheckResult.getData().get("accountId");

    TaxResult<RepTaskData> result = QxyApi.startLoadDeclareInfoTask(qyId, sbqj, sbrq, accountId,
        tdztswjgmc);
    // Saving the task id under type "7" is what lets refresh find the task later; a failed start
    // saves nothing, so refresh would then report the missing-task failure.
    if (result.isSuccess()) {
      String taskId = result.getData().getTaskId();
      TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId + "", null, "7");
    }
    return result;
  }


  private static TaxResult<DeclareStatusEnum> getTaskStatus(String qyId, String taskId,
      QxyPzlDmEnum pzzlDm, Date skssqq, Date skssqz) {
    logger.info("qxy状态查询 getTaskStatus方法入参{} {} {} {} {}",
        new Object[]{qyId, taskId, pzzlDm == null ? "null" : pzzlDm.getQxyCode(),
            skssqq, skssqz});
    TaxResult<DeclareStatusEnum> result = new TaxResult<>();
    //调用qyx接口 2.2.1
    TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, taskId);
    RepSyncDeclareTaskData syncTaskRepData = new RepSyncDeclareTaskData();
    // A failed status call turns into a failure that carries the call's message and no status code
    // of a known task state.
    if (!taskRep.isSuccess()) {
      logger.error("qxy状态查询-2.2.1 查询失败");
      QxyRepHelper.resultFaild(result, taskRep.getMessage());
      return result;
    }
    QxyRepHelper.translate(taskRep.getData(), syncTaskRepData);
    // A failed, running or not-started task becomes a failure carrying that status code and
    // description, and refresh reads the code to decide whether to wait. Any other status, or a
    // null one, falls through to the per-form state.
    if (syncTaskRepData.getTaskStatus() != null) {
      if (QxyBusinessStatusEnum.FAILD != syncTaskRepData.getTaskStatus()
          && QxyBusinessStatusEnum.RUNNING != syncTaskRepData.getTaskStatus()
          && QxyBusinessStatusEnum.NOTSTART != syncTaskRepData.getTaskStatus()) {
        //成功，不做任何处理，交给后面
      } else {
        result.setSuccess(false);
        //设置企享云任务状态
        result.setCode(syncTaskRepData.getTaskStatus().getCode());
        result.setMessage(syncTaskRepData.getTaskStatus().getDescr());
        return result;
      }
    }

    // The state codes map as follows: "1" is declared, "0" is editing and "10" is importing.
    // "statenotfound" and any other value become failures, the latter with the raw value appended
    // to the message.
    String state = syncTaskRepData.getState(taskId, pzzlDm, skssqq, skssqz);
    if ("1".equals(state)) {
      QxyRepHelper.resultSuccess(result, DeclareStatusEnum.DECLARED);
    } else if ("0".equals(state)) {
      QxyRepHelper.resultSuccess(result, DeclareStatusEnum.EDITING);
    } else if ("10".equals(state)) {
      QxyRepHelper.resultSuccess(result, DeclareStatusEnum.IMPORTING);
    } else if ("statenotfound".equals(state)) {
      QxyRepHelper.resultFaild(result, ResManager.loadKDString("企享云返回中无对应属期申报表的状态信息。",
          "QxyDeclareService_11",
          "taxc-tsate-mservice",
          new Object[0]));
    } else {
      QxyRepHelper.resultFaild(result, ResManager.loadKDString("企享云返回未知状态state:",
          "QxySyncTaxStatusService_1",
          "taxc-tsate-mservice",
          new Object[0]) + state);
    }
    return result;
  }

  /**
   * 企享云申报状态为编辑中，也就是同步税局获取到了申报状态，调用取消申报，变为未申报
   */
  private static void resetUndeclaredStatus(Long declareId, Long recordId) {
    logger.info("重置申报状态为未申报");
    StringBuilder loginfo = new StringBuilder();
    //查找该申报表的YYJK任务记录，更新其执行状态
    QFilter qFilter = new QFilter("sbbid", "=", declareId + "")
        .and(new QFilter("tasktype.number", "=", "YYJK"))
        .and(new QFilter("executestatus", "=", "1"));
    DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_declare_record",
        MetadataUtil.getAllFieldString("tsate_declare_record"),
        new QFilter[]{qFilter});

    // Only the first YYJK record for this declaration with executestatus "1" is updated to "2"; if
    // none match, this step is skipped.
    if (recordObjs != null && recordObjs.length > 0) {
      DirectDeclareLogUtils.updateStatus(recordObjs[0].getLong("id"), "2", loginfo);
    }

    // Calls the cancelDeclare service with a one-element list that holds this declaration id.
    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
        "DeferPayApplyService",
        "cancelDeclare", new Object[]{Collections.singletonList(declareId)});
    //将申报状态改为未申报，然后缴款状态改为未缴款
    DirectDeclareLogUtils.updateDeclareStatusCompatible(declareId + "", recordId,
        "declarestatus",
        "editing",
        "2", loginfo);
    DirectDeclareLogUtils.updateDeclareStatusCompatible(declareId + "", recordId,
        "paystatus", "unpaid", "2",
        loginfo);
  }

}
