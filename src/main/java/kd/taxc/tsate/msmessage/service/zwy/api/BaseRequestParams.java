/*
 * Builds the common parameters of a ZWY request and signs them. Callers first fill the fields,
 * then add business parameters and optional extra information, and only then call genSign. genSign
 * encrypts the extra information into params and computes sign from the key-sorted params plus
 * timestamp, nonce and token. Anything changed after genSign is not covered by sign until genSign
 * runs again.
 */
package kd.taxc.tsate.msmessage.service.zwy.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.RsaCryptTools;

/**
 * 账无忧请求公共参数：appId、groupId、nonce、timestamp、token、sign 与业务参数 params。
 * 扩展信息（登录身份等）在签名时加密后放入 params.extraInfo
 */
public class BaseRequestParams {

    private String appId;

    private String groupId;

    private String nonce;

    private String timestamp;

    private String token;

    private String sign;

    /**
     * getParams hands out this live map and setParams replaces it, so outside changes made after
     * genSign make sign stale.
     */
    private Map<String, Object> params = new HashMap<>(16);

    /**
     * 待加密的扩展信息，不直接序列化
     */
    private final Map<String, Object> extraInfo = new LinkedHashMap<>(16);

    public void addBusinessParams(Map<String, Object> businessParams) {
        if (businessParams != null) {
            // Later values overwrite earlier ones with the same key; a null map is ignored.
            params.putAll(businessParams);
        }
    }

    public void addExtraInfoParams(Map<String, Object> extraInfoParams) {
        if (extraInfoParams != null) {
            extraInfo.putAll(extraInfoParams);
        }
    }

    /**
     * 生成签名：扩展信息加密后写入 params.extraInfo，
     * sign = 私钥加密(md5Hex(按键排序的 k=v&... + timestamp + nonce + token))。可重复调用
     */
    public void genSign() {
        if (!extraInfo.isEmpty()) {
            // Overwrites any business parameter already named extraInfo. With no extra
            // information, params is left as it is.
            params.put("extraInfo", RsaCryptTools.encryptByPrivateKey(JsonUtil.toJson(extraInfo)));
        }
        String urlParam = buildUrlParams(params);
        // Null timestamp, nonce or token join as the text "null". Example: params {b=2, a=1},
        // timestamp "t", nonce "n" and token "k" are signed as md5Hex("a=1&b=2tnk").
        this.sign = RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token));
    }

    private static String buildUrlParams(Map<String, Object> paramMap) {
        // Sorts keys in natural String order, so "B" comes before "a". A null key, which HashMap
        // allows, makes TreeMap throw NullPointerException.
        Map<String, Object> sorted = new TreeMap<>(paramMap);
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iterator = sorted.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            // Values are appended through String.valueOf, so a null value appears as "null" and
            // nested maps appear in their toString form.
            stringBuilder.append(item.getKey()).append('=').append(item.getValue());
            if (iterator.hasNext()) {
                stringBuilder.append('&');
            }
        }
        return stringBuilder.toString();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
