/*
 * Calls the authentication and return-submission endpoints under the configured iras_api_url
 * through the platform's integration service, and wraps each reply in a RepData subclass. Every
 * public method builds a URL and gets a fresh header map from buildHead. It then sends either a
 * GET through getReq or a JSON POST through jsonReq, and both end in invokeService, which
 * dispatches by apicode to IscApicService.invokeScriptApi2. An empty or failed call yields a
 * response object with success false and a fixed message, without any parsing. Only the submit
 * methods pass an access token to buildHead and write an ApiLog record.
 */
package kd.taxc.tsate.msmessage.service.singpore.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.log.ApiLog;
import kd.taxc.tsate.business.log.ApiLogService;
import kd.taxc.tsate.business.log.LogCfgEnum;
import kd.taxc.tsate.msmessage.service.singpore.bean.AccesstokenRepData;
import kd.taxc.tsate.msmessage.service.singpore.bean.AuthRepData;
import kd.taxc.tsate.msmessage.service.singpore.bean.F5F8SubmitRepData;

public class SingporeApi {
    private static final Log logger = LogFactory.getLog(SingporeApi.class);

    private static Map<String,String> buildHead(){
        return buildHead(null);
    }
    /**
     * Builds a new mutable map on each call, so jsonReq can add Content-Type without affecting any
     * other request. Client id and secret are read from the parameter settings keys iras_clinetid
     * and iras_secret on every call. access_token is added only when the given token is non-empty,
     * and the no-argument overload never passes one.
     */
    private static Map<String,String> buildHead(String accesstoken){
        Map<String,String> header = new HashMap<>(8);
        String clientId = TsateCommonConfig.getInstance().getPramSettingValue("iras_clinetid");
        String secret = TsateCommonConfig.getInstance().getPramSettingValue("iras_secret");
        header.put("X-IBM-Client-Id",clientId);
        header.put("X-IBM-Client-Secret",secret);
        if(StringUtils.isNotEmpty(accesstoken)){
            header.put("access_token",accesstoken);
        }
        return header;
    }
    /**
     * Requests the CorpPass login URL by GET, with the four values inserted into the query string
     * as given. For example, scope a, callback b, taxagent true and state s give
     * scope=a&callback_url=b&tax_agent=true&state=s, which is appended after /? on the
     * CorpPassAuth path.
     */
    public static AuthRepData corpPassAuth(String scope,String callbackUrl,Boolean taxagent,String state){
        String paramsTemp="scope=%1s&callback_url=%2s&tax_agent=%3s&state=%4s";
        String params = String.format(paramsTemp,scope,callbackUrl,taxagent,state);
        String irasHost = TsateCommonConfig.getInstance().getPramSettingValue("iras_api_url")+"/Authentication/CorpPassAuth";
        String url = irasHost.endsWith("/")?irasHost+params:irasHost +"/?"+params;
        // The query string travels inside url; the GET carries no body.
        String jsonRep= getReq(params,buildHead(),"kd_taxc_iras_loginurl",url);
        AuthRepData rep = new AuthRepData();
        // An empty result means the service returned nothing, or the call threw and was logged.
        // Parsing is skipped and the response is marked failed instead.
        if(StringUtils.isEmpty(jsonRep)){
            rep.setSuccess(false);
            rep.setErroMsg("请求结果为空，请联系技术人员分析");
        }else{
            rep.parseJsonRep(jsonRep);
        }
        return rep;
    }
    /**
     * Posts scope, callback_url, code and state as a single JSON object to CorpPassToken.
     * AccesstokenRepData then accepts returnCode 10 or 20 and reads the token from data.token.
     */
    public static AccesstokenRepData corppassAccesstoken(String scope,String callbackUrl,String code,String state){
        String url = TsateCommonConfig.getInstance().getPramSettingValue("iras_api_url")+"/Authentication/CorpPassToken";
        JSONObject json = new JSONObject();
        json.put("scope",scope);
        json.put("callback_url",callbackUrl);
        json.put("code",code);
        json.put("state",state);
        String jsonRep= jsonReq(json.toJSONString(),buildHead(),"kd_taxc_iras_getaccesstoken",url);
        AccesstokenRepData rep = new AccesstokenRepData();
        if(StringUtils.isEmpty(jsonRep)){
            rep.setSuccess(false);
            rep.setErroMsg("请求结果为空，请联系技术人员分析");
        }else{
            rep.parseJsonRep(jsonRep);
        }
        return rep;
    }
    /**
     * Posts the prepared return JSON unchanged, with the access token in the header. After
     * parsing, the URL, request body and raw response are written to the API log under the key
     * taskrecordId-<id>, for failed calls as well as successful ones.
     */
    public static F5F8SubmitRepData submitF7ReturnCorpPass(String bwJsonStr, String accessToken,Long taskRecordId){
        String url = TsateCommonConfig.getInstance().getPramSettingValue("iras_api_url")+"/gst/submitF7ReturnCorpPass";
        String jsonRep= jsonReq(bwJsonStr,buildHead(accessToken),"kd_taxc_iras_declare",url);
        F5F8SubmitRepData rep = new F5F8SubmitRepData();
        if(StringUtils.isEmpty(jsonRep)){
            rep.setSuccess(false);
            rep.setErroMsg("请求结果为空，请联系技术人员分析");
        }else{
            rep.parseJsonRep(jsonRep);
        }
        ApiLog log = ApiLogService.genLog(LogCfgEnum.SingaporeSubmit,"taskrecordId-"+taskRecordId,url,bwJsonStr,jsonRep,taskRecordId);
        ApiLogService.writeLog(log);
        return rep;
    }

