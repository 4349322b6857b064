/*
 * Handles the GET callback that arrives after CorpPass authorization and runs the declaration it
 * belongs to. It verifies the returned state, takes the task record id out of it and loads that
 * record to get the sbbid. It then builds a declare task message carrying the returned code and
 * state, and runs SingaporeDelcareProcess synchronously within this request. Finally it answers
 * with a 302 to the record's view page. Verification must come before parsing, because
 * getParamsFromCallbackState assumes four '#'-separated parts.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

@ApiController(value = "singapore", desc = "新加坡")
public class SingaporeCallbackMserviceImpl {

    @ApiGetMapping(value = "/callback", desc= "iras回调")
    public CustomApiResult<String> callback(@ApiParam("code") String code,
                                            @ApiParam("state") String state){
        CustomApiResult result = new CustomApiResult();

        // 验证state参数
        TaxResult<Boolean> r = SingporeService.verifyCallbackState(state);
        // A rejected state gets only a message back, with no redirect and no declaration attempt.
        if(!r.isSuccess()) {
            // 验证失败
            result.setMessage(r.getMessage());
            return result;
        }

        // 待办任务id
        Long recordId = (Long) SingporeService.getParamsFromCallbackState(state).get("task_record_id");

        // 待办任务
        DynamicObject recordDyn = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
        Long sbbid = recordDyn.getLong("sbbid");

        TsateDelcareTaskMsg msg = new TsateDelcareTaskMsg();
        msg.setAction("declare");
        msg.setSbbid(sbbid);
        msg.setSupplierEnum(SupplierEnum.SINGPORE);
        msg.setRecordId(recordId);
        msg.setExecuteTypeEnum(ExecuteTypeEnums.ZLSB);

        // 接口返回参数
        msg.getCustomExtParams().put("authcode", code);
        msg.getCustomExtParams().put("state", state);

        SingaporeDelcareProcess process = new SingaporeDelcareProcess();
        // Success or failure is written to the task record by the process itself; nothing from it
        // reaches this response.
        process.action(msg);

        // 302跳转到待办界面
        Map<String, String> redirectHead = new HashMap<String, String>(4);
        // The redirect is sent whether the declaration succeeded or failed.
        redirectHead.put("location", getDetailPage(recordId));
        ServiceApiContext.getResponse().setResponseHeaders(redirectHead);
        ServiceApiContext.getResponse().setHttpStatus(302);

        return result;
    }

    private String getDetailPage(Long recordId) {
        String host = TsateCommonConfig.getInstance().getPramSettingValue("tsate_tenant_host");
        // With host H and record 5 the result is "H?formId=tsate_declare_record_view&pkId=5".
        return host + "?formId=tsate_declare_record_view&pkId=" + recordId;
    }
}
