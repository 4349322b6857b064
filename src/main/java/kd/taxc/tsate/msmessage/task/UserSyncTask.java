/*
 * Runs as a pool task that posts one user's number, org and earlier user id to the user-init
 * endpoint and records the outcome. executor calls dynUser, which builds a signed URL in
 * dealParamToURL, posts the parameters and hands the parsed JSON to dealResponse. On code "200"
 * the returned userId is saved to the user-info row for that number and status "2" is written; a
 * blank response, another code or an exception writes status "3" with a message. updateRecord puts
 * that status on the newest matching sync record and on all of the user's dynuser rows, and the
 * caller gets both the ApiResult and the failure text.
 */
package kd.taxc.tsate.msmessage.task;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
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
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.threadpools.Task;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 同步平台用户，并保存接口返回的用户标识
 */
public class UserSyncTask extends Task<Map<String, Object>> {

    private static Log logger = LogFactory.getLog(UserSyncTask.class);
    private static final String VERSION = "1.0";
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String USER_PATH = "/servyou/userService/userInit";
    private static final String TSATE_DECLARE_USERINFO = "tsate_declare_userinfo";
    /** 同步用户任务类型 */
    private static final String EXECUTE_TYPE = "TBYH";

    /**
     * Fields loaded for sync records, including the executestatus that updateRecord writes.
     */
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    private static final String DECLARE_DYNUSER = "id,user,status,channel,createtime,creator";

    /**
     * Set once in the constructor and read by dynUser for the request and by updateRecord for
     * every status write.
     */
    private Map<String, Object> param;

    /**
     * param: UserName (user number), OrgId, UserId (the user's id from an earlier sync, or ""),
     * deallog (the user's id or number, as written on the user's sync record).
     */
    public UserSyncTask(Map<String, Object> param) {
        this.param = param;
    }

    @Override
    public Map<String, Object> executor(Map<String, Object> t) {
        logger.info("开始执行:" + Thread.currentThread().getName());
        // The result map always holds both keys; failedLog stays empty when the sync succeeds.
        Map<String, Object> map = new HashMap<>();
        StringBuilder failedLog = new StringBuilder();
        ApiResult apiResult = dynUser(param, failedLog);
        map.put("apiResult", apiResult);
        map.put("failedLog", failedLog);
        return map;
    }

