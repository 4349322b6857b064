/*
 * Calls the SZYH declaration-items service. Each call first builds a freshly signed address from
 * the common configuration (cloudcc_base_url plus a timestamp, nonce and access id), then posts a
 * body naming the group, organization, taxpayer, task type and month. The data query goes through
 * SzyhRequest and returns the reply as text. The file query posts directly through HttpUtil and
 * returns raw bytes. Errors never escape either method: blank replies, supplier error JSON and
 * exceptions all become ApiResult.fail.
 */
package kd.taxc.tsate.msmessage.service.szyh.api;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.time.DateFormatUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;
import kd.taxc.tsate.msmessage.task.ShSyncTask;

/**
 * 税友云申报事项接口：地址与签名方式同组织同步（cloudcc_base_url + 签名查询串）
 */
public class SzyhApi {

    private static final Log logger = LogFactory.getLog(SzyhApi.class);

    private static final String VERSION = "1.0";

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final String DATA_QUERY_PATH = "/servyou/declareService/declareDataQuery";

    private static final String FILE_QUERY_PATH = "/servyou/declareService/declareFileQuery";

    /**
     * 申报事项数据查询，data 为接口返回的 JSON 文本 {Code, Message, Data:[...]}
     */
    public static ApiResult declareDataQuery(String taskType, String nsrsbh, String month) {
        try {
            // Built on every call, so each request carries a new timestamp and nonce.
            String url = buildSignedUrl(DATA_QUERY_PATH);
            String response = SzyhRequest.doPost(url, null, buildBody(taskType, nsrsbh, month, null));
            logger.info("szyh declareDataQuery nsrsbh={} response={}", nsrsbh, response);
            // A reply that is only whitespace counts as empty; any non-blank text is passed on
            // unchecked, so the caller must read Code and Message itself.
            if (StringUtils.isBlank(response)) {
                return ApiResult.fail(ResManager.loadKDString("税友云申报事项查询接口返回为空。", "SzyhApi_0", "taxc-tsate-mservice", new Object[0]));
            }
            return ApiResult.success(response);
        } catch (Exception e) {
            logger.error("szyh declareDataQuery error={}", ExceptionUtils.getExceptionStackTraceMessage(e));
            // Any exception, including one raised while signing the address, is logged and
            // returned as a failure carrying only the exception message.
            return ApiResult.fail(e.getMessage());
        }
    }

    /**
     * 申报事项截图文件查询，成功时 data 为 zip 字节；接口返回 JSON（错误信息）时为失败
     */
    public static ApiResult declareFileQuery(String taskType, String nsrsbh, String month, String fileType) {
        try {
            String url = buildSignedUrl(FILE_QUERY_PATH);
            byte[] bytes = HttpUtil.doPostForBytes(url, null, buildBody(taskType, nsrsbh, month, fileType));
            if (bytes == null || bytes.length == 0) {
                return ApiResult.fail(ResManager.loadKDString("税友云文件查询接口返回为空。", "SzyhApi_1", "taxc-tsate-mservice", new Object[0]));
            }
            // A reply starting with '{' is treated as JSON error text, not file data. For example,
            // {"Message":"no data"} fails with "no data", while other first bytes are returned as
            // success. If the JSON has no Message, the failure message is null.
            if (bytes[0] == '{') {
                JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
                // A JSON parse error here falls into the catch below and is also reported as a
                // failure.
                return ApiResult.fail(json.getString("Message"));
            }
            return ApiResult.success(bytes);
        } catch (Exception e) {
            logger.error("szyh declareFileQuery error={}", ExceptionUtils.getExceptionStackTraceMessage(e));
            return ApiResult.fail(e.getMessage());
        }
    }

    /**
     * The body sent as a map by both queries. Month and taskType are sent exactly as passed,
     * without any check.
     */
    private static Map<String, Object> buildBody(String taskType, String nsrsbh, String month, String fileType) {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        Map<String, Object> params = new HashMap<>(8);
        params.put("GroupId", configMap.get("cloudcc_access_group_id"));
        params.put("OrgId", getSzyhOrgId(nsrsbh));
        params.put("OrgTaxNum", nsrsbh);
        params.put("TaskType", taskType);
        params.put("Month", month);
        // Only the file query passes a fileType; the data query passes null, so its body has no
        // FileType key.
        if (fileType != null) {
            params.put("FileType", fileType);
        }
        return params;
    }

    /**
     * 组织同步时保存的税友云组织标识，未同步返回空串
     */
    private static String getSzyhOrgId(String nsrsbh) {
        // Takes the first row found for the taxpayer number; if several rows match, which one
        // comes first is not controlled here.
        DynamicObject[] infos = BusinessDataServiceHelper.load("tsate_declare_shinfo", "id,orgtaxnum,orgid",
                new QFilter[]{new QFilter("orgtaxnum", "=", nsrsbh)});
        if (infos != null && infos.length > 0 && infos[0].getString("orgid") != null) {
            return infos[0].getString("orgid");
        }
        // Also returned when the row exists but orgid is null, so the request is sent with an
        // empty OrgId rather than failing.
        return "";
    }

    private static String buildSignedUrl(String path) throws UnsupportedEncodingException {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("cloudcc_base_url");
        String password = configMap.get("cloudcc_access_password");
        UrlParams urlParams = new UrlParams();
        urlParams.setVersion(VERSION);
        // The timestamp is formatted in the GMT+08:00 zone with the fixed pattern above.
        urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
        // A random UUID per call gives each signed address its own nonce.
        urlParams.setSignatureNonce(UUID.randomUUID().toString());
        urlParams.setAccessKeyID(configMap.get("cloudcc_access_id"));
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        // The address builder is passed in, and its content after this call is the URL returned,
        // including whatever the signing step wrote into it.
        ShSyncTask.buildSignature(urlParams, password, url);
        return url.toString();
    }
}
