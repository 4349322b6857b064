/*
 * Sends SZYH (cloudcc) requests through the shared AbstractIscRequest flow. The flow is turned on
 * or off by the ISC_SWITCH_SZYH switch, and resolveApiCode maps each request's URL path to an
 * integration script code. A single static instance serves the two static doPost methods, which
 * return the reply as text.
 */
package kd.taxc.tsate.msmessage.service.szyh;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.msmessage.service.AbstractIscRequest;

/**
 * 税友云（cloudcc）接口请求：已知路径对应集成脚本编码，开关 ISC_SWITCH_SZYH 打开时走集成平台
 */
@SuppressWarnings(value = "unchecked")
public class SzyhRequest extends AbstractIscRequest {

    private static final Log logger = LogFactory.getLog(SzyhRequest.class);

    /**
     * One shared instance, created when the class loads; both doPost methods go through it.
     */
    private static SzyhRequest req = new SzyhRequest();

    /**
     * Filled once in the static block and only read afterwards; a path not listed here has no
     * script code.
     */
    private static Map<String, String> pathToCodeMap = new HashMap<>(8);

    static {
        // 组织同步
        pathToCodeMap.put("/servyou/orgService/orgInit", "script_szyh_orginit");
        // 用户同步
        pathToCodeMap.put("/servyou/userService/userInit", "script_szyh_userinit");
        // 申报事项数据查询
        pathToCodeMap.put("/servyou/declareService/declareDataQuery", "script_szyh_declaredataquery");
        // 申报事项截图文件查询
        pathToCodeMap.put("/servyou/declareService/declareFileQuery", "script_szyh_declarefilequery");
    }

    @Override
    protected String name() {
        return ResManager.loadKDString("税友云", "SzyhRequest_0", "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    protected boolean getIscSwitch() {
        return querySwitch("ISC_SWITCH_SZYH");
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        String apiCode = null;
        try {
            // Only the path part is looked up. A signed URL such as base +
            // "/servyou/declareService/declareDataQuery?Version=…" still maps to
            // "script_szyh_declaredataquery", because getPath drops the query.
            apiCode = pathToCodeMap.get(new URL(url).getPath());
        } catch (MalformedURLException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Both a malformed URL and an unlisted path end here, and null is returned to the base
        // request flow.
        if (apiCode == null) {
            logger.error("未正确获取到集成云apicode：" + url);
        }
        return apiCode;
    }

    public static String doPost(String url, Map<String, String> headers, String body) {
        Object data = req.post(url, headers, body);
        // The reply object is turned into text with toString, and a null reply stays null, so
        // callers must check for null before use.
        return data == null ? null : data.toString();
    }

    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        Object data = req.post(url, headers, params);
        return data == null ? null : data.toString();
    }
}
