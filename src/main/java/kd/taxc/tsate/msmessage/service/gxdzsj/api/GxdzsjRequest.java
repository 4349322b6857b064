/*
 * Builds and posts signed JSON requests to a tax bureau direct-connect service, with one public
 * static method per service name. Each public method packs its arguments into an insertion-ordered
 * params map and hands it to send. send reads the base URL from parameter settings, wraps params
 * with appid, service, tranSeq, timestamp, identification and an optional bizContent, signs the
 * joined fields with the configured key, and posts the envelope. Callers always get an ApiResult
 * back: a missing URL, an empty response and any exception caught in send all return success false
 * with a message. declare, pay and issueVoucher take the caller's transaction sequence, and the
 * others generate a fresh one.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.Identification;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.SjSysConfig;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;

/**
 * 税局直连接口请求。地址为参数设置 gxdzsj_base_url + /gxsj/{service}，
 * 请求为 JSON 信封（appid、service、tranSeq、timestamp、identification、params、bizContent、sign），
 * 签名为以应用密钥计算的 HmacSHA256（十六进制）。响应信封中的 bizContent 为业务报文。
 */
public class GxdzsjRequest {

    private static final Log logger = LogFactory.getLog(GxdzsjRequest.class);

    /**
     * Parameter-setting key that send reads on every call; an empty value stops the request before
     * any envelope is built.
     */
    private static final String BASE_URL_KEY = "gxdzsj_base_url";

    /**
     * Only a response code equal to this text marks the result successful; errorCode and message
     * are copied whatever the code is.
     */
    private static final String SUCCESS_CODE = "0";

    /**
     * info must be non-null because its getters are called directly, and only six of its fields
     * are sent (sbrq and ybtse stay out).
     */
    public static ApiResult cancellation(DeclareInfo info, Identification identification, SjSysConfig config) {
        // Insertion order matters here and in every other builder: send serializes this map once
        // for the signature and again inside the envelope, so both texts list the keys in the same
        // order.
        Map<String, Object> params = new LinkedHashMap<>(8);
        params.put("pzxh", info.getPzxh());
        params.put("sbuuid", info.getSbuuid());
        params.put("yzpzzlDm", info.getYzpzzlDm());
        params.put("zsxmDm", info.getZsxmDm());
        params.put("skssqq", info.getSkssqq());
        params.put("skssqz", info.getSkssqz());
        return send("cancellation", newTranSeq(), params, null, identification, config);
    }

    public static ApiResult queryYearEvaluation(String nsrsbh, String year, Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("year", year);
        return send("queryYearEvaluation", newTranSeq(), params, null, identification, config);
    }

    public static ApiResult queryCredit(String nsrsbh, String year, String month, Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("year", year);
        params.put("month", month);
        return send("queryCredit", newTranSeq(), params, null, identification, config);
    }

    public static ApiResult queryDeclareInit(String nsrsbh, String skssqq, String skssqz, Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        return send("queryDeclareInit", newTranSeq(), params, null, identification, config);
    }

    public static ApiResult queryTodo(String nsrsbh, Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(2);
        params.put("nsrsbh", nsrsbh);
        return send("queryTodo", newTranSeq(), params, null, identification, config);
    }

    /**
     * Status lookup keyed by a caller-supplied requestId plus the period bounds, unlike
     * queryDeclareStatusByPeriod, which uses the period alone.
     */
    public static ApiResult queryDeclareStatusByRequestId(String nsrsbh, String requestId, String skssqq, String skssqz,
                                                          Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("requestId", requestId);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        return send("queryDeclareStatusByRequestId", newTranSeq(), params, null, identification, config);
    }

    /**
     * 申报：业务报文原样放入 bizContent，响应 errorCode 为 2 表示已受理
     */
    public static ApiResult declare(String tranSeq, String nsrsbh, String bizXml, Identification identification, SjSysConfig config) {
        // Only nsrsbh goes into params; the XML travels as bizContent and is appended last to the
        // signed text. The caller supplies tranSeq, so it is known before the call returns.
        Map<String, Object> params = new LinkedHashMap<>(2);
        params.put("nsrsbh", nsrsbh);
        return send("declare", tranSeq, params, bizXml, identification, config);
    }

    public static ApiResult queryDeclareStatusByPeriod(String nsrsbh, String skssqq, String skssqz,
                                                       Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        return send("queryDeclareStatusByPeriod", newTranSeq(), params, null, identification, config);
    }

