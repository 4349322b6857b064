/*
 * Sends Yzf HTTP calls through the AbstractIscRequest base class. It supplies the display name,
 * the ISC_SWITCH_YZF switch, a URL-to-apiCode mapping and the raw HTTP post and get that the base
 * class invokes. The static doPost and doGet helpers read the app code and base URL from common
 * config, prepend the base URL to the path, set the appCode header, log the request and response,
 * and delegate to one shared instance. For GET calls the parameters go into the query string and
 * are also passed on as the body map.
 */
package kd.taxc.tsate.msmessage.service.yzf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.service.AbstractIscRequest;

public class YzfRequest extends AbstractIscRequest {

    private static Log logger = LogFactory.getLog(YzfRequest.class);

    /**
     * A single instance shared by every static helper. It holds no fields of its own here.
     */
    private static YzfRequest req = new YzfRequest();

    @Override
    protected String name() {
        return ResManager.loadKDString("云账房", "YzfRequest_2",
                "taxc-tsate-mservice", new Object[0]);
    }

    @Override
    protected boolean getIscSwitch() {
        String name = "ISC_SWITCH_YZF";
        return querySwitch(name);
    }

    /**
     * URLs are matched by substring in the order shown, so order matters.
     * "/open/api/report/task/declare" is contained in ".../declareMissCheck", and testing declare
     * first would map a declareMissCheck URL to script_yzf_declare. Unmatched URLs yield null.
     */
    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        if (url.contains("/open/api/user/company/modify")) {
            return "script_yzf_modify";
        } else if (url.contains("/open/api/report/task/declareMissCheck")) {
            return "script_yzf_declareMissCheck";
        } else if (url.contains("/open/api/report/task/declare")) {
            return "script_yzf_declare";
        } else if (url.contains("/open/api/report/task/addCertificateTask")) {
            return "script_yzf_addcertificatetask";
        } else if (url.contains("/open/api/report/task/payment")) {
            return "script_yzf_payment";
        } else if (url.contains("/open/api/report/task/query")) {
            return "script_yzf_query";
        } else if (url.contains("/open/api/report/task/getCertificateTaskUrls")) {
            return "script_yzf_getcertificatetaskurls";
        } else if (url.contains("/open/api/report/task/undo")) {
            return "script_yzf_undo";
        } else if (url.contains("/open/api/report/task/addSbQzsbBean")) {
            return "script_yzf_addsbqzsbbean";
        } else if (url.contains("/open/api/user/company/add")) {
            return "script_yzf_add";
        } else if (url.contains("/open/api/report/task/addJdxxTask")) {
            return "script_yzf_addjdxxtask";
        } else if (url.contains("/open/api/info/tax/batchQyDataTaxBureau")) {
            return "script_yzf_batchQyDataTaxBureau";
        } else if (url.contains("/open/api/info/tax/queryAllTableCollectionTaskStatus")) {
            return "script_yzf_queryAllTableCollectionTaskStatus";
        } else if (url.contains("/open/api/info/tax/getQuotaData")) {
            return "script_yzf_getQuotaData";
        } else if (url.contains("/open/api/report/bqcj/addTask")) {
            return "script_yzf_addTask";
        } else if (url.contains("/open/api/report/bqcj/queryTask")) {
            return "script_yzf_queryTask";
        }
        return null;
    }

    @Override
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        // This substring also matches declareMissCheck URLs, so those are posted through the XML
        // variant as well.
        if (url.contains("/open/api/report/task/declare")) {
            return HttpUtil.doPostForXml(url, headers, body.toString());
        }
        return HttpUtil.doPost(url, headers, body.toString());
    }

    @Override
    protected Object doHttpUtilGet(String url, Map<String, String> headers, Object body) {
        // Only Map bodies are accepted. Any other body type throws a KDBizException with a
        // localized message.
        if (body instanceof Map) {
            return HttpUtil.doGet(url, headers, (Map) body);
        } else {
            throw new KDBizException(ResManager.loadKDString("云账房不支持的参数类型。", "YzfRequest_1",
                    "taxc-tsate-mservice", new Object[0]));
        }
    }

    /**
     * Unlike the Map overload below, this one has no null check, so a null result from post throws
     * a NullPointerException.
     */
    public static String doPost(String url, Map<String, String> headers, String body) {
        Object obj = req.post(url, headers, body);
        return obj.toString();
    }

    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        Object obj = req.post(url, headers, params);
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    /**
     * Serialises params to JSON and posts it through the String overload with only the appCode
     * header. If yzf_base_url is absent from config, the StringBuilder constructor throws a
     * NullPointerException. Example: path "/open/api/info/tax/batchQyDataTaxBureau" becomes the
     * base URL followed directly by that path, with no separator added.
     */
    public static String doPost(String url, Object params) {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String appCode = configMap.get("yzf_app_Code");
        String baseUrl = configMap.get("yzf_base_url");
        String fullUrl = new StringBuilder(baseUrl).append(url).toString();
        Map<String, String> httpHeader = new HashMap<>();
        httpHeader.put("appCode", appCode);
        logger.info("yzf post url={} request={}", fullUrl, JsonUtil.toJson(params));
        String response = YzfRequest.doPost(fullUrl, httpHeader, JsonUtil.toJson(params));
        logger.info("yzf response={} ", response);
        return response;
    }

    /**
     * Like the String doPost, this converts the result with toString and has no null check.
     */
    public static String doGet(String url, Map<String, String> headers, Map<String, Object> params) {
        Object obj = req.get(url, headers, params);
        return obj.toString();
    }

    public static String doGet(String url, Map<String, Object> params) {
        return doGetByConfig(url, params, null);
    }

    /**
     * A null configMap falls back to the common config. Passing a map lets a caller supply its own
     * app code and base URL.
     */
    public static String doGetByConfig(String url, Map<String, Object> params, Map<String, String> configMap) {
        if (configMap == null) {
            configMap = CommonInfoUtil.getCommonConfigInfo();
        }
        String appCode = configMap.get("yzf_app_Code");
        String baseUrl = configMap.get("yzf_base_url");
        // Example: params {qyId=7, kjqj=3} give baseUrl + url + "?qyId=7&kjqj=3", with the order
        // following the map's iteration. Values are appended as-is without URL encoding, and an
        // empty map leaves a bare trailing "?".
        String fullUrl = new StringBuilder(baseUrl).append(url).append("?").append(buildUrlParams(params)).toString();
        Map<String, String> httpHeader = new HashMap<>(16);
        httpHeader.put("appCode", appCode);
        logger.info("yzf get url={} request={}", fullUrl, JsonUtil.toJson(params));
        // The same params map is passed again as the body, and doHttpUtilGet forwards it to
        // HttpUtil.doGet.
        String response = YzfRequest.doGet(fullUrl, httpHeader, params);
        logger.info("yzf response={} ", response);
        return response;
    }

    /**
     * Joins the entries as key=value pairs. A null value is appended as the text "null", and a
     * null map throws.
     */
    private static String buildUrlParams(Map<String, Object> paramMap) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iterator = paramMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            stringBuilder.append(item.getKey()).append('=').append(item.getValue());
            // Adds the separator only when another entry follows, so there is no trailing "&".
            if(iterator.hasNext()){
                stringBuilder.append('&');
            }
        }
        return stringBuilder.toString();
    }
}
