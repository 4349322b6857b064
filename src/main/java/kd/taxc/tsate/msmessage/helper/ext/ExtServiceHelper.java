/*
 * Builds the parameter map for an extension-service call from a MessageSend, copying its business
 * id, business type, supplier and taxpayer type under fixed keys.
 */
package kd.taxc.tsate.msmessage.helper.ext;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

public class ExtServiceHelper {

    public static Map<String, Object> buildDeclareDataExtRequestParam(MessageSend send) {
        // 构建拓展服务参数
        Map<String, Object> requestParam = new HashMap<>(16);
        requestParam.put("sbbId", send.getBusinessid());
        requestParam.put("businessFromType", send.getBusinesstype());
        requestParam.put("supplier", send.getSupplier());
        requestParam.put("fromType", send.getNsrType());
        return requestParam;
    }
}
