package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 企享云任务服务：发起任务与同步任务结果
 */
public interface QxyServiceInterface {

    /**
     * 查询任务结果并处理业务数据
     */
    void syncData(SBMessageBaseVo vo);

    /**
     * 发起任务
     */
    TaxResult sendTask(SBMessageBaseVo vo);
}
