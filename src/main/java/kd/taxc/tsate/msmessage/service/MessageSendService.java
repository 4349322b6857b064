/*
 * Declares one method per channel operation. The first ten must be implemented. getStatus, undo
 * and addSbQzsbBean default to an unsupported-operation result, so a channel overrides only the
 * ones it offers.
 */
package kd.taxc.tsate.msmessage.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * One supplier channel. SupplierTaskServiceHelper calls these methods by name, one per operation
 * key (DeclareMethodEnums), and refresh for queries.
 */
public interface MessageSendService {

    /** 直连申报 */
    ApiResult sendMessage(SBMessageBaseVo vo);

    /** 缴款 */
    ApiResult paymentRequest(SBMessageBaseVo vo);

    /** 税局登录验证 */
    ApiResult verify(SBMessageBaseVo vo);

    /** 截图 */
    ApiResult screenshot(SBMessageBaseVo vo);

    /** 凭证、申报表文件下载 */
    ApiResult downloadVoucher(SBMessageBaseVo vo);

    /** 期初数据下载 */
    ApiResult downloadQcData(SBMessageBaseVo vo);

    /** 历史申报数据下载 */
    ApiResult downloadHistoryData(SBMessageBaseVo vo);

    /** 申报事项下载 */
    ApiResult downloadSbsx(SBMessageBaseVo vo);

    /** 任务结果查询 */
    ApiResult refresh(SBMessageBaseVo vo);

    /** 税费种核定信息下载 */
    ApiResult downloadVerification(SBMessageBaseVo vo);

    /** 同步税局状态 */
    default ApiResult getStatus(SBMessageBaseVo vo) {
        // The defaults share unsupported(), which only builds a failed result. Unlike
        // GxsjMessageSendServiceImpl's own unsupported, it does not update the record's status.
        return unsupported();
    }

    /** 申报作废 */
    default ApiResult undo(SBMessageBaseVo vo) {
        return unsupported();
    }

    /** 强制申报 */
    default ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        return unsupported();
    }

    /**
     * Result of an operation the channel does not offer.
     */
    private static ApiResult unsupported() {
        // Private static interface method; it reloads the localized message on each call and
        // returns null data, code "3" and success false.
        return CustomApiResult.dealResponse(null,
                ResManager.loadKDString("当前通道不支持该操作。", "MessageSendService_0", "taxc-tsate-mservice", new Object[0]),
                "3", false);
    }
}