    /**
     * Each YjsfInfo becomes one yjsfxx row holding seven fields in a fixed order. A null items
     * list sends an empty array, while a null element throws NullPointerException here, outside
     * send's catch.
     */
    public static ApiResult pay(String tranSeq, String nsrsbh, String sfxyh, List<YjsfInfo> items,
                                Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("sfxyh", sfxyh);
        // Capacity is the item count, or 0 when items is null.
        List<Map<String, Object>> yjsfxx = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            for (YjsfInfo item : items) {
                Map<String, Object> row = new LinkedHashMap<>(8);
                row.put("yzpzxh", item.getYzpzxh());
                row.put("yzpzmxxh", item.getYzpzmxxh());
                row.put("zsxmDm", item.getZsxmDm());
                row.put("zspmDm", item.getZspmDm());
                row.put("skssqq", item.getSkssqq());
                row.put("skssqz", item.getSkssqz());
                row.put("ybtse", item.getYbtse());
                yjsfxx.add(row);
            }
        }
        params.put("yjsfxx", yjsfxx);
        return send("pay", tranSeq, params, null, identification, config);
    }

    public static ApiResult queryPayInfo(String nsrsbh, String skssqq, String skssqz, String zsxmDm, String yzpzzlDm,
                                         String jkzt, String requestId, Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(8);
        params.put("nsrsbh", nsrsbh);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        params.put("zsxmDm", zsxmDm);
        params.put("yzpzzlDm", yzpzzlDm);
        params.put("jkzt", jkzt);
        params.put("requestId", requestId);
        return send("queryPayInfo", newTranSeq(), params, null, identification, config);
    }

    /**
     * The uuid argument becomes the envelope's tranSeq and is not added to params.
     */
    public static ApiResult issueVoucher(String uuid, String nsrsbh, String skssqq, String skssqz, String dzsphm,
                                         Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        params.put("dzsphm", dzsphm);
        return send("issueVoucher", uuid, params, null, identification, config);
    }

    public static ApiResult queryVoucher(String nsrsbh, String wszmuuid, String fileuuid, Identification identification, SjSysConfig config) {
        Map<String, Object> params = new LinkedHashMap<>(4);
        params.put("nsrsbh", nsrsbh);
        params.put("wszmuuid", wszmuuid);
        params.put("fileuuid", fileuuid);
        return send("queryVoucher", newTranSeq(), params, null, identification, config);
    }

    /**
     * A random UUID with its four hyphens removed, which leaves 32 lowercase hex characters.
     */
    private static String newTranSeq() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static ApiResult send(String service, String tranSeq, Map<String, Object> params, String bizContent,
                                  Identification identification, SjSysConfig config) {
        // The result starts as a failure, so each early return and the catch only need to set a
        // message.
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        try {
            String baseUrl = TsateCommonConfig.getInstance().getPramSettingValue(BASE_URL_KEY);
            if (StringUtils.isEmpty(baseUrl)) {
                result.setMessage(ResManager.loadKDString("未配置税局接口地址（gxdzsj_base_url）。", "GxdzsjRequest_0", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            // A null config gives a null appid and a null key. The null key makes sign return an
            // empty string, and the null appid enters the signed text as the four characters null
            // through string concatenation.
            String appid = config == null ? null : config.getAppid();
            String key = config == null ? null : config.getKey();
            // Milliseconds since the epoch as a decimal string; it is part of the signed text, so
            // it is taken once and reused.
            String timestamp = String.valueOf(System.currentTimeMillis());
            // Serialized separately only for signing; the envelope below carries the same map
            // object.
            String paramsJson = JSON.toJSONString(params);

            // An ordered JSONObject, so the fields are serialized in the order they are put.
            JSONObject request = new JSONObject(true);
            request.put("appid", appid);
            request.put("service", service);
            request.put("tranSeq", tranSeq);
            request.put("timestamp", timestamp);
            // The whole Identification bean is serialized through its getters, so every field is
            // posted.
            request.put("identification", identification);
            request.put("params", params);
            request.put("bizContent", bizContent);
            request.put("sign", sign(key, appid + service + tranSeq + timestamp + paramsJson + (bizContent == null ? "" : bizContent)));

            Map<String, String> headers = new HashMap<>(2);
            headers.put("Content-Type", "application/json;charset=UTF-8");
            // The base URL is used as configured; for example, B becomes B/gxsj/queryTodo, and a
            // trailing slash on B would produce a double slash.
            String url = baseUrl + "/gxsj/" + service;
            logger.info("gxsj 请求 {} tranSeq={}", url, tranSeq);
            String response = HttpUtil.doPost(url, headers, request.toJSONString());
            logger.info("gxsj 响应 {} {}", service, response);
            if (StringUtils.isEmpty(response)) {
                result.setMessage(ResManager.loadKDString("税局接口未返回数据。", "GxdzsjRequest_1", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            // A body that is not a JSON object throws here, and the catch turns it into a failed
            // result.
            JSONObject rep = JSON.parseObject(response);
            String code = rep.getString("code");
            String content = rep.getString("bizContent");
            // Only code 0 counts as success. Outcomes such as declare's errorCode 2 must be read
            // from the errorCode field, and data is the raw bizContent string, or null when it is
            // absent.
            result.setSuccess(SUCCESS_CODE.equals(code));
            result.setErrorCode(rep.getString("errorCode"));
            result.setMessage(rep.getString("message"));
            result.setData(content);
            return result;
        } catch (Exception e) {
            logger.error("gxsj 请求异常 " + service + " " + ExceptionUtils.getExceptionStackTraceMessage(e));
            // The message is the exception's own message and may be null.
            result.setMessage(e.getMessage());
            return result;
        }
    }

    /**
     * HmacSHA256(key, text) 十六进制；未配置密钥时返回空串
     */
    private static String sign(String key, String text) throws Exception {
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        // Key and text are both encoded as UTF-8. The output is the 32-byte digest as 64 lowercase
        // hex characters.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hex.encodeHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
