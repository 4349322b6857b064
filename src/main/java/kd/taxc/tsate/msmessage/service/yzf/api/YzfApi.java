/*
 * Wraps three remote report-task endpoints. startLbjc and startJkjgxx post a parameter map to a
 * relative path through YzfRequest.doPost. queryTaskStatus instead builds a full GET URL from the
 * configured base URL and sends the app code as a header. Each method hands the raw response text
 * to a fresh RepData, so callers read code, message and result from it, or re-parse the same text
 * into a subclass with RepHelper.
 */
package kd.taxc.tsate.msmessage.service.yzf.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequest;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepData;

public class YzfApi {
	private static Log logger = LogFactory.getLog(YzfApi.class);
	
	/**
	 * All four values go into the map as given, nulls included, and the response is parsed
	 * whatever its code.
	 */
	public static RepData startLbjc(String qyid, Integer kjnd, Integer kjqj, String areaCode) {
        String url = "/open/api/report/task/declareMissCheck";
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("qyid", qyid);
        param.put("kjnd", kjnd);
        param.put("kjqj", kjqj);
        param.put("areaCode", areaCode);
        String rep = YzfRequest.doPost(url, param);
        RepData data = new RepData();
        data.parse(rep);
        return data;
    }
	
	public static RepData queryTaskStatus(String qyid, int kjnd, int kjqj, String sbbmc,String nsqxdm,String  type){
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("qyid", qyid);
		paramMap.put("kjnd",kjnd);
		paramMap.put("kjqj",kjqj);
		// sbbmc and nsqxdm are sent only when non-empty, while qyid, kjnd, kjqj and type are
		// always put into the map.
		if(StringUtils.isNotEmpty(sbbmc)){
			paramMap.put("sbbmc",sbbmc);
		}
		if(StringUtils.isNotEmpty(nsqxdm)){
			paramMap.put("nsqxdm",nsqxdm);
		}
		paramMap.put("type",type);
		String urlParam = buildUrlParams(paramMap);
		Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
		String appCode = configMap.get("yzf_app_Code");
		String baseUrl = configMap.get("yzf_base_url");
		// The URL is baseUrl, then the query path, then the string from buildUrlParams; the same
		// map is also passed to doGet.
		String url = new StringBuilder(baseUrl).append("/open/api/report/task/query").append("?").append(urlParam).toString();
		Map<String,String> httpHeader = new HashMap<>();
		httpHeader.put("appCode",appCode);
		String response = YzfRequest.doGet(url, httpHeader, paramMap);
		logger.info("yzf查询企业申报状态结果："+response);
		RepData data = new RepData();
		data.parse(response);
		return data;
	}
	/**
	 * Joins entries as key=value pairs separated by '&', e.g. {a=1, b=x} gives "a=1&b=x". The
	 * order follows HashMap iteration rather than insertion order, and an empty map gives "".
	 */
	private static String buildUrlParams(Map<String, Object> paramMap) {
		StringBuilder stringBuilder = new StringBuilder();
		Iterator<Map.Entry<String, Object>> iterator = paramMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> item = iterator.next();
			stringBuilder.append(item.getKey()).append('=').append(item.getValue());
			if (iterator.hasNext()) {
				stringBuilder.append('&');
			}
		}
		return stringBuilder.toString();
	}

	public static RepData startJkjgxx(String qyid, Integer kjnd, Integer kjqj) {
        String url = "/open/api/report/task/payment/info";
        Map<String, Object> param = new HashMap<String, Object>(8);
        param.put("qyid", qyid);
        param.put("kjnd", kjnd);
        param.put("kjqj", kjqj);
        String rep = YzfRequest.doPost(url, param);
        RepData data = new RepData();
        data.parse(rep);
        return data;
    }

}
