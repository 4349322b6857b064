/*
 * Builds the ApiResult objects that channel services return, either from given parts or as the
 * standard failure with a localized message.
 */
package kd.taxc.tsate.msmessage.domain;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

/**
 * Builds the ApiResult that the channel services return.
 */
public class CustomApiResult {

    private CustomApiResult() {
    }

    public static ApiResult dealResponse(Object data, String message, String errorCode, boolean success) {
        ApiResult result = new ApiResult();
        result.setData(data);
        result.setMessage(message);
        result.setErrorCode(errorCode);
        result.setSuccess(success);
        return result;
    }

    public static ApiResult buildDefultFailResponse() {
        // The failure carries no data, error code "3" and success false. ResManager supplies the
        // message text in the current language.
        return dealResponse(null, ResManager.loadKDString("处理失败。", "CustomApiResult_0", "taxc-tsate-mservice", new Object[0]), "3", false);
    }
}
