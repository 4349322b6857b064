/*
 * Runs the Singapore channel's declaration steps inside the AbstractDeclareProcessService
 * framework. The "openWeb" action hands back a CorpPass login URL. Declaring builds a JSON payload
 * from the message template and obtains an access token, either cached in the context or exchanged
 * from the callback's auth code and state. It then picks the submission call from the
 * declaration's tax type and version id. Outcomes are recorded on the context as declared or
 * failed, and a successful submit also writes a declare history entry. Status polling only detects
 * timed-out processing task records.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.process.context.DelcareTaskContext;
import kd.taxc.tsate.business.process.declareprocess.AbstractDeclareProcessService;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.XmlUtil;
import kd.taxc.tsate.mservice.log.ApiLogQueryService;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.service.MessageService;

public class SingaporeDelcareProcess extends AbstractDeclareProcessService {

    private static final Log logger = LogFactory.getLog(SingaporeDelcareProcess.class);

    /**
     * Only "openWeb" is handled: it returns the login URL, or null with the message recorded and
     * the declaration marked failed when building the URL fails; every other action returns null.
     */
    @Override
    protected Object otherAction(DelcareTaskContext ctx, String action) {
        if("openWeb".equals(action)) {
            TaxResult r = SingporeService.getAuthLoginUrl(ctx.getTaskRecordId());
            if(!r.isSuccess()) {
                ctx.setTaskMsg(r.getMessage());
                ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);
                return null;
            }
            return r.getData();
        }
        return null;
    }

    @Override
    public boolean channelStartDelcare(DelcareTaskContext ctx) {
        // The payload is built first, so a broken template fails before any remote token exchange
        // is attempted.
        String bw = getBw(ctx);
        if (StringUtils.isEmpty(bw)) {
            logger.error("报文为空，请检查报文模板是否正确");
            // delare fail
            ctx.setTaskMsg("Declaration form message conversion failed");
            ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);
            return false;
        }

        String accessToken = getAccsessToken(ctx);
        // getAccsessToken signals failure through the context's fail flag and message rather than
        // its return value, so the flag must be checked here.
        if(ctx.isTaskFail()) {
            // delare fail
            ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);
            return false;
        }

        DynamicObject sbb = null;
        // The declaration main record is fetched by sbbid; a failed or empty query ends the
        // attempt with "sbb not exist.".
        TaxResult<List<DynamicObject>> sbbDyns = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(ctx.getSbbid()));
        Long sbbVersionId = 0L;
        Long taxtype = 0L;
        if (sbbDyns.isSuccess() && sbbDyns.getData() != null && sbbDyns.getData().size() > 0) {
            sbb = sbbDyns.getData().get(0);
            sbbVersionId = sbb.getLong("declareversiontype.id");
            taxtype = sbb.getLong("taxtype.id");
            // For the tax type the code marks as GST, a missing declare version id stops the
            // declaration before any submission.
            if(1641485172652150784L == taxtype.longValue() && sbbVersionId == null){//GST & "not defined yet"
                ctx.setTaskMsg("declareversiontype not exist.");
                ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);
                return false;
            }
        } else {
            ctx.setTaskMsg("sbb not exist.");
            ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);
            return false;
        }

        // Starts as a failure so that a tax type matching neither branch below ends as failed with
        // "no call interface".
        TaxResult rep = new TaxResult();
        rep.setSuccess(false);
        rep.setMessage("no call interface");
        if(1641485172652150784L == taxtype.longValue()){//GST.
            if (sbbVersionId == null){
                sbbVersionId = 0L;
            }
            // Only the version id marked F7 goes to the F7 call; every other version, including 0,
            // goes to the F5/F8 call.
            if (2153905928880036864L == sbbVersionId.longValue()){//F7
                rep = SingporeService.submitF7ReturnCorpPass(bw, accessToken, ctx.getTaskRecordId());
            }else{//not defined yet ,f5&f8
                rep = SingporeService.submitF5F8ReturnCorpPass(bw, accessToken, ctx.getTaskRecordId());
            }
        }else if(1641484697529783296L == taxtype.longValue()){//CIT
            // CIT submission exceptions become a failed result carrying the exception message; the
            // GST calls are not wrapped, so their exceptions propagate to the caller.
            try{
                rep = SingporeService.submitCitReturnCorpPass(bw, accessToken, ctx.getTaskRecordId());
            }catch(Exception ex){
                rep = new TaxResult();
                rep.setSuccess(false);
                rep.setMessage(ex.getMessage());
            }
        }

        if (rep.isSuccess()) {
            // 上报成功，修改申报状态为已申报
            ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLARED);
            // A failure while saving history is only logged; the declaration stays DECLARED and
            // the method still returns true.
            try{
                saveBwToDeclareHistory(ctx.getSbbid(), sbb, rep);
            }catch(Exception ex){
                logger.error("channelStartDelcare save bw", ex);
            }
            return true;
        }

        // delare fail
        ctx.setTaskMsg(rep.getMessage());
        ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);

        return false;
    }

    /**
     * 检查当前处理中的任务是否超时，超时则将任务或申报状态置为失败
     *
     * @param ctx
     * @return
     */
    @Override
    public DeclareStatusEnum channelRetriveDelcareStatus(DelcareTaskContext ctx) {
        // Always returns null and acts only through the context; a task record no longer in
        // PROCESSING state for this sbbid is left untouched.
        DynamicObject[] processingRecords = queryZlsbTaskRecordRealtime(ctx.getSbbid(), ExecuteStatusEnum.PROCESSING);
        Optional<DynamicObject> currentRecordOp = Arrays.stream(processingRecords)
                .filter(item -> Long.compare(item.getLong("id"), ctx.getTaskRecordId()) == 0).findFirst();
        if (!currentRecordOp.isPresent()) {
            return null;
        }
        DynamicObject currentRecord = currentRecordOp.get();

        // 是否有超时任务
        Date currentRecordCreatedate = currentRecord.getDate("createtime");
        String timeoutMinStr = TsateCommonConfig.getInstance().getPramSettingValue("iras_timeout_check");
        // Timeout minutes come from "iras_timeout_check", defaulting to 10 when unset; a
        // non-numeric value throws NumberFormatException.
        int timeoutMin = StringUtils.isNotEmpty(timeoutMinStr) ?
                Integer.parseInt(timeoutMinStr) : 10;
        // With the default 10 minutes the cutoff is now minus 600000 ms, so a record created 11
        // minutes ago counts as timed out.
        Date valiedDate = new Date(System.currentTimeMillis() - timeoutMin * 60 * 1000);
        boolean timeout = currentRecordCreatedate.before(valiedDate);

        // 是否有新任务
        boolean hasLatestRecord = false;
        // A newer task is any other processing record for the same sbbid created after the current
        // one.
        if (processingRecords.length > 1) {
            Optional<DynamicObject> latestRecordOp = Arrays.stream(processingRecords)
                    .filter(item -> item.getDate("createtime").after(currentRecordCreatedate)).findFirst();
            hasLatestRecord = latestRecordOp.isPresent();
        }

        // When a newer task exists only this task record is failed so the newer one keeps the
        // declaration alive; otherwise the declaration itself is marked failed.
        if (timeout) {
            ctx.setTaskMsg("Task timeout (valid for " + timeoutMin + " minutes)");
            if (hasLatestRecord) {
                // 有新任务，修改当前任务状态
                ctx.setTaskRecordtatusOnlyAfterTask(ExecuteStatusEnum.FAIL);
            } else {
                // 没有新任务，修改申报状态
                ctx.setDeclareStatusDirectAfterTask(DeclareStatusEnum.DECLAREFAILED);
            }
        }
        return null;
    }

    /**
     * A non-empty "accesstoken" in the custom params is reused as is; otherwise the "authcode" and
     * "state" put there by the callback are exchanged for a token.
     */
    private String getAccsessToken(DelcareTaskContext ctx){
        String accessToken = (String) ctx.getCustomExtParams().get("accesstoken");
        if(StringUtils.isNotEmpty(accessToken)) {
           return accessToken;
        }

        String authCode = (String) ctx.getCustomExtParams().get("authcode");
        String state = (String)ctx.getCustomExtParams().get("state");

        try {
            // If encoding throws, the error is only logged and the unencoded state is sent
            // instead.
            state = URLEncoder.encode(state, "utf-8");
        }catch(Exception ex)
        {
            logger.error(ex);
        }
        TaxResult accessTokenR = SingporeService.getAccessToken(authCode, ctx.getTaskRecordId(), state);
        // On failure the task is flagged failed with the API message, and whatever data the result
        // holds is still returned.
        if (!accessTokenR.isSuccess()) {
            ctx.setTaskFail(true);
            ctx.setTaskMsg(accessTokenR.getMessage());
        }
        return (String)accessTokenR.getData();
    }

    /**
     * 生成申报报文并转换为json
     * @param ctx
     * @return
     */
    private static String getBw(DelcareTaskContext ctx){
        // The message id is the task record id and the business id is the sbbid; the declare type
        // fills both the business type and the taxpayer type.
        MessageSend send = new MessageSend();
        send.setId(ctx.getTaskRecordId()+"");
        send.setMsgtype("declare");
        send.setBusinessid(ctx.getSbbid()+"");
        send.setBusinesstype(ctx.getDeclareType());
        send.setNsrType(ctx.getDeclareType());
        send.setSupplier(ctx.getSupplier().getName());
        send.setVersion("3");
        try{
            // The template produces XML, which is parsed and serialized to JSON; any exception is
            // logged and yields null, which channelStartDelcare treats as an empty payload.
            String bw = MessageService.collectionData(send, null, null);
            if(StringUtils.isEmpty(bw)){
                logger.error("xml content is null");
                return null;
            }
            String jsonBw = JSON.toJSONString(XmlUtil.parseXmlString(bw));
            return jsonBw;
        }catch(Exception ex){
            logger.error(ex);
        }
        return null;
    }
    /**
     * The new history object uses the sbbid both as its own id and as maindataid, and copies org,
     * template type and tax period from the main record.
     */
    private static void saveBwToDeclareHistory(Long sbbid, DynamicObject sbb, TaxResult rep){
        DynamicObject dynamicObject;
        // 新增申报历史记录
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_history");
        dynamicObject.set("maindataid", sbbid);
        dynamicObject.set("id", sbbid);
        dynamicObject.set("org", sbb.getLong("org.id"));
        dynamicObject.set("type", sbb.getString("templatetype.id"));
        dynamicObject.set("templateid", sbb.getString("templatetype.id"));
        dynamicObject.set("skssqq", sbb.getDate("skssqq")); // 税款所属期起
        dynamicObject.set("skssqz", sbb.getDate("skssqz")); // 税款所属期止
        ApiLogQueryService apiLogQueryService = new ApiLogQueryService();
        // The submitted data is read back from the API log under "SingaporeSubmit"/"ZLSB" for this
        // sbbid; if no log entry is found, no history is saved.
        Map<String, Object> map = apiLogQueryService.queryApilogJsonToMapBySbbid("SingaporeSubmit", "ZLSB", sbbid);//调取赋值
        if (!ObjectUtils.isEmpty(map)) {
            dynamicObject.set("declaredata_tag", JsonUtil.toJson(map.get("data")));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

}
