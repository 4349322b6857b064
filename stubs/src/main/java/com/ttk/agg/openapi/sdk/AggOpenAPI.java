// Stand-in for the QXY aggregation open-API SDK client com.ttk.agg.openapi.sdk.AggOpenAPI: a thin HTTP client.
// rest(path, json, timeout) POSTs the JSON text to apiHost + path (Content-Type application/json, headers
// "appKey"/"appSecret" carry the credentials; no signature) and returns the answer parsed as a fastjson
// JSONObject, or null when the host cannot be reached or the answer is empty or not a JSON object.
package com.ttk.agg.openapi.sdk;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.dispatch.HostHttp;

public class AggOpenAPI {

    private final String apiHost;
    private final String appKey;
    private final String appSecret;

    public AggOpenAPI(String apiHost, String appKey, String appSecret) {
        this.apiHost = apiHost;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getApiHost() {
        return apiHost;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public JSONObject rest(String path, String jsonBody, int timeoutMillis) {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("appKey", appKey);
        headers.put("appSecret", appSecret);
        try {
            String text = HostHttp.post(HostHttp.join(apiHost, path), headers, jsonBody, timeoutMillis);
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            Object parsed = JSON.parse(text);
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (Exception e) {
            System.err.println("AggOpenAPI " + path + " failed: " + e);
            return null;
        }
    }
}
