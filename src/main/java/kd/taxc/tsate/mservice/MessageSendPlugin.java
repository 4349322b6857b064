/*
 * Handles a direct-declare web request: it turns the raw parameter map into an SBMessageBaseVo and
 * passes it to SupplierTaskServiceHelper.invoke along with a supplier label. The
 * export-declaration download key skips all of this and returns success at once. For other keys,
 * the taxpayer number is filled in first, either from the given org or from the org on the declare
 * record. Then the required fields are validated, the vo is filled, and the supplier comes from
 * the params or from a channel lookup on the declare data. The params map is changed in place
 * ("org" and "nsrsbh" are written back), and any exception becomes a failed result carrying the
 * exception message.
 */
package kd.taxc.tsate.mservice;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationBusiness;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class MessageSendPlugin implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(MessageSendPlugin.class);

    /**
     * Required only for the directdeclare and fastpay keys. They are checked in this order, so
     * only the first empty field is reported.
     */
    private final String[] fields = new String[]{"messageId", "transrc", "type", "nsrsbh", "skssqq", "skssqz", "sbdq", "businessId"};

    //直连申报
    private static final String DIRECT_DECLARE = "directdeclare";
    //快捷缴款
    private static final String DIRECT_PAY = "fastpay";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        LOGGER.info(ResManager.loadKDString("直连申报请求参数：", "MessageSendPlugin_0", "taxc-tsate-mservice", new Object[0]) + params);

        // The result starts as success; only early validation returns keep this object, otherwise
        // the channel invoker's result, or a failure when anything throws, replaces it.
        ApiResult result = new ApiResult();
        try {
            result.setSuccess(true);
            result.setErrorCode(ErrorCode.SUCCESS.getCode());
            //下载出口报关单
            if(ExecuteTypeEnums.CKBGDXZ.getExecuteType().equals(params.get("key"))){
                ExportDeclarationBusiness.downloadExportDeclaration(params);
                return result;
            }
            StringBuilder failedLog = new StringBuilder(); // 失败原因
            SBMessageBaseVo vo = new SBMessageBaseVo();
            vo.setParams(params);
            // An absent businessId becomes "" rather than null. Later code uses isNotBlank to
            // decide whether to load declare data.
            String businessId = params.get("businessId") == null ? "" : String.valueOf(params.get("businessId"));
            Long id = null;
            if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
                // The value goes through String, so recordid may arrive as a number or a string. A
                // non-numeric value throws, and the catch turns that into a failure.
                id = Long.valueOf(String.valueOf(params.get("recordid")));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("downLoadYears"))) {
                vo.setDownLoadYears((List) params.get("downLoadYears"));
            }

            // A given nsrsbh always wins. The org's unified social code is written into params
            // only when nsrsbh is missing, so the validation and vo.setNsrsbh below see it.
            if (params.get("org") != null) {
                vo.setOrg(params.get("org").toString());
                if (EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                    // 纳税人识别号为空，根据org获取
                    DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode", new QFilter[]{new QFilter("id", "=", params.get("org"))});
                    if (taxorg != null) {
                        params.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                    }
                }
            } else {
                // With no org, the declare record named by recordid supplies the org. Both params
                // and the vo are updated so later steps behave as if org had been passed.
                if (id != null && EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                    // 按recordid查询组织
                    DynamicObject recordDyn = BusinessDataServiceHelper.loadSingle("tsate_declare_record", "org", new QFilter[]{new QFilter("id", "=", id)});
                    if (recordDyn != null) {
                        long orgId = recordDyn.getLong("org");
                        // getLong yields 0 when the record has no org, so that case leaves org and
                        // nsrsbh unset.
                        if (orgId > 0) {
                            // params.org
                            params.put("org", orgId);
                            // vo.org
                            vo.setOrg(String.valueOf(orgId));
                            // 根据org查询纳税人识别号
                            DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode", new QFilter[]{new QFilter("id", "=", orgId)});
                            if (taxorg != null) {
                                // params.nsrsbh
                                params.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                            }
                        }
                    }
                }
            }

            //参数校验：直连申报、快捷缴款必填字段校验
            if (StringUtils.equals(DIRECT_PAY,String.valueOf(params.get("key"))) || StringUtils.equals(DIRECT_DECLARE,String.valueOf(params.get("key")))){
                for (String field : fields) {
                    if (EmptyCheckUtils.isEmpty(params.get(field))) {
                        result.setErrorCode(ErrorCode.E0006.getCode());
                        result.setMessage(ResManager.loadKDString("参数%1$s不能为空，请联系技术人员", "MessageSendPlugin_9", "taxc-tsate-mservice", new Object[]{field}));
                        // 更新申报表状态为申报失败(在每个参数校验出问题的地方都要进行更新)
                        failedLog.append(result.getMessage());
                        // Marks the declaration (businessId) and the record (id) as failed with
                        // status "3", using the accumulated message.
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(businessId, id,"declarestatus", "declarefailed","3",failedLog);
                        return result;
                    }
                }
            }


            // Applies to every key and runs after the org lookups, so an nsrsbh found from the org
            // passes. Here only the record status is updated, not the declaration.
            if (EmptyCheckUtils.isEmpty(params.get("nsrsbh"))) {
                result.setErrorCode(ErrorCode.E0006.getCode());
                result.setMessage(ResManager.loadKDString("纳税人识别号为空，请联系技术人员。", "MessageSendPlugin_14", "taxc-tsate-mservice", new Object[0]));
                // 更新申报表状态为申报失败
                failedLog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(id,"3",failedLog);
                return result;
            }

            if (params.get("isQuery") != null) {
                // The cast requires a real Boolean. A string such as "true" throws
                // ClassCastException and ends in the failure result.
                vo.setQuery((Boolean) params.get("isQuery"));
            } else {
                vo.setQuery(false);
            }
            // String.valueOf stores the text "null" for absent messageId, sbdq and formPkId, not a
            // null reference.
            vo.setMessageId(String.valueOf(params.get("messageId")));
            vo.setNsrsbh(String.valueOf(params.get("nsrsbh")));
            vo.setSbdq(String.valueOf(params.get("sbdq")));
            if (EmptyCheckUtils.isNotEmpty(params.get("type"))) {
                vo.setType(String.valueOf(params.get("type")));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("recordid"))) {
                vo.setId(Long.valueOf(String.valueOf(params.get("recordid"))));
            }
            vo.setOperationType(String.valueOf(params.get("key")));
            // 截图：sbjt申报截图（类型1）、kkjt扣款截图（类型2）
            if (StringUtils.equals("sbjt", String.valueOf(params.get("key")))) {
                vo.setScreenshotType("1");
            } else if (StringUtils.equals("kkjt", String.valueOf(params.get("key")))) {
                vo.setScreenshotType("2");
            }
            vo.setFormPkId(String.valueOf(params.get("formPkId")));
            if (params.get("skssqq") != null) {
                // Both period dates must use the yyyy-MM-dd pattern.
                vo.setSkssqq(DateUtils.stringToDate(params.get("skssqq").toString(), "yyyy-MM-dd"));
            }
            if (params.get("skssqz") != null) {
                vo.setSkssqz(DateUtils.stringToDate(params.get("skssqz").toString(), "yyyy-MM-dd"));
            }
            if (EmptyCheckUtils.isNotEmpty(params.get("ybtse"))) {
                // The amount is rebuilt from its string form, so any Number or numeric string
                // works.
                vo.setYbtse(new BigDecimal(String.valueOf(params.get("ybtse"))));
            }
            vo.setBusinessId(businessId);

            // 通道信息
            String supplierLabel = null;
            // declare申报数据
            DynamicObject declare = null;
            if (StringUtils.isNotBlank(businessId)) { // 报文基本信息
                // The lookup does not throw when nothing is found, so declare may be null. The
                // channel lookup below receives it as it is.
                declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(businessId));
                vo.setDeclareVersion(DeclarationMainFormBusniess.getOneModelVersionStringByObj(declare));
            }
            // When no supplier is passed and no channel is found, supplierLabel stays null and
            // goes to invoke unchanged.
            if (EmptyCheckUtils.isEmpty(params.get("supplier"))) {
                // 未指定服务商时，按申报数据查询通道
                DynamicObject channelObj = TsateChannelBusiness.getChannelByData(declare);
                if (channelObj != null) {
                    supplierLabel = channelObj.getDynamicObject("declarechannel").getString("number");
                }
            } else {
                //否则以传入为准
                supplierLabel = String.valueOf(params.get("supplier"));
            }

            // 扩展信息
            if (params.get("key") != null) {
                vo.setName(params.get("key").toString());
                // The key's value is itself used as a parameter name. For example, key "sbjt"
                // makes pzTypeName come from params.get("sbjt").
                if(params.get(params.get("key")) != null) {
                    vo.setPzTypeName(params.get(params.get("key")).toString());
                }
            }
            if (params.get("supplier") != null) {
                vo.setDatasource(params.get("supplier").toString());
            }
            // 申报地区为空时按纳税人识别号查询行政区划
            String paramSbdq = (String) params.get("sbdq");
            if (StringUtils.isEmpty(paramSbdq)) {
                DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(vo.getNsrsbh());
                if (obj != null) {
                    String sbdq = obj.getString("xzqh");
                    vo.setSbdq(sbdq);
                }
            }
            if (params.get("orgname") != null) {
                vo.setOrgName(params.get("orgname").toString());
            }

            // ccxws类型在同步状态操作时补充税种信息
            if ("ccxws".equals(vo.getType()) && ExecuteTypeEnums.TBZT.getKey().equals(vo.getOperationType())) {
                SupplierTaskServiceHelper.buildCcxwsTaxType(Long.valueOf(businessId), vo, supplierLabel);
            } else if ("whsyjsf".equals(vo.getType())) {
                // whsyjsf类型补充征收品目代码
                List<Map<String, Object>> results = SupplierTaskServiceHelper.queryWhsyjsfDetail(Collections.singletonList(businessId));
                SupplierTaskServiceHelper.buildWhsyjsfZspmDm(results, businessId, vo);
            }
            if (params.get("sbrq") != null) {
                vo.setSbrq(DateUtils.stringToDate(params.get("sbrq").toString(), "yyyy-MM-dd"));
            }
            // 调用通道接口
            result = SupplierTaskServiceHelper.invoke(supplierLabel, vo);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // A new object is used, so the earlier success error code is not carried over. Only
            // the failure flag and message are set.
            result = new ApiResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }
}