    /**
     * Same steps as submitF7ReturnCorpPass; only the path under /gst differs, here
     * submitformcs_UA.
     */
    public static F5F8SubmitRepData submitCitReturnCorpPass(String bwJsonStr, String accessToken,Long taskRecordId){
        String url = TsateCommonConfig.getInstance().getPramSettingValue("iras_api_url")+"/gst/submitformcs_UA";
        String jsonRep= jsonReq(bwJsonStr,buildHead(accessToken),"kd_taxc_iras_declare",url);
        F5F8SubmitRepData rep = new F5F8SubmitRepData();
        if(StringUtils.isEmpty(jsonRep)){
            rep.setSuccess(false);
            rep.setErroMsg("请求结果为空，请联系技术人员分析");
        }else{
            rep.parseJsonRep(jsonRep);
        }
        ApiLog log = ApiLogService.genLog(LogCfgEnum.SingaporeSubmit,"taskrecordId-"+taskRecordId,url,bwJsonStr,jsonRep,taskRecordId);
        ApiLogService.writeLog(log);
        return rep;
    }
    /**
     * Same steps again against submitF5F8ReturnCorpPass. All three submit methods use apicode
     * kd_taxc_iras_declare and parse the reply with F5F8SubmitRepData.
     */
    public static F5F8SubmitRepData submitF5F8ReturnCorpPass(String bwJsonStr, String accessToken,Long taskRecordId){
        String url = TsateCommonConfig.getInstance().getPramSettingValue("iras_api_url")+"/gst/submitF5F8ReturnCorpPass";
        String jsonRep= jsonReq(bwJsonStr,buildHead(accessToken),"kd_taxc_iras_declare",url);
        F5F8SubmitRepData rep = new F5F8SubmitRepData();
        if(StringUtils.isEmpty(jsonRep)){
            rep.setSuccess(false);
            rep.setErroMsg("请求结果为空，请联系技术人员分析");
        }else{
            rep.parseJsonRep(jsonRep);
        }
        ApiLog log = ApiLogService.genLog(LogCfgEnum.SingaporeSubmit,"taskrecordId-"+taskRecordId,url,bwJsonStr,jsonRep,taskRecordId);
        ApiLogService.writeLog(log);
        return rep;
    }

    /**
     * Any exception is logged at info level with its stack trace and then swallowed. The method
     * returns null, so the caller's empty check reports the failure.
     */
    private static String getReq(String  formedStr,Map<String,String> header, String apicode, String url){
        String rep =null;
        try {
            rep= invokeServiceGet(header,apicode,url);
        } catch (Exception e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return rep;
    }
    /**
     * Adds Content-Type to the caller's header map before sending; exceptions are handled the same
     * way as in getReq.
     */
    private static String jsonReq(String jsonStr,Map<String,String> header, String apicode, String url){
        header.put("Content-Type","application/json");
        String rep =null;
        try {
            rep= invokeServiceJson(jsonStr,header,apicode,url);
        } catch (Exception e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return rep;
    }

    private static String invokeServiceJson(String json,Map<String,String> head, String apiCode,String url) {
        return invokeService(null,null,json,head,"post",apiCode,url);
    }

    private static String invokeServiceGet(Map<String,String> head, String apiCode, String url) {
        return invokeService(null,null,null,head,"get",apiCode,url);
    }

    /**
     * Packs every request part into the parameter map that the dispatched script API reads. Parts
     * that are not used are put as null, and url is put only when it is non-null. The result's
     * toString becomes the response text, and a null result becomes an empty string so that
     * callers report an empty response.
     */
    private static String invokeService(String formedParams, String xmlBody, String jsonBody, Map<String,String> header, String method, String apiCode,String url)  {
        Map<String,Object> param = new HashMap<>();
        param.put("xmlbody",xmlBody);
        param.put("jsonbody",jsonBody);
        param.put("formedParams",formedParams);
        param.put("header",header);
        param.put("method",method);
        if(url !=null){
            param.put("url",url);
        }
        // the header carries the client secret and access token, keep it out of the log
        Map<String,Object> logParam = new HashMap<>(param);
        // Removing the header from the copy leaves it in param, which is still sent to the
        // dispatched service.
        logParam.remove("header");
        logger.info("请求开始，参数-{}",JSON.toJSONString(logParam));
        // Runs the API named by apiCode in the isc application's iscb service, passing taxc-tsate
        // as the third argument.
        Object result=DispatchServiceHelper.invokeBizService("isc","iscb","IscApicService","invokeScriptApi2",new Object[]{apiCode,param,"taxc-tsate"});
        if(result==null) {
            logger.error("请求数据返回空，参数-{}",JSON.toJSONString(logParam));
            return "";
        }
        logger.info("请求结束，参数-{}",result.toString());
        return result.toString();
    }
}