    private ApiResult dynUser(Map<String, Object> vo, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            StringBuilder reqStringBuilder = new StringBuilder();
            // The URL is built anew on each call, with a new timestamp and nonce, before the body
            // parameters are assembled.
            dealParamToURL(reqStringBuilder);
            Map<String, Object> params = new HashMap<>();
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            params.put("GroupId", configMap.get("cloudcc_access_group_id"));
            params.put("UserName", String.valueOf(vo.get("UserName")));
            // A null OrgId or UserId is sent as an empty string, while UserName goes through
            // String.valueOf, so a missing name is sent as the text "null".
            params.put("OrgId", vo.get("OrgId") == null ? "" : vo.get("OrgId").toString());
            params.put("UserId", vo.get("UserId") == null ? "" : vo.get("UserId").toString());
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, params);
            logger.info(String.format("cloudcc dynUser resonse: %s 登录名 %s", response, vo.get("UserName")));
            // A blank response counts as failure: the message goes to failedLog, status "3" goes
            // to the records, and the result carries code "3" with success false.
            if (StringUtils.isBlank(response)) {
                String message = String.format(ResManager.loadKDString("同步用户任务状态返回为空，执行失败，工号：%s。", "UserSyncTask_0", "taxc-tsate-mservice", new Object[0]),
                        vo.get("UserName"));
                failedLog.append(message);
                updateRecord("3", vo, message);
                return CustomApiResult.dealResponse(null, message, "3", false);
            }
            // The parsed map goes to dealResponse, which decides success and writes the user row
            // and record statuses itself.
            Map<String, Object> responseMap = (Map) JsonUtil.fromJson(response, Map.class);
            apiResult = dealResponse(responseMap, vo, failedLog);
        } catch (Exception e) {
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = String.format(ResManager.loadKDString("执行失败，工号：%s。", "UserSyncTask_1", "taxc-tsate-mservice", new Object[0]), vo.get("UserName"));
            failedLog.append(msg);
            updateRecord("3", vo, msg);
        }
        return apiResult;
    }

    private void dealParamToURL(StringBuilder reqStringBuilder) throws UnsupportedEncodingException {
        // The base URL from the common config is followed by the user-init path, and signing then
        // appends to the same builder.
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("cloudcc_base_url");
        reqStringBuilder.append(baseUrl).append(USER_PATH);
        UrlParams urlParams = new UrlParams();
        urlParams.setVersion(VERSION);
        // The timestamp is formatted with DATE_PATTERN in the GMT+08:00 zone and the nonce is a
        // random UUID, so no two URLs are the same.
        urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
        urlParams.setSignatureNonce(UUID.randomUUID().toString());
        urlParams.setAccessKeyID(configMap.get("cloudcc_access_id"));
        // This method returns nothing, so the signed URL is whatever buildSignature leaves in the
        // builder it receives along with the access password.
        ShSyncTask.buildSignature(urlParams, configMap.get("cloudcc_access_password"), reqStringBuilder);
    }

    private static ApiResult dealResponse(Map<String, Object> responseMap, Map<String, Object> vo, StringBuilder failedLog) {
        // A null map gives an empty ApiResult and, unlike the other failure paths, writes no
        // record status and no failedLog text.
        if (responseMap == null) {
            return new ApiResult();
        }
        String userName = String.valueOf(vo.get("UserName"));
        // Code is compared as text, so both a numeric 200 and the string "200" count as success.
        if ("200".equals(String.valueOf(responseMap.get("Code")))) {
            // 保存接口返回的用户标识，同一工号复用一行
            DynamicObject[] users = BusinessDataServiceHelper.load(TSATE_DECLARE_USERINFO, "id,number,userid",
                    new QFilter[]{new QFilter("number", "=", userName)});
            // One info row per user number: the first row found is updated, otherwise a new row
            // with a generated id is made, so repeated syncs do not add rows.
            DynamicObject dy;
            if (users != null && users.length > 0) {
                dy = users[0];
            } else {
                dy = BusinessDataServiceHelper.newDynamicObject(TSATE_DECLARE_USERINFO);
                dy.set("id", DB.genLongId(TSATE_DECLARE_USERINFO));
            }
            dy.set("number", userName);
            // A success response must carry userId; without it toString throws, and dynUser's
            // catch then marks the sync failed.
            dy.set("userid", responseMap.get("userId").toString());
            SaveServiceHelper.save(new DynamicObject[]{dy});
            String message = String.valueOf(responseMap.get("Message"));
            // Status "2" is written with the response Message; String.valueOf makes a missing
            // Message read "null".
            updateRecord("2", vo, message);
            // Success is returned with code "4", where every failure path uses "3".
            return CustomApiResult.dealResponse(null, message, "4", true);
        }
        // The failure text is the localized prefix with the user number, followed by the response
        // Message when there is one.
        String msg = String.format(ResManager.loadKDString("同步失败，工号：%s。", "UserSyncTask_2", "taxc-tsate-mservice", new Object[0]), userName);
        if (responseMap.get("Message") != null) {
            msg = msg + responseMap.get("Message");
        }
        failedLog.append(msg);
        updateRecord("3", vo, msg);
        return CustomApiResult.dealResponse(null, msg, "3", false);
    }

    /**
     * Writes the status to the user's newest sync record (the record whose deallog holds the user's
     * id or number) and to the user's dynuser rows.
     */
    private static void updateRecord(String status, Map<String, Object> vo, String message) {
        // The deallog value from param is the key the sync record stored for the user, so records
        // are matched on it together with executetype TBYH.
        String userKey = String.valueOf(vo.get("deallog"));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS,
                new QFilter[]{new QFilter("executetype", "=", EXECUTE_TYPE).and("deallog", "=", userKey)},
                "createtime desc");
        // The "createtime desc" order puts the newest record first, and only that one is changed;
        // when none match, only the dynuser rows are updated.
        if (records != null && records.length > 0) {
            records[0].set("executestatus", status);
            // uploadLog receives the message and the record before the save, so whatever it sets
            // on the record is stored together with the status.
            ShSyncTask.uploadLog(new StringBuilder(message), records[0]);
            SaveServiceHelper.save(new DynamicObject[]{records[0]});
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,number",
                new QFilter[]{new QFilter("number", "=", String.valueOf(vo.get("UserName")))});
        // Without a bos_user for the number, the dynuser rows cannot be found and are left
        // unchanged.
        if (user == null) {
            return;
        }
        DynamicObject[] dynUsers = BusinessDataServiceHelper.load("tsate_declare_dynuser", DECLARE_DYNUSER,
                new QFilter[]{new QFilter("user", "=", user.getLong("id"))});
        // Every dynuser row of the user gets the same status, whatever its channel.
        for (DynamicObject dynUser : dynUsers) {
            dynUser.set("status", status);
        }
        SaveServiceHelper.save(dynUsers);
    }
}
