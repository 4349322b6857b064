/*
 * Web API plugin that syncs platform users by running one UserSyncTask per user on a shared thread
 * pool. It reads flag and user_ids, loads the bos_user rows, and builds task params for the
 * "syn_user_submit" or "syn_user_retry" flag. It then waits for every task. Any other flag submits
 * nothing and returns success. If a Throwable escapes, the record ids under "records" and the
 * users' tsate_declare_dynuser rows are set to status "3" and saved, and the result is returned as
 * failed.
 */
package kd.taxc.tsate.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.threadpools.ThreadPoolsService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.task.UserSyncTask;

public class UserMessageSendPlugin implements  IBillWebApiPlugin{

    private static final Log LOGGER = LogFactory.getLog(UserMessageSendPlugin.class);
    private static final String SYN_USER = "synuser";
    private static final String RETRY_SYN_USER = "retrysynuser";
    private static final String USER_IDS = "user_ids";
    private static final String USER_ID = "userid";
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator," +
            "createtime,channel,detaillog,deallog";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime," +
            "channel,detaillog,deallog";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("同步用户请求参数：", "UserMessageSendPlugin_0", "taxc-tsate-mservice") +params);
        ApiResult result = new ApiResult();

        try{
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            StringBuilder  buffer = new StringBuilder();
            // A missing flag throws NullPointerException here, which the outer catch turns into
            // the failure path.
            String key = params.get("flag").toString();
            Object userids = params.get("user_ids");
            DynamicObject[] querys = BusinessDataServiceHelper.load("bos_user","id,name,number,username,phone" ,
                    new QFilter[]{new QFilter("id","in",userids)});
            // submitCountFuture yields a Future that wraps another Future, so reaching the task's
            // map takes two get calls.
            List <Future<Future<Map<String, Object>>>> futureList = new ArrayList<>();
            if ("syn_user_submit".equals(key)){
                for (DynamicObject load : querys) {
                    Map<String,Object> mparams = new HashMap<>();
                    mparams.put("UserName",load.getString("number"));
                    mparams.put("OrgId","");
                    mparams.put("UserId","");
                    // In submit mode deallog carries the user id; in retry mode it carries the
                    // user number.
                    mparams.put("deallog",load.getString("id"));
                    futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new UserSyncTask(mparams)));

                }
            }
            else if("syn_user_retry".equals(key)){

                // 重试时带上已同步过的用户id
                List<Object> number = Arrays.stream(querys).map(user -> user.get("number")).collect(Collectors.toList());
                // Reuses a userid already stored in tsate_declare_userinfo for each number. Users
                // without a stored row get an empty UserId.
                DynamicObject[] loads = BusinessDataServiceHelper.load("tsate_declare_userinfo", "id,number,userid", new QFilter[]{new QFilter("number", "in", number)});
                Map<String,String> map = new HashMap<>(loads.length);
                for (DynamicObject load : loads) {
                    // If two userinfo rows share a number, the later one overwrites the earlier in
                    // the map.
                    map.put(load.getString("number"),load.getString("userid"));
                }
                for (DynamicObject query : querys) {
                    Map<String,Object> mparams = new HashMap<>();
                    mparams.put("OrgId","");
                    mparams.put("UserName",query.getString("number"));
                    mparams.put("deallog",query.getString("number"));
                    if (map.get(query.getString("number")) != null) {
                        mparams.put("UserId",map.get(query.getString("number")));
                    }else {
                        mparams.put("UserId","");
                    }
                    futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new UserSyncTask(mparams)));
                }


            }
            // Waits on each task in submission order. An interruption or task failure is caught
            // per future, so it never reaches the outer handler and the result stays successful.
            for(Future<Future<Map<String,Object>>> future :futureList){
                try {
                    Map map = future.get().get();
                } catch (InterruptedException | ExecutionException e) {
                    e.getMessage();
                }
            }


        } catch(Throwable e){
            LOGGER.info("error msg:{}",e.getMessage());
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            Object userids = params.get("user_ids");
            Object recodes = params.get("records");
            // Each record's deallog is replaced by a formatted message built from its previous
            // deallog value.
            DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[]{new QFilter("id", "in", recodes)});
            Arrays.stream(load).forEach(record -> record.set("executestatus","3"));
            Arrays.stream(load).forEach(record -> record.set("deallog",
                    ResManager.loadKDString("同步失败，工号：%1$s。","UserMessageSendPlugin_1",
                            "taxc-tsate-mservice",new Object[]{record.get("deallog")})));
            SaveServiceHelper.save(load);

            // The dynuser rows are matched on the user field against the same user_ids passed in
            // the request.
            DynamicObject[] querys = BusinessDataServiceHelper.load("tsate_declare_dynuser","id,user,status,channel,createtime,creator", new QFilter[]{new QFilter("user", "in", userids)});
            Arrays.stream(querys).forEach(record -> record.set("status","3"));
            SaveServiceHelper.save(querys);

        }

        return result;
    }

}
