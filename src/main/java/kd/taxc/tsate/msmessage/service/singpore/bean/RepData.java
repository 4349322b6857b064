/*
 * Holds one parsed reply: the raw text, the data and info objects, returnCode, and a success flag
 * with an error message. parseJsonRep fills these fields and fails the response whenever the
 * httpCode key is present. Subclasses then judge returnCode and call parseInfoErro to build a
 * message. success starts true, and only the parsing code clears it.
 */
package kd.taxc.tsate.msmessage.service.singpore.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

public class RepData {
    private boolean canbeNull = false;
    public boolean isCanbeNull() {
        return canbeNull;
    }

    public void setCanbeNull(boolean canbeNull) {
        this.canbeNull = canbeNull;
    }

    /**
     * Starts as true, so a response counts as successful until some check clears it.
     */
    private Boolean success =true;
    private String erroMsg;
    private String originRep;
    private Object data;
    private String returnCode;
    private Object info;

    public String getOriginRep() {
        return originRep;
    }

    public void setOriginRep(String originRep) {
        this.originRep = originRep;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public Object getInfo() {
        return info;
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public void parseJsonRep(String jsonStr){
        // Invalid JSON makes fastjson throw here; the callers in SingporeApi only call this with a
        // non-empty response.
        JSONObject json = JSON.parseObject(jsonStr);
        JSONObject data = json.getJSONObject("data");
        JSONObject info = json.getJSONObject("info");
        String returnCode = json.getString("returnCode");
        this.originRep=jsonStr;
        this.data=data;
        this.info=info;
        this.returnCode=returnCode;
        // The presence of httpCode alone marks failure, whatever returnCode says. For example,
        // httpMessage Unauthorized, httpCode 401 and moreInformation x give Unauthorized(401)x,
        // and a missing part is appended as null.
        if(json.containsKey("httpCode")){
            String httpMsg = json.getString("httpMessage");
            String moreInformation = json.getString("moreInformation");
            String httpCode = json.getString("httpCode");
            StringBuilder erroSb = new StringBuilder();
            erroSb.append(httpMsg).append("(").append(httpCode).append(")").append(moreInformation);
            setErroMsg(erroSb.toString());
            setSuccess(false);
        }

    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErroMsg() {
        return erroMsg;
    }

    public void setErroMsg(String erroMsg) {
        this.erroMsg = erroMsg;
    }

    /**
     * Writes message(messageCode) only when both are non-empty, then field->message. for each
     * non-null entry of fieldInfoList. For example, message Invalid, messageCode E1 and one entry
     * with field a and message b give Invalid(E1)a->b. When nothing usable is found, the fixed
     * English fallback is returned, so the result is never empty.
     */
    protected String parseInfoErro(){
        StringBuilder erro = new StringBuilder();
        // Throws ClassCastException if setInfo stored something other than a JSONObject.
        JSONObject infoJson = (JSONObject) getInfo();
        if(infoJson !=null){
            String mssageCode = infoJson.getString("messageCode");
            String infoMsg = infoJson.getString("message");
            if(StringUtils.isNotEmpty(mssageCode)&&StringUtils.isNotEmpty(infoMsg)){
                erro.append(infoMsg).append("(").append(mssageCode).append(")");
            }
            JSONArray fieldInfo =  infoJson.getJSONArray("fieldInfoList");
            if(fieldInfo!=null){
                for(int i =0;i<fieldInfo.size();i++){
                    JSONObject fieldJson = fieldInfo.getJSONObject(i);
                    if(fieldJson !=null){
                        String field =fieldJson.getString("field");
                        String fieldMsg =fieldJson.getString("message");
                        erro.append(field).append("->").append(fieldMsg).append(".");
                    }
                }
            }
        }
        if(StringUtils.isEmpty(erro.toString())){
            erro.append("No valid error message was obtained.");
        }
        return erro.toString();
    }
}
