/*
 * Contract for one declaration-item strategy: download handling is required, while submitting a
 * checklist task succeeds by default without doing any work.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * 申报事项下载处理扩展接口
 */
public interface SbsxxzHandlerStrategy {
    /**
     * 处理申报事项下载
     *
     * @param sbsxxzMessage
     */
    void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzMessage);

    // 发起申报清册收到处理器
    default ApiResult handlerSbsxxzSubmitTask(SBMessageBaseVo sbsxxzMessage) {
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(true);
        return apiResult;
    }
}
