/*
 * Builds the requests for the declaration list and declaration detail queries and turns the
 * replies into response beans. queryBgdCkList and queryBgdCk each build a JSON filter and pass it
 * to req. On an unsuccessful reply they copy only its code and message; otherwise they parse the
 * returned data string. req URL-encodes the JSON and sends it through the SDK's EncryptClient with
 * the org's keys and a Shanghai timestamp. In mock mode it instead returns data read from
 * configuration.
 */
package kd.taxc.tsate.msmessage.service.xn.api;

import com.alibaba.fastjson.JSONObject;
import com.xunoi.openapi.sdk.client.EncryptClient;
import com.xunoi.openapi.sdk.request.XunoiRequest;
import com.xunoi.openapi.sdk.response.XunoiResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.service.xn.bean.BgdCkDetailRep;
import kd.taxc.tsate.msmessage.service.xn.bean.BgdCkListRep;
import kd.taxc.tsate.msmessage.service.xn.bean.XnAuthInfo;

public class XnApi {

    private static Log logger = LogFactory.getLog(XnApi.class);

    /**
     * The date filter depends on dateType: "gxrq" sends update-time bounds, "sbrq" the ddate
     * bounds and "ckrq" the iedate bounds. Any other value sends no date range. The page number is
     * passed through unchanged, and the caller starts it at 1.
     */
    public static BgdCkListRep queryBgdCkList(XnAuthInfo auth, String dateType, Date ssqq, Date ssqz, String jgZt, String bgdNo, int page, boolean mock) {
        String name = "queryBgdDyCkPageList";
        JSONObject json = new JSONObject();
        if ("gxrq".equals(dateType)) {
            json.put("updatetimeks", DateUtils.format(ssqq));
            json.put("updatetimejs", DateUtils.format(ssqz));
        } else if ("sbrq".equals(dateType)) {
            json.put("ddateks", DateUtils.format(ssqq));
            json.put("ddatejs", DateUtils.format(ssqz));
        } else if ("ckrq".equals(dateType)) {
            json.put("iedateks", DateUtils.format(ssqq));
            json.put("iedatejs", DateUtils.format(ssqz));
        }
        // Only jgZt "1" adds the fixed status filter; any other value, null included, leaves
        // status unfiltered.
        if ("1".equals(jgZt)) {
            json.put("cusdecstatus", "10");
        }

        // A null or empty number adds no entryid filter, so only the dates and status narrow the
        // query.
        if (StringUtils.isNotEmpty(bgdNo)) {
            json.put("entryid", bgdNo);
        }
        // Each page is capped at 100 rows; the caller stops paging once a page parses to an empty
        // list.
        json.put("pageNum", page);
        json.put("pageSize", 100);

        XunoiResponse xnrep = req(auth, name, json.toJSONString(), mock);
        BgdCkListRep rep = new BgdCkListRep();
        if (!xnrep.isSuccess()) {
            rep.setCode(xnrep.getCode());
            rep.setMsg(xnrep.getMsg());
        } else {
            rep.parse((String) xnrep.getData());
        }
        return rep;
    }


    /**
     * The number is sent as cusciqno and matches the cusCiqNo values that the list query returns.
     */
    public static BgdCkDetailRep queryBgdCk(XnAuthInfo auth, String bgdNo, boolean mock) {
        String name = "queryBgdDyCk";
        JSONObject json = new JSONObject();
        json.put("cusciqno", bgdNo);
        XunoiResponse xnrep = req(auth, name, json.toJSONString(), mock);
        BgdCkDetailRep rep = new BgdCkDetailRep();
        if (!xnrep.isSuccess()) {
            rep.setCode(xnrep.getCode());
            rep.setMsg(xnrep.getMsg());
        } else {
            rep.parse((String) xnrep.getData());
        }
        return rep;
    }


    /**
     * The host comes from the xn_host setting, and the app key, secret and public key come from
     * auth, so a null auth fails here with a NullPointerException.
     */
    public static XunoiResponse req(XnAuthInfo auth, String name, String jsonStr, boolean mock) {
        logger.info("{} 请求接口：{}-{}", mock, name, jsonStr);
        Map<String, Object> param = new HashMap<>(8);
        String url = TsateCommonConfig.getInstance().getPramSettingValue("xn_host");
        String publicKey = auth.getPk();
        String appKey = auth.getAppk();
        String secret = auth.getSeck();
        String version = "1.0";
        EncryptClient encryptClient = new EncryptClient(url, appKey, secret,publicKey);
        XunoiRequest requests = new XunoiRequest();
        requests.setVersion(version);
        requests.setParam(param);
        requests.setName(name);
        requests.setTimestamp(getTime());
        try {
            // The JSON is URL-encoded before it goes under "data", so {"pageNum":1} is sent as
            // %7B%22pageNum%22%3A1%7D. Java always supports UTF-8, so the catch does not fire in
            // practice.
            jsonStr = URLEncoder.encode(jsonStr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        param.put("data", jsonStr);
        param.put("app_key", appKey);
        XunoiResponse response;
        // Mock mode makes no network call. It returns code "0" with data from the setting named
        // after the endpoint, such as xn_mock_queryBgdDyCk.
        if (mock) {
            response = new XunoiResponse();
            response.setCode("0");
            String mockdata = TsateCommonConfig.getInstance().getPramSettingValue("xn_mock_" + name);
            response.setData(mockdata);
        } else {
            response = encryptClient.execute(requests);
        }
        logger.info("{} 接口返回{}：{}", mock, name, JSONObject.toJSONString(response));
        return response;
    }

    /**
     * Formats the current time in Asia/Shanghai whatever the server's zone, so 00:30 UTC becomes
     * 08:30. The pattern ends with a space, which appears in every timestamp.
     */
    public static String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String now = sdf.format(new Date());
        return now;
    }
}
