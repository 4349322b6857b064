/*
 * Routes HTTP calls either straight through HttpUtil or through the integration cloud, chosen on
 * each call by the subclass's getIscSwitch. On the cloud path, post and get wrap the parameters.
 * invokeService then adds the api code from resolveApiCode, a proxied URL and the headers, and
 * dispatches everything to the tdm MicroServiceApiDispatcher; handleRep unwraps the reply. The
 * switch and proxy settings come from tsate_param_setting records looked up by key. Subclasses
 * supply name, getIscSwitch and resolveApiCode, and may override resolveParamsMap and
 * resolveCookiesMap.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

/**
 * 抽象 集成云接入层
 *
 */
public abstract class AbstractIscRequest {

    private static final Log logger = LogFactory.getLog(AbstractIscRequest.class);
    /**
     * Key of the tsate_param_setting record that holds the proxy as host:port.
     */
    private static final String kEY_PROXY = "kd_proxy";

    protected abstract String name();

    /**
     * Used on the direct path only: a String body and a Map body go to different HttpUtil
     * overloads, and any other type, including null, is rejected.
     */
    protected Object doHttpUtilPost(final String url, final Map<String, String> headers, Object body) {
        if (body instanceof String) {
            return HttpUtil.doPost(url, headers, (String) body);
        } else if (body instanceof Map) {
            return HttpUtil.doPost(url, headers, (Map<String, Object>) body);
        } else {
            throw new KDBizException(ResManager.loadKDString("集成云请求异常-不支持的参数类型：", "AbstractIscRequest_0", "taxc-tsate-mservice"));
        }
    }

    protected Object doHttpUtilGet(final String url, final Map<String, String> headers, Object params) {
        if (params instanceof Map) {
            return HttpUtil.doGet(url, headers, (Map<String, Object>) params);
        } else {
            throw new KDBizException(ResManager.loadKDString("集成云请求异常-不支持的参数类型：", "AbstractIscRequest_0", "taxc-tsate-mservice"));
        }
    }

    public Object post(final String url, final Map<String, String> headers, final String body) {
        if (getIscSwitch()) {
            // The cloud path needs a map, so the string body is wrapped under the key body.
            Map<String, Object> paramMap = new HashMap<>();
            boolean checkJson = false;
            // If body parses as JSON, the parsed value is sent, so JSON text travels as structured
            // data; otherwise the raw string is sent and the parse error is only logged.
            try {
                JSON.parse(body);
                checkJson = true;
            } catch (Exception e) {
                logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            if (checkJson) {
                paramMap.put("body", JSON.parse(body));
            } else {
                paramMap.put("body", body);
            }
            return invokeService(url, headers, resolveParamsMap(url, headers, paramMap));
        } else {
            return doHttpUtilPost(url, headers, body);
        }
    }

    /**
     * Uses the same switch as the string overload, but passes the map on unchanged.
     */
    public Object post(final String url, final Map<String, String> headers, final Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        }
        return doHttpUtilPost(url, headers, params);
    }

