// Stand-in for the integration cloud's script-API service IscApicService (invokeScriptApi2), reached through
// DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2", apiCode, param, caller).
// It does what the script would: POSTs to param "url" (when absent: <provider server>/iras/<apiCode>) with the
// headers of param "header" and the body param "jsonbody" (else "xmlbody", else "formedParams"), and returns
// the answer's text (null when the host cannot be reached).
// Each call is kept as a row of entity "host_isc_api_call": apicode, caller, url, method, success, createtime.
package host.dispatch;

import java.util.HashMap;
import java.util.Map;

import host.ProviderServer;

public class IscApicService {

    public static final String ENTITY = "host_isc_api_call";

    private static final int TIMEOUT_MILLIS = 60000;

    public Object invokeScriptApi2(String apiCode, Map<String, Object> param, String caller) {
        Map<String, Object> p = param == null ? new HashMap<>(2) : param;
        Object url = p.get("url");
        String target = url == null ? HostHttp.join(ProviderServer.baseUrl(), "/iras/" + apiCode) : url.toString();
        Map<String, String> headers = new HashMap<>(8);
        Object header = p.get("header");
        if (header instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) header).entrySet()) {
                headers.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        Object body = p.get("jsonbody") != null ? p.get("jsonbody") : (p.get("xmlbody") != null ? p.get("xmlbody") : p.get("formedParams"));
        String answer = null;
        try {
            answer = HostHttp.post(target, headers, body == null ? "" : body.toString(), TIMEOUT_MILLIS);
        } catch (Exception e) {
            System.err.println("IscApicService " + apiCode + " " + target + " failed: " + e);
        }
        DispatchRecords.save(ENTITY, DispatchRecords.values(
                "apicode", apiCode,
                "caller", caller,
                "url", target,
                "method", p.get("method"),
                "success", answer != null));
        return answer;
    }
}
