/*
 * Runs as a pooled task that registers one organization with the remote org-init service and
 * records the outcome. executor calls dynSH, which builds a signed request URL through
 * dealParamToURL and buildSignature, posts the organization's name, tax number and ids, and passes
 * the parsed reply to dealResponse. On a reply with Code 200, the returned orgId is stored in the
 * tsate_declare_shinfo row for that tax number. A blank reply, a non-200 code or an exception sets
 * status 3 through update_record, and success sets status 2; either status goes on the newest TBSH
 * declare record and on the organization's tsate_declare_dynsh row. The input map must hold
 * OrgName, OrgTaxNum, OrgId and szyh_org_id.
 */
package kd.taxc.tsate.msmessage.task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.threadpools.Task;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 同步纳税人组织信息，并保存接口返回的组织标识
 */
public class ShSyncTask extends Task<Map<String, Object>> {

    private static Log logger = LogFactory.getLog(ShSyncTask.class);
    private static final String VERSION = "1.0";
    /**
     * The Z is printed as literal text, while dealParamToURL formats the time itself in GMT+08:00.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String FAIL_STATUS = "fail";
    private static final String SUCCESS_STATUS = "success";
    private static final String DYN_SH = "dynsh";
    private static final String TSATE_DECLARE_SHINFO = "tsate_declare_shinfo";

    /**
     * Fields loaded for the declare record; deallog must be among them because uploadLog sets it
     * before the record is saved.
     */
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    private static final String DECLARE_DYNSH = "id,org,nsrsbh,status,channel";

    /**
     * The map given to the constructor; executor ignores its own argument and works on this one.
     */
    private Map<String, Object> param;

    public ShSyncTask(Map<String, Object> param) {
        this.param = param;
    }

    public List<Map<String, Object>> getValue() {
        return null;
    }

    @Override
    public Map<String, Object> executor(Map<String, Object> t) {
        logger.info("开始执行:" + Thread.currentThread().getName());
        Map<String, Object> map = new HashMap<>();
        StringBuilder failedLog = new StringBuilder();
        ApiResult apiResult = null;
        apiResult = dynSH(param, failedLog);
        map.put("apiResult", apiResult);
        map.put("failedLog", failedLog);
        return map;
    }

