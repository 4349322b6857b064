/*
 * Sends HTTP POST requests to the provider's open-service endpoints and, for each request,
 * resolves which integration script code applies by exact lookup of the URL path in a fixed table.
 * Callers use the static doPost overloads, which hand the call to one shared instance created at
 * class load; the inherited post flow then uses the overrides here for the display name, the
 * switch name, the script code and the raw HTTP send. The path table is filled during class
 * initialization, so it is complete before any static doPost can run.
 */
package kd.taxc.tsate.msmessage.service.zwy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.msmessage.service.AbstractIscRequest;

@SuppressWarnings(value = "unchecked")
public class ZwyRequest extends AbstractIscRequest {
    Log logger = LogFactory.getLog(ZwyRequest.class);
    private static ZwyRequest req = new ZwyRequest();
    /**
     * Keys are bare URL paths with no host or query, and lookups need an exact match, so
     * "/taxopenservice/auto-tax/tax-info/get" and "/taxopenservice/auto-tax/tax-info/get/state"
     * resolve to different codes with no prefix matching.
     */
    private static Map<String, String> pathToCodeMap = new HashMap<>(16);

    static {
        /* ------------- 账无忧接口脚本 Code 全量定义开始 --------------*/
        // 1. 获取 TOKEN
        pathToCodeMap.put("/taxopenservice/auth/token/get", "script_zwy_token");
        // 2. 保存账无忧
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/save/with-data", "script_zwy_withdata");
        // 3. 新建公司信息
        pathToCodeMap.put("/taxopenservice/auto-tax/company/save", "script_zwy_saveqyxx");
        // 4. 账无忧提交申报
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/submit", "script_zwy_declare");
        // 5. 账无忧申报缴款
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/debit", "script_zwy_pay");
        // 6. 账无忧获取申报状态
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/state", "script_zwy_query");
        // 7. 企业校验基础校验
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-company/verify", "script_zwy_verify");
        // 8. 获取机器校验企业缺省值数据
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/qc-taxdata", "script_zwy_gettaxqcdata");
        // 9. 保存校验企业缺省值数据
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/obtain_qc", "script_zwy_obtainqc");
        // 10. 获取机器校验新开企业截图
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-company/screenshot/get", "script_zwy_screenshotget");
        // 11. 保存机器校验新开企业截图
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/screenshot", "script_zwy_screenshot");
        // 12. 获取机器校验申报数据
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/taxdata", "script_zwy_gettaxdata");
        // 13. 保存机器校验账无忧申报数据
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/obtain-history", "script_zwy_obtainhistory");
        // 14. 获取机器校验申报pdf
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/data/pdf", "script_zwy_datapdf");
        // 15. 查询申报事项信息-轮询获取查询结果
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/search/result", "script_zwy_searchresult");
        // 16. 获取税源上报完税证明stream
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/tax/prove", "script_zwy_taxprove");
        // 17. 账无忧查询
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get", "script_zwy_get");
        // 18. 查询机器校验首页菜单红点信息
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/home/information", "script_zwy_queryhomeinfo");
        // 19. 查询批准信息 start
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/get/approvedInfos", "script_zwy_approvedinfos");
        // 20. 查询批准信息task
        pathToCodeMap.put("/taxopenservice/auto-tax/tax-info/approvedInfos", "script_zwy_approvedinfos_task");
        // --------------申报事项下载-----------------
        pathToCodeMap.put("/taxopenservice/auto-tax/tax/startTaxListTask", "script_zwy_starttaxlisttask");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax/getTaskStatus", "script_zwy_gettaskstatus");
        pathToCodeMap.put("/taxopenservice/auto-tax/tax/getTaxList", "script_zwy_gettaxlist");
        /* ------------- 账无忧接口脚本 Code 全量定义结束 --------------*/
    }

    @Override
    protected String name() {
        // Localized display name, loaded from resource key ZwyRequest_0 of taxc-tsate-mservice
        // with the Chinese text as fallback.
        return ResManager.loadKDString("账无忧","ZwyRequest_0","taxc-tsate-mservice", new Object[0]);
    }

    @Override
    protected boolean getIscSwitch() {
        // The switch name is passed to the inherited querySwitch, whose result decides what this
        // method returns.
        String name = "ISC_SWITCH_ZWY";
        return querySwitch(name);
    }

    @Override
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        // The HttpUtil overload is chosen by the runtime type of the body: a String is posted as
        // is, and anything else is cast to Map, so a body of any other type fails with
        // ClassCastException.
        if(body instanceof String){
            return HttpUtil.doPost(url,headers,(String)body);
        }
        return HttpUtil.doPost(url,headers,(Map)body);
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        String apiCode = null;
        try {
            URL netUrl = new URL(url);
            String path = netUrl.getPath();
            apiCode = pathToCodeMap.get(path);
        } catch (MalformedURLException e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error("请求url转换类型错误："+ url);
        }
        // Reached with a null code either after a malformed URL or after a path that is not in the
        // table; both cases are logged and null is returned to the caller.
        if(apiCode == null){
            logger.error("未正确获取到集成云apicode："+ url);
        }
        return apiCode;
    }

    public static String doPost(String url,Map<String,String> headers,String body){
        // Both overloads share the static req instance and return the string form of whatever the
        // inherited post produces for the body or parameter map.
        Object data = req.post(url, headers, body);
        return data.toString();
    }

    public static String doPost(String url,Map<String,String> headers,Map<String,Object> params){
        Object data = req.post(url, headers, params);
        return data.toString();
    }

}