    /**
     * invokeService always sends the cloud request as a post, even when it comes from get.
     */
    public Object get(final String url, final Map<String, String> headers, final Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        }
        return doHttpUtilGet(url, headers, params);
    }

    /**
     * 获取集成云请求的通用参数
     */
    public Map<String, Object> resolveParamsMap(final String url, final Map<String, String> headers, final Map<String, Object> params) {
        // The default returns params unchanged; invokeService calls it again on whatever post or
        // get has already passed through it.
        return params;
    }

    /**
     * 解析cookies的通用参数
     */
    protected Map<String, Object> resolveCookiesMap(final String url, final Map<String, String> headers, final Map<String, Object> params) {
        return new HashMap<>(2);
    }

    /**
     * Returns data.result when the dispatcher data is a map containing result, even if that value
     * is null; any other shape is logged and yields null.
     */
    protected Object handleRep(RequestResult reqResult, final String apiNumber) {
        Object data = reqResult.getData();
        if (data instanceof Map) {
            Map map = (Map) data;
            if (map.containsKey("result")) {
                return map.get("result");
            }
        }
        logger.error("集成云返回的格式不符合要求:" + JSON.toJSONString(reqResult));
        return null;
    }

    /**
     * 是否启用集成云接入,子类实现
     */
    protected abstract boolean getIscSwitch();

    protected boolean querySwitch(String key) {
        QFilter filter = new QFilter("key", "=", key);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "id,key,value,type", new QFilter[]{filter});
        String value = TsateParamSettingUtil.getValue(obj);
        // True only when the record exists and its value is exactly on; a missing record or any
        // other value leaves the switch off.
        return obj != null && "on".equals(value);
    }

    /**
     * 适配集成云提供的api编码,子类需要自行实现
     *
     * @return ##isc api code
     */
    protected abstract String resolveApiCode(final String url, final Map<String, String> headers, final Map<String, Object> params);

    /**
     * Returns the proxy value split at its colons, so host:port gives two parts; returns null when
     * no record exists or the value has no colon.
     */
    protected String[] getProxy() {
        QFilter filter = new QFilter("key", "=", kEY_PROXY);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[]{filter});
        if (obj != null) {
            String proxyStr = TsateParamSettingUtil.getValue(obj);
            if (proxyStr != null && proxyStr.contains(":")) {
                return proxyStr.split(":");
            }
        }
        return null;
    }

    /**
     * 调用 tdm微服务统一集成云接口
     */
    public Object invokeService(String url, final Map<String, String> headers, final Map<String, Object> params) {

        Map<String, Object> inputParams = new HashMap<>(16);
        inputParams.put("inputParams", resolveParamsMap(url, headers, params));
        // The api code is resolved from the original url, before proxy rewriting, and a null code
        // aborts the call.
        String apiNumber = this.resolveApiCode(url, headers, params);
        if (apiNumber == null) {
            String e = ResManager.loadKDString("解析apiNumber为空，需要检查请求路径与集成云code映射关系:%1$s。", "AbstractIscRequest_1", "taxc-tsate-mservice", url);
            logger.error(e);
            throw new KDBizException(e);
        }
        inputParams.put("apiNumber", apiNumber);
        inputParams.put("caller", "taxc-tsate");
        inputParams.put("enableSingleApiNumber", true);
        // From here on the proxied url is used, so resolveCookiesMap and requestMapping see it,
        // while resolveApiCode did not.
        url = dealIscProxyUrl(url);

        Map<String, Object> rq = new HashMap<>(16);
        rq.put("url", url);
        rq.put("method", "post");
        rq.put("headers", headers);
        rq.put("cookies", resolveCookiesMap(url, headers, params));
        rq.put("charset", StandardCharsets.UTF_8);

        inputParams.put("requestMapping", rq);

        // The whole request goes to the tdm dispatcher as one JSON string, and the reply JSON is
        // read back as a RequestResult.
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tdm", "MicroServiceApiDispatcher", "executeTaxService", new Object[]{SerializationUtils.toJsonString(inputParams)});

        RequestResult reqResult = SerializationUtils.fromJsonString(result, RequestResult.class);
        return handleRep(reqResult, apiNumber);
    }

    /**
     * 处理集成云代理路径
     * <p>
     * 配置了代理时，在URL协议头之后插入代理地址与分隔标识=>
     *
     * @return isc url
     */
    private String dealIscProxyUrl(String url) {
        StringBuilder sb = new StringBuilder(url);
        String[] proxyInfo = this.getProxy();
        if (proxyInfo != null) {
            // The proxy is inserted right after the scheme separator, or at the very start when
            // the url has none.
            int indexOfProtocolEnd = url.indexOf("://");
            if (indexOfProtocolEnd != -1) {
                indexOfProtocolEnd += 3;
            } else {
                indexOfProtocolEnd = 0;
            }
            StringBuilder proxy = new StringBuilder();
            // host:port=>
            proxy.append(proxyInfo[0]).append(":").append(proxyInfo[1]);
            proxy.append("=>");
            sb.insert(indexOfProtocolEnd, proxy);
        }
        return sb.toString();
    }
}