    /**
     * Exceptions are caught here, so the caller always gets an ApiResult back; after a blank reply
     * or an exception, the records are marked 3 and the ApiResult keeps its default fields.
     */
    private ApiResult dynSH(Map<String, Object> vo, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            StringBuilder reqStringBuilder = new StringBuilder();
            // The URL is built first because it carries the version, timestamp, nonce, access key
            // and signature, while the organization details go into the params map.
            dealParamToURL(vo, reqStringBuilder);
            Map<String, Object> params = new HashMap<>();
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String groupId = configMap.get("cloudcc_access_group_id");
            params.put("GroupId", groupId);
            params.put("OrgName", vo.get("OrgName").toString());
            params.put("OrgTaxNum", vo.get("OrgTaxNum").toString());
            // Nsrdzdah is sent with the same tax number as OrgTaxNum.
            params.put("Nsrdzdah", vo.get("OrgTaxNum").toString());
            // The OrgId sent to the service comes from szyh_org_id, whereas update_record filters
            // by the separate OrgId key.
            params.put("OrgId", vo.get("szyh_org_id").toString());
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, params);
            logger.info(String.format("cloudcc dynUser resonse: %s 登录名 %s", response, vo.get("OrgName").toString()));
            if (StringUtils.isBlank(response)) {
                final String message = ResManager.loadKDString("同步税号任务状态返回为空。,执行失败,纳税人识别号：%s", "ShSyncTask_0", "taxc-tsate-mservice",
                        new Object[]{ vo.get("OrgTaxNum")});
                StringBuilder sb = new StringBuilder();
                sb.append(message);
                update_record("3", vo, sb.toString());
                return apiResult;
            }
            Map<String, Object> responseMap = (Map) JsonUtil.fromJson(response, Map.class);
            apiResult = dealResponse(responseMap, vo, DYN_SH);
        } catch (Exception e) {
        	logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("执行失败，纳税人识别号：%s。", "ShSyncTask_3", "taxc-tsate-mservice", new Object[0]), vo.get("OrgTaxNum"));
            update_record("3", vo, msg);
        }
        return apiResult;
    }

    /**
     * Appends the base URL plus the orgInit path to the builder, and buildSignature then appends
     * the signed query string, giving base/servyou/orgService/orgInit?params.
     */
    private void dealParamToURL(Map<String, Object> vo, StringBuilder reqStringBuilder) throws UnsupportedEncodingException {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("cloudcc_base_url");
        String reqUrl = new StringBuilder(baseUrl).append("/servyou/orgService/orgInit").toString();
        String accessKeyId = configMap.get("cloudcc_access_id");
        reqStringBuilder.append(reqUrl);
        String password = configMap.get("cloudcc_access_password");

        String orgName = vo.get("OrgName").toString();
        String orgTaxNum = vo.get("OrgTaxNum").toString();

        UrlParams urlParams = new UrlParams();
        urlParams.setVersion(VERSION);
        // The timestamp is taken at call time in GMT+08:00, and the nonce is a fresh random UUID
        // for each request.
        urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
        urlParams.setSignatureNonce(UUID.randomUUID().toString());
        urlParams.setAccessKeyID(accessKeyId);
        buildSignature(urlParams, password, reqStringBuilder);
    }

    /**
     * Only a Code of 200 counts as success; String.valueOf makes a numeric 200 and the string
     * "200" compare equal. A null map updates no records and returns an ApiResult with default
     * fields.
     */
    private static ApiResult dealResponse(Map<String, Object> responseMap, Map<String, Object> vo, String string) throws InterruptedException {
        ApiResult apiResult = new ApiResult();
        if (responseMap != null) {
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                // 保存接口返回的组织标识
                DynamicObject[] orgtaxnums = BusinessDataServiceHelper.load(TSATE_DECLARE_SHINFO,
                        "id,org,orgtaxnum,orgid",
                        new QFilter[]{new QFilter("orgtaxnum", "=", vo.get("OrgTaxNum").toString())});
                DynamicObject dy = null;
                // Reuses the first row for this tax number if one exists, otherwise creates a row
                // with a new id, so repeated syncs keep updating one row.
                if (orgtaxnums != null && orgtaxnums.length > 0) {
                    dy = orgtaxnums[0];
                } else {
                    dy = BusinessDataServiceHelper.newDynamicObject(TSATE_DECLARE_SHINFO);
                    dy.set("id", DB.genLongId(TSATE_DECLARE_SHINFO));
                }
                dy.set("org", vo.get("OrgName"));
                dy.set("orgtaxnum", vo.get("OrgTaxNum"));
                // A successful reply is expected to carry both orgId and Message, since both are
                // read with toString.
                dy.set("orgid", responseMap.get("orgId").toString());
                SaveServiceHelper.save(new DynamicObject[]{dy});
                // 成功记录
                update_record("2", vo, responseMap.get("Message").toString());
                apiResult = CustomApiResult.dealResponse(null, responseMap.get("Message").toString(), "3", true);
            } else {
                String msg = String.format(ResManager.loadKDString("同步失败，纳税人识别号：%s。", "ShSyncTask_4", "taxc-tsate-mservice", new Object[0]), vo.get("OrgTaxNum"));
                update_record("3", vo, msg);
                final String message = ResManager.loadKDString("下发任务返回为空", "ShSyncTask_5", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        }
        return apiResult;
    }

    /**
     * @param type     状态
     * @param vo       参数
     * @param message  成功或者失败消息
     */
    private static void update_record(String type, Map<String, Object> vo, String message) {
        // Rows are sorted by createtime descending, so index 0 is the newest TBSH record of the
        // organization; at least one such record must exist.
        DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS,
                new QFilter[]{
                        new QFilter("org", "=", Long.valueOf(vo.get("OrgId").toString()))
                                .and("executetype", "=", "TBSH")},
                "createtime desc");
        load[0].set("executestatus", type);
        load[0].set("org", vo.get("OrgId"));
        // The log is attached before the save below, so the deallog value it sets is saved
        // together with the status.
        uploadLog(new StringBuilder(message), load[0]);
        SaveServiceHelper.save(new DynamicObject[]{load[0]});
        // The organization's dynsh row receives the same status code as the declare record.
        DynamicObject ogs = BusinessDataServiceHelper.loadSingle("tsate_declare_dynsh", DECLARE_DYNSH, new QFilter[]{
                new QFilter("org", "=", Long.valueOf(vo.get("OrgId").toString()))
        });
        ogs.set("status", type);
        SaveServiceHelper.save(new DynamicObject[]{ogs});
    }

    /**
     * Signs the query string built from the params while the signature is still unset, using the
     * MD5 encoding of the password as the key for Md5Utils.getSignature. It then rebuilds the
     * params with the signature included and appends them after a question mark. The order
     * matters: the signature is computed over the params without itself, and only then added to
     * them.
     */
    public static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url) throws UnsupportedEncodingException {
        String urlParam = HttpUtils.buildUrlParams(urlParams);
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
        String signature = Md5Utils.getSignature(urlParam.getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
        urlParams.setSignature(signature);
        url.append("?").append(HttpUtils.buildUrlParams(urlParams));
    }

    /**
     * Only a record with a non-blank id gets a log. The text goes to setLogDetail and, as a UTF-8
     * stream, to the file /taxc/tsate/msg/<id>.txt, and the returned URL is stored in deallog
     * prefixed with FILE:. An IOException is logged only and not rethrown.
     */
    static void uploadLog(StringBuilder log, DynamicObject dynamicObject) {
        try (InputStream is = new ByteArrayInputStream(log.toString().getBytes(StandardCharsets.UTF_8))) {
            String billNo =  dynamicObject.getString("id");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(billNo)) {
                TsateDeclareRecordBusiness.setLogDetail(dynamicObject, log);
                String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("id");
                String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("id") + ".txt", is);
                dynamicObject.set("deallog", "FILE:" + url);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

}
