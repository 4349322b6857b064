// Stand-in for the XN customs open-API SDK client com.xunoi.openapi.sdk.client.EncryptClient: a thin HTTP client,
// no encryption or signature.
//
// Wire shape (for the provider-server handler under /xn):
//   POST <host>/xn/<request name>          e.g. http://127.0.0.1:PORT/xn/queryBgdDyCkPageList
//        ("/xn" is not added again when the host already ends with it)
//   headers: Content-Type application/json;charset=UTF-8, X-Xn-App-Key, X-Xn-Version, X-Xn-Timestamp
//   body:    the request's params as a JSON object:
//            {"app_key": "<app key>", "data": "<URL-encoded (UTF-8) JSON text of the business request>"}
//   answer:  a JSON object {"code": "0", "msg": "...", "data": <business answer>}
//            code "0" = the call went through; data is the business answer, a JSON object
//            {"code": "1000", "msg": "...", "data": ...} given either as JSON text or as a JSON value
//            (a JSON value is handed on as its JSON text).
//   An unreachable host or an answer that is not JSON gives code "-1" with the reason in msg.
package com.xunoi.openapi.sdk.client;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xunoi.openapi.sdk.request.XunoiRequest;
import com.xunoi.openapi.sdk.response.XunoiResponse;

import host.dispatch.HostHttp;

public class EncryptClient {

    private static final int TIMEOUT_MILLIS = 60000;

    private final String url;
    private final String appKey;

    public EncryptClient(String url, String appKey, String secret, String publicKey) {
        this.url = url;
        this.appKey = appKey;
    }

    public XunoiResponse execute(XunoiRequest request) {
        XunoiResponse response = new XunoiResponse();
        String base = url == null ? "" : url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!base.endsWith("/xn")) {
            base = base + "/xn";
        }
        Map<String, String> headers = new HashMap<>(4);
        headers.put("X-Xn-App-Key", appKey);
        headers.put("X-Xn-Version", request.getVersion());
        headers.put("X-Xn-Timestamp", request.getTimestamp() == null ? null : request.getTimestamp().trim());
        Map<String, Object> params = request.getParam() == null ? new HashMap<>(2) : request.getParam();
        try {
            String text = HostHttp.post(base + "/" + request.getName(), headers, JSON.toJSONString(params), TIMEOUT_MILLIS);
            JSONObject answer = JSON.parseObject(text);
            if (answer == null) {
                response.setCode("-1");
                response.setMsg("empty answer");
                return response;
            }
            response.setCode(answer.getString("code"));
            response.setMsg(answer.getString("msg"));
            Object data = answer.get("data");
            response.setData(data == null || data instanceof String ? (String) data : JSON.toJSONString(data));
        } catch (Exception e) {
            response.setCode("-1");
            response.setMsg(e.getMessage());
        }
        return response;
    }
}
