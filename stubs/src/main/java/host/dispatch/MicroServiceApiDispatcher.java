// Stand-in for the tdm app's dispatcher MicroServiceApiDispatcher (executeTaxService), reached through
// DispatchServiceHelper.invokeBizService("taxc", "tdm", "MicroServiceApiDispatcher", "executeTaxService", json).
// The JSON carries {"apiNumber", "caller", "inputParams": {params}, "requestMapping": {"url", "method",
// "headers", "cookies", "charset"}}. Like the integration flow it stands for, it POSTs to requestMapping.url
// (a "host:port=>" proxy prefix after the scheme is dropped) with requestMapping.headers and, as body,
// inputParams "body" (JSON text of it when not text) or else the whole inputParams as JSON.
// Answer: RequestResult JSON text {"success":true,...,"data":{"result":"<answer text>"}}; when the host cannot
// be reached {"success":false,"message":"<reason>"}.
// Each call is kept as a row of entity "host_isc_tax_service": apinumber, caller, url, success, createtime.
package host.dispatch;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class MicroServiceApiDispatcher {

    public static final String ENTITY = "host_isc_tax_service";

    private static final int TIMEOUT_MILLIS = 60000;

    public String executeTaxService(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        JSONObject mapping = request.getJSONObject("requestMapping");
        String url = dropProxy(mapping == null ? null : mapping.getString("url"));
        Map<String, String> headers = new HashMap<>(8);
        JSONObject h = mapping == null ? null : mapping.getJSONObject("headers");
        if (h != null) {
            for (Map.Entry<String, Object> e : h.entrySet()) {
                headers.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        Object input = request.get("inputParams");
        Object body = input;
        if (input instanceof JSONObject && ((JSONObject) input).containsKey("body")) {
            body = ((JSONObject) input).get("body");
        }
        String bodyText = body == null ? "" : (body instanceof String ? (String) body : JSON.toJSONString(body, SerializerFeature.WriteMapNullValue));
        String answer;
        String error = null;
        try {
            answer = HostHttp.post(url, headers, bodyText, TIMEOUT_MILLIS);
        } catch (Exception e) {
            answer = null;
            error = e.toString();
        }
        DispatchRecords.save(ENTITY, DispatchRecords.values(
                "apinumber", request.getString("apiNumber"),
                "caller", request.getString("caller"),
                "url", url,
                "success", answer != null));
        if (answer == null) {
            return DispatchRecords.answer(false, error, null);
        }
        return DispatchRecords.answer(true, "", DispatchRecords.values("result", answer));
    }

    private static String dropProxy(String url) {
        if (url == null) {
            return null;
        }
        int mark = url.indexOf("=>");
        if (mark < 0) {
            return url;
        }
        int scheme = url.indexOf("://");
        String head = scheme >= 0 && scheme < mark ? url.substring(0, scheme + 3) : "";
        return head + url.substring(mark + 2);
    }
}
