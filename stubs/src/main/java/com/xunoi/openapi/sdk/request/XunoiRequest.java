// Stand-in for the XN customs open-API SDK request bean com.xunoi.openapi.sdk.request.XunoiRequest.
package com.xunoi.openapi.sdk.request;

import java.util.Map;

public class XunoiRequest {

    private String version;
    private String name;
    private String timestamp;
    private Map<String, Object> param;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
