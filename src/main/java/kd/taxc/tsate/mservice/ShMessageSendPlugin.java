/*
 * Starts a sync for the tax organisations listed in "orgids" and waits for it to finish. For the
 * submit and retry flags, it loads those orgs, builds one parameter map per org and submits an
 * ShSyncTask for each to the shared thread pool. Retry also looks up each org's stored szyh org id
 * by tax number. It then blocks on every nested future and returns success; any other flag submits
 * nothing. On any Throwable outside the per-task waits, the given declare records and the orgs'
 * dynsh rows are set to status 3 and a failure is returned.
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
import kd.taxc.tsate.msmessage.task.ShSyncTask;

public class ShMessageSendPlugin implements IBillWebApiPlugin {

    private static final Log LOGGER = LogFactory.getLog(ShMessageSendPlugin.class);
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    /**
     * The order matters: getString(2) below reads name and getString(4) reads unifiedsocialcode by
     * position.
     */
    private static final String ID_NUMBER_NAME_TAXPAYER_CODE = "id,number,name,taxpayer,unifiedsocialcode";
    private static final String CHANNEL = "channel";
    private static final String ORG = "org";
    private static final String NSRSBH = "nsrsbh";
    private static final String UNIFIEDSOCIAL_CODE = "unifiedsocialcode";
    private static final String STATUS = "status";
    /**
     * Selected fields for the declare records marked failed in the catch block.
     */
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("同步税号请求参数：", "ShMessageSendPlugin_0", "taxc-tsate-mservice", new Object[0]) + params);

        ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            new StringBuilder(); // 失败原因
            //同步状态
            String key = params.get("flag").toString();
            //组织id
            Object orgids = params.get("orgids");
            // orgids goes straight into an "in" filter, so it may be any collection the filter
            // accepts.
            DynamicObject[] querys = BusinessDataServiceHelper.load(BASTAX_TAXORG, ID_NUMBER_NAME_TAXPAYER_CODE, new QFilter[]{new QFilter("id", "in", orgids)});


            List<Future<Future<Map<String, Object>>>> futureList = new ArrayList<>();
            if ("syn_sh_submit".equals(key)) {
                for (DynamicObject load : querys) {
                    Map<String, Object> mparams = new HashMap<String, Object>();
                    mparams.put("OrgId", load.getString("id"));
                    // A first submission has no stored szyh org id, so an empty string is sent.
                    mparams.put("szyh_org_id", "");
                    mparams.put("OrgName", load.getString(2));
                    mparams.put("OrgTaxNum", load.getString(4));
                    mparams.put("flag", key);
                    futureList.add(ThreadPoolsService.getInstance().submitCountFuture(new ShSyncTask(mparams)));

                }

            } else if ("syn_sh_retry".equals(key)) {
                // The tax numbers gathered here match existing shinfo rows. If two rows share a
                // tax number, the later one's orgid wins in the map.
                List<Object> unifiedsocialcode = Arrays.stream(querys).map(taxorg -> taxorg.get(UNIFIEDSOCIAL_CODE)).collect(Collectors.toList());
                DynamicObject[] loads = BusinessDataServiceHelper.load("tsate_declare_shinfo", "id,org,orgtaxnum,orgid", new QFilter[]{new QFilter("orgtaxnum", "in", unifiedsocialcode)});
                Map<String, String> map = new HashMap<>(loads.length);
                for (DynamicObject load : loads) {
                    map.put(load.getString("orgtaxnum"), load.getString("orgid"));
                }
                for (DynamicObject query : querys) {
                    Map<String, Object> mparams = new HashMap<String, Object>();
                    mparams.put("OrgName", query.getString(2));
                    mparams.put("OrgTaxNum", query.getString(4));
                    mparams.put("flag", key);
                    mparams.put("OrgId", query.getString("id"));
                    // Orgs with no earlier shinfo row fall back to an empty szyh org id, the same
                    // as a first submission.
                    if (map.get(query.getString(UNIFIEDSOCIAL_CODE)) != null) {
                        mparams.put("szyh_org_id", map.get(query.getString(UNIFIEDSOCIAL_CODE)));
                    } else {
                        mparams.put("szyh_org_id", "");
                    }
                    Future<Future<Map<String, Object>>> submitCountFuture = ThreadPoolsService.getInstance().submitCountFuture(new ShSyncTask(mparams));
                    futureList.add(submitCountFuture);
                }
            }
            // Each entry is waited on twice, first for the submission and then for the task's own
            // result map, which is discarded. Interruption and task failures are caught per
            // future, so the remaining futures are still awaited and the outer catch is not
            // reached.
            for (Future<Future<Map<String, Object>>> future : futureList) {
                try {
                    Map map = future.get().get();
                } catch (InterruptedException | ExecutionException e) {
                    e.getMessage();
                }

            }

        } catch (Throwable e) {
            // The request lists the records to fail in "records", separately from the orgs in
            // "orgids".
            Object orgids = params.get("orgids");
            Object recodes = params.get("records");
            DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[]{new QFilter("id", "in", recodes)});
            Arrays.stream(load).forEach(record -> record.set("executestatus", "3"));
            // The existing deallog text is put into the localized failure message as its argument.
            Arrays.stream(load).forEach(record -> record.set("deallog", ResManager.loadKDString("同步失败，纳税识别号：%1$s。", "ShMessageSendPlugin_1", "taxc-tsate-mservice", new Object[]{record.get("deallog")})));
            SaveServiceHelper.save(load);
            DynamicObject[] ogs = BusinessDataServiceHelper.load("tsate_declare_dynsh", "id,org,nsrsbh,status,channel,creator", new QFilter[]{new QFilter(ORG, "in", orgids)});
            // The dynsh status is set as the integer 3, while the record executestatus above uses
            // the string "3".
            Arrays.stream(ogs).forEach(record -> record.set(STATUS, 3));
            SaveServiceHelper.save(ogs);
            LOGGER.error("ShMessageSendPlugin sync failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }


}
