// Stand-in for the XN customs open-API SDK response bean com.xunoi.openapi.sdk.response.XunoiResponse
// (code "0" = the call went through; data = the business answer as JSON text).
package com.xunoi.openapi.sdk.response;

public class XunoiResponse {

    public static final String SUCCESS_CODE = "0";

    private String code;
    private String msg;
    private Object data;

    public XunoiResponse() {
    }

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
