/*
 * Fetches a company's tax-type approval data from the QXY service and stores it, building on the
 * shared QXY base service flow. sendTask and syncData log a line and then hand off to the parent;
 * syncData also catches and logs any exception. getTaskResult looks up the company's QXY id from
 * the taxpayer number, while getBusinessData uses the qyId it is given; both call QxyOrgInfoApi.
 * dealBusinessData runs the parent's handling first. It then requires a non-empty sfzxxDtos array
 * in the raw JSON before converting the data and saving it through TsateSfzhdxxHelper.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.helper.sfzhdxx.TsateSfzhdxxHelper;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyOrgInfoApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;

import org.apache.commons.collections.CollectionUtils;

public class QxySjOrgInfoService extends AbstractQxyBaseService {

  private static Log logger = LogFactory.getLog(QxySjOrgInfoService.class);

  @Override
  public TaxResult sendTask(SBMessageBaseVo vo) {
    logger.info("qyx-开始下发税务采集任务");
    return super.sendTask(vo);
  }

  @Override
  public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo vo) {
    return QxyOrgInfoApi.loadOrgTaxInfo(
        TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY));
  }

  @Override
  public void syncData(SBMessageBaseVo vo) {
    try {
      logger.info("qyx-开始进行税种核定信息获取");
      // Any exception from the parent flow is caught below, so callers of syncData never see a
      // failure; only the error log records it.
      super.syncData(vo);
    } catch (Exception e) {
      logger.error("税种核定信息获取异常：error={} rocordId={}", ExceptionUtil.toString(e));
    }
  }

  @Override
  public TaxResult<RepTaskData> getBusinessData(String qyId, SBMessageBaseVo vo, TaxResult<RepTaskData> sbrResult) {
    return QxyOrgInfoApi.queryOrgInfo(qyId);
  }

  @Override
  public void dealBusinessData(TaxResult<RepTaskData> result, SBMessageBaseVo msgVo) {
    //相比于父类 多了一个sfzxxDtos是否为空的判断
    super.dealBusinessData(result, msgVo);

    RepTaskData businessData = result.getData();
    // The cast requires the origin data to be a fastjson JSONObject; any other type throws
    // ClassCastException here.
    JSONObject orgInfo = (JSONObject) businessData.getOriginData();
    // A missing or empty sfzxxDtos array counts as a failed download, and the exception message
    // puts result's own message into the %1$s slot.
    if (CollectionUtils.isEmpty(orgInfo.getJSONArray("sfzxxDtos"))) {
      String notify = ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示： %1$s。",
              "QxySjOrgInfoService_0", "taxc-tsate-mservice",
          new Object[0]);
      String notifyMsg = String.format(notify, result.getMessage());
      throw new KDBizException(notifyMsg);
    }
    // The JSON is rendered to a string and parsed again to get a plain Map for dataConversion; the
    // converted data is then saved and compared under the message's org and record id.
    Map<String, Object> approvedData = JSON.parseObject(orgInfo.toString(), Map.class);
    TsateSfzhdxxHelper.saveAndCompareData(
        TsateSfzhdxxHelper.dataConversion(msgVo, approvedData, SupplierEnum.QXY),
        msgVo.getOrg(), msgVo.getId());
  }

  @Override
  public String getFailMsg(String msg) {
    // The caller's msg fills the %s slot of the localized prefix.
    return String.format(ResManager.loadKDString("税种核定信息下载时异常：%s。", "QxySjOrgInfoService_1",
        "taxc-tsate-mservice", new Object[]{}), msg);
  }
}
