/*
 * Wraps calls to the gxdzsj tax bureau interface for declaring, cancelling, checking declaration
 * status, querying and making payments, and issuing, querying and downloading electronic tax
 * vouchers. Each public method first builds an Identification with getIdentification and reads the
 * app id and secret with getSjSysConfig. It then calls GxdzsjRequest and turns the reply, usually
 * XML text, into a CustomApiResult whose data carries a status string. Request records kept
 * through ConnectConfigService and GxsjMessageSendServiceImpl.buildRequestId link the steps.
 * declare stores the transaction sequence that getDeclareStatus later looks up, issueVoucher
 * stores the one that getVoucher reuses, and getPayStatus depends on the list returned by
 * getPayInfo.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.enums.gxdzsj.YzpzzlDmEnum;
import kd.taxc.tsate.common.enums.gxdzsj.ZsxmDmEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.gxdzsj.api.GxdzsjRequest;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.Identification;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.PayStatusInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.SjSysConfig;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.GxdzsjResponseHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Has only static members and a private constructor, so callers use it as
 * GxsjDeclareService.method(...) with no instance state; all data passes through arguments, the
 * parameter table and request records.
 */
public class GxsjDeclareService {


    /**
     * Shared by every method; most messages are prefixed with "gxsj" so this interface's entries
     * can be told apart in the log.
     */
    private static final Log logger = LogFactory.getLog(GxsjDeclareService.class);

    private  GxsjDeclareService(){
        //工具类构造方法私有化
    }
    /**
     * Cancels the declaration described by info. A failed identity lookup or a failed request is
     * returned unchanged. Otherwise the reply body decides the outcome: the success marker returns
     * the request result as is, and any other XML yields a failure carrying the bureau's mesg
     * text.
     */
    public static ApiResult cancellation(SBMessageBaseVo vo, DeclareInfo info) {
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            return identificationResult;
        }
        Identification identification = (Identification) identificationResult.getData();

        // The config is read from the parameter table on every call, so changes to the app id or
        // secret take effect on the next request.
        SjSysConfig config = getSjSysConfig();
        ApiResult canceResult = GxdzsjRequest.cancellation(info,identification, config);
        if(!canceResult.getSuccess()){
            return canceResult;
        }
        if(canceResult.getData()!=null){
            //另外还需要进行解析报文。
            String bodyXml = canceResult.getData().toString();
            // Uses a plain text search for the exact tag and value, so only that literal form
            // counts as success. In that case the caller gets the original result with the XML
            // body as its data.
            if(bodyXml.indexOf("<returnBz>1</returnBz>")!=-1){
                return canceResult;
            }
            try {
                Document doc = DocumentHelper.parseText(bodyXml);
                // Any XML without the success marker is reported as a failure with code "3", using
                // the message found at the given path.
                String msg = XmlUtil.getSingleValueByPath(doc.getRootElement(), "taxML.SBSaveReturnVO.mesg");
                return CustomApiResult.dealResponse(null, msg, "3", false);
            } catch (DocumentException e) {
                logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("税局接口返回数据验签通过但返回业务报文不是xml格式，解析失败。", "GxsjDeclareService_35", "taxc-tsate-mservice", new Object[0]), "3", false);
            }
        }
        // Reached when the request succeeded but returned null data, so there is no body to
        // inspect.
        return CustomApiResult.dealResponse(null, ResManager.loadKDString("税局接口返回数据验签通过但是未返回任何业务报文。", "GxsjDeclareService_36", "taxc-tsate-mservice", new Object[0]), "3", false);
    }
    /**
     * Forwards the taxpayer id from vo and the caller's year; the bureau reply is returned without
     * conversion.
     */
    public static ApiResult getYearEvaluation(SBMessageBaseVo vo, String year) {
        String nsrsbh = vo.getNsrsbh();
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            return identificationResult;
        }
        Identification identification = (Identification) identificationResult.getData();
        return GxdzsjRequest.queryYearEvaluation(nsrsbh, year, identification, getSjSysConfig());
    }

    /**
     * Only the taxpayer id comes from vo; the year and month sent are the fixed values below.
     */
    public static ApiResult getCredit(SBMessageBaseVo vo) {
        String nsrsbh = vo.getNsrsbh();
        String year = "2021";
        String month = "12";
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            return identificationResult;
        }
        Identification identification = (Identification) identificationResult.getData();
        return GxdzsjRequest.queryCredit(nsrsbh, year, month, identification, getSjSysConfig());
    }

    /**
     * Sends the fixed date range below rather than the period held in vo.
     */
    public static ApiResult getDeclareInitInfo(SBMessageBaseVo vo) {
        String nsrsbh = vo.getNsrsbh();
        String qq = "2022-03-01";
        String qz = "2022-03-31";
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            return identificationResult;
        }
        Identification identification = (Identification)identificationResult.getData() ;
        return GxdzsjRequest.queryDeclareInit(nsrsbh, qq, qz, identification, getSjSysConfig());
    }

    /**
     * Queries the taxpayer's pending items through queryTodo and returns the request result
     * unchanged.
     */
    public static ApiResult getQc(SBMessageBaseVo vo) {
        String nsrsbh = vo.getNsrsbh();
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            return identificationResult;
        }
        Identification identification = (Identification)identificationResult.getData() ;
        return GxdzsjRequest.queryTodo(nsrsbh, identification, getSjSysConfig());
    }

    /**
     * 查询申报状态，有请求流水号时按流水号查询，否则按税期查询
     * @param vo 请求参数
     */
    public static ApiResult getDeclareStatus( SBMessageBaseVo vo) {
        // Chooses between two lookups. If a stored request record for this taxpayer, type and
        // period exists (flag "1"), the query uses its request id; otherwise it queries by tax
        // period. Both paths leave a status string in the result's data.
        String nsrsbh = vo.getNsrsbh();
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            identificationResult.setData("3");
            return identificationResult;
        }
        ApiResult result;
        // declare() stores the transaction sequence as the requestid of this record, so a status
        // check made after a declare finds it here.
        DynamicObject requestObj = ConnectConfigService.getRequestId(nsrsbh, vo.getType(),vo.getSkssqq(),vo.getSkssqz(), "1");
        if(requestObj != null){
            logger.info("gxsj-按请求流水号查询申报状态");
            String requestId = requestObj.getString("requestid");
            result = getDeclareStatusByRequest(vo, requestId);
            // The record is written back only when the query succeeded and the mapped status is
            // not the default "2". For example, a bureau code "2" maps to "4", so the record gets
            // the JSON of the result and flag "2"; a still-processing code "1" leaves the record
            // untouched for the next check.
            if(result.getSuccess() && !"2".equals(result.getData().toString())) {
                ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSON.toJSONString(result),
                        "2");
            }
        }
        else{
            logger.info("gxsj-按税期查询申报状态");
            // No stored request, so the status comes from the period query, which sets the data to
            // "2", "3" or "4".
            result = getDeclareStatusByTaxperiod(vo);
        }
        return result;
    }

    public static ApiResult getDeclareStatusByRequest(SBMessageBaseVo vo,String requestId) {
        String nsrsbh = vo.getNsrsbh();
        // A new SimpleDateFormat is created per call because the class is not thread-safe; both
        // period dates in vo must be set for the two format calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String qq = sdf.format(vo.getSkssqq());
        String qz = sdf.format(vo.getSkssqz());

        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            return identificationResult;
        }
        Identification identification = (Identification) identificationResult.getData();

        ApiResult reqResult = GxdzsjRequest.queryDeclareStatusByRequestId(nsrsbh, requestId, qq, qz, identification, getSjSysConfig());
        // Defaults to "2". It stays "2" when the reply has no data, when the bureau's code is "1",
        // null or unknown.
        String kdStatus= "2";
        StringBuilder kdMssage = new StringBuilder();
        // No data at all: the message combines a prefix with the request's own message or a fixed
        // hint. The status stays "2", so the caller can retry later.
        if(reqResult.getData() == null){
            kdMssage.append(ResManager.loadKDString("gxsj-接口异常信息：","GxsjDeclareService_2","taxc-tsate-mservice",new Object[0]));
            kdStatus = "2";
            if(reqResult.getMessage() !=null){
                kdMssage.append(reqResult.getMessage());
            }
            else {
                kdMssage.append(ResManager.loadKDString("接口未返回任何有效信息，请检查接口请求记录。","GxsjDeclareService_3","taxc-tsate-mservice",new Object[0]));
            }
            logger.error(kdMssage.toString());
        }
        else {
            String xmlData = (String) reqResult.getData();
            // A reply containing the declaration info grid is treated as a successful declaration
            // ("4") without parsing its content.
            if (xmlData.indexOf("<sbxxGridlb>") != -1) {
                kdMssage.append(ResManager.loadKDString("申报成功", "GxsjDeclareService_4","taxc-tsate-mservice",new Object[0]));
                kdStatus ="4";
            } else if (xmlData.indexOf("<code>") != -1) {
                // Maps the bureau code to the local status: "0" to "1", "1" to "2", "2" to "4",
                // "3" or "4" to "3", anything else to "2" with a warning. For example, code "3"
                // with message "x" gives status "3" and the text "<codeName> x".
                Map<String, String> map = GxdzsjResponseHelper.parseDeclareStatusFromRequest(xmlData);
                String status = map.get("code");
                String statusName = map.get("codeName");
                String warmMessage = map.get("message");
                // When the bureau sends no message, a fixed explanation fills in so the user text
                // is never just the code name.
                if (StringUtils.isEmpty(warmMessage)) {
                    warmMessage = ResManager.loadKDString("根据流水号查询当前税期的上次申报结果，税局未返回信息。", "GxsjDeclareService_5","taxc-tsate-mservice",new Object[0]);
                }
                kdMssage.append(statusName ).append(" ").append( warmMessage);
                if (status != null) {

                    switch (status) {
                        case "0":
                            kdStatus = "1";
                            break;
                        case "1":
                            kdStatus = "2";
                            break;
                        case "2":
                            //申报成功
                            kdStatus = "4";
                            break;
                        case "3":
                        case "4":
                            //申报失败
                            kdStatus = "3";
                            break;
                        default:
                            logger.warn("gxsj-查询接口返回状态异常");
                            kdStatus = "2";
                            break;
                    }
                }

            } else if (xmlData.indexOf(ResManager.loadKDString("无申报记录", "GxsjDeclareService_6","taxc-tsate-mservice",new Object[0])) != -1) {
                kdStatus = "3";
                kdMssage.append(xmlData).append(ResManager.loadKDString("（税局未返回详细的错误提示信息）。", "GxsjDeclareService_7","taxc-tsate-mservice",new Object[0]));
            } else {
                // Any other reply format is reported as a failed declaration with a fixed message.
                kdStatus = "3";
                kdMssage.append(ResManager.loadKDString("税局返回的数据格式出现问题。", "GxsjDeclareService_8","taxc-tsate-mservice",new Object[0]));
            }
        }
        // Always returns success with code "4"; the real outcome is in the status string placed in
        // data, which getDeclareStatus reads.
        ApiResult result = CustomApiResult.dealResponse(kdStatus,kdMssage.toString(),"4", true);
        return result;
    }

    /**
     * @param vo 税务申报需要的参数
     * @param zspmMap : 税票编号：属性名字映射
     * @return 发送结果
     */
    public static ApiResult declare(SBMessageBaseVo vo, Map<String, String> zspmMap) {
        // All the work sits inside the try, so any exception thrown by data collection, logging,
        // record saving or the request becomes a failure result with code "3" instead of
        // propagating.
        ApiResult apiResult;
        try {
            ApiResult identificationResult = getIdentification(vo);
            if (!identificationResult.getSuccess()) {
                //校验未通过。
                return identificationResult;
            }
            //组织申报数据
            MessageSend send = new MessageSend();
            // The MessageSend only describes what to collect: message type, business id, tax type,
            // region and supplier. MessageService.collectionData builds the business payload from
            // it, zspmMap, djxh and the taxpayer id.
            send.setMsgtype("declare");
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(vo.getType());
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.GXSJ.getName());

            //businessinfo报文内容
            String reqContent = MessageService.collectionData(send, zspmMap,vo.getDjxh(), vo.getNsrsbh());

            // A random UUID without dashes gives a 32-character hex sequence. It serves both as
            // the transaction number sent to the bureau and as the requestid of the stored record,
            // which later status queries depend on.
            String tranSeq = UUID.randomUUID().toString().replace("-", "");
            String nsrsbh = vo.getNsrsbh();
            //记录详细日志：
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("交易流水号","GxsjDeclareService_9","taxc-tsate-mservice",new Object[0])).append(tranSeq);
            detailLog.append(reqContent);

            // The detail log and the request record are written before the request is sent, so a
            // send that fails or throws still leaves a trace with the sequence number.
            DirectDeclareLogUtils.dealDetailLog(detailLog,vo.getId());
            //保存requestid,订单号==交易流水号
            GxsjMessageSendServiceImpl.buildRequestId(tranSeq, vo);

            //发送申报请求
            apiResult =  GxdzsjRequest.declare(tranSeq, nsrsbh, reqContent, (Identification)identificationResult.getData(),
                    getSjSysConfig());
            // An error code other than "2" makes the request record get the JSON of the result
            // with flag "2". This relies on the record just saved by buildRequestId being found
            // again by taxpayer, type and period.
            String erroCode = apiResult.getErrorCode();
            if(erroCode !=null && !"2".equals(erroCode)) {
                //返回错误码时，主动更新请求记录的状态信息
                DynamicObject reqObj = ConnectConfigService.getRequestId(nsrsbh, vo.getType(),vo.getSkssqq(),vo.getSkssqz(), "1");
                ConnectConfigService.updateStatusInfo(reqObj.getLong("id"), JSON.toJSONString(apiResult), "2");
            }
        } catch (Exception e) {
            // The exception message is inserted into the localized template, and the result
            // carries no data.
            String message = String.format(ResManager.loadKDString("申报处理异常， %s。","GxsjDeclareService_1","taxc-tsate-mservice",new Object[0]),e.getMessage());
            logger.error("申报处理异常："+e.getMessage());
            logger.error(message);
            apiResult =  CustomApiResult.dealResponse(null,message,"3", false);
        }
        return apiResult;

    }

    /**
     * Passes null as the output list, so any parsed declaration info is discarded and only the
     * status is kept.
     */
    public static ApiResult getDeclareStatusByTaxperiod(SBMessageBaseVo vo) {
        return getDeclareStatusByTaxperiod(vo,null);
    }
    /**
     * Returns the request result with its data replaced by "2" (processing), "3" (failed or
     * unknown) or "4" (declared). When statusInfo is not null, the parsed DeclareInfo entries are
     * appended to it for the caller.
     */
    public static ApiResult getDeclareStatusByTaxperiod(SBMessageBaseVo vo, List<DeclareInfo> statusInfo) {
        String nsrsbh = vo.getNsrsbh();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String qq = sdf.format(vo.getSkssqq());
        String qz = sdf.format(vo.getSkssqz());
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            identificationResult.setData("3");
            return identificationResult;
        }
        // The identification is fetched a second time here, repeating the identity lookup already
        // done for the check above.
        Identification identification = (Identification)getIdentification(vo).getData();

        ApiResult result = GxdzsjRequest.queryDeclareStatusByPeriod(nsrsbh, qq, qz, identification, getSjSysConfig());
        Object rep =  result.getData();
        // A null reply is treated as failed, status "3".
        if(rep == null) {
            result.setData("3");
        }
        else {
            String repData = (String) rep;
            // The processing text is tested first, so a reply containing both it and the info grid
            // counts as "2".
            if(repData.indexOf(ResManager.loadKDString("申报处理中","GxsjDeclareService_10","taxc-tsate-mservice",new Object[0]))!=-1){
                //如果查询返回的错误信息是申报处理中：
                result.setData("2");
            }
            else if(repData.indexOf("sbxxGridlb")!=-1){
                // The grid tag alone is not enough: at least one DeclareInfo must be parsed for
                // "4", and an empty parse gives "3".
                List<DeclareInfo> list = GxdzsjResponseHelper.parseDeclareInfoFromStatusQuery(repData);
                if( list.size()>0){
                    if(statusInfo != null) {
                        statusInfo.addAll(list);
                    }
                    result.setData("4");
                }
                else {
                    result.setData("3");
                }
            }
            else {
                result.setData("3");
            }
        }
        return result;
    }
    /**
     * Builds an overall payment status from the items that getPayInfo returns. Each item is
     * classified and counted, then the counts are reduced to one status string. A message listing
     * every item's outcome is built along the way.
     */
    public static ApiResult getPayStatus(SBMessageBaseVo vo, String requestId) {
        if(StringUtils.isNotEmpty(requestId)) {
            logger.info("gxsj 查询缴款状态,按流水号查询，流水号："+requestId);
        }
        else{
            logger.info("gxsj 查询缴款状态,按税期查询:"+ vo.getSkssqq()+"-"+vo.getSkssqz());
        }
        ApiResult payInfoResult = getPayInfo(vo, requestId);
        logger.info("gxsj 查询缴款状态,返回结果"+JSON.toJSONString(payInfoResult));
        // "0" is the status returned both when the query fails and when nothing valid was found.
        String payStatus = "0";
        StringBuilder payFailMessage = new StringBuilder();
        if(payInfoResult.getSuccess()) {
            List<YjsfInfo> list = (List<YjsfInfo>) payInfoResult.getData();
            //统计5个状态的数量，未缴款_0、执行中_1、成功_2、失败_3、异常_4
            int [] statusCount ={0,0,0,0,0};

            // The checks run in a fixed order, and the first match wins. jkzt "1" counts as
            // success before status is looked at; status "0", "1", "2" and "3" come next; jkzt "0"
            // is only used when status matches none of those. For example, status "3" with jkzt
            // "1" counts as success, and status null with jkzt "0" counts as unpaid.
            list.forEach(yjsfInfo -> {
                if("1".equals(yjsfInfo.getJkzt())){
                    String temp = ResManager.loadKDString("%1$s(%2$s)缴款成功，实缴金额-%3$s,应补退税额-%4$s;",
                            "GxsjDeclareService_13","taxc-tsate-mservice",new Object[0]);
                    payFailMessage.append(String.format(temp,
                            yjsfInfo.getZsxmmc(),yjsfInfo.getZspmmc(),yjsfInfo.getKkje(),yjsfInfo.getYbtse()));
                    statusCount[2]++;
                }
                else if("0".equals(yjsfInfo.getStatus())){
                    //未发送
                    String temp=ResManager.loadKDString("%1$s(%2$s)未缴款,应补退税额-%3$s;","GxsjDeclareService_19","taxc-tsate-mservice",new Object[0]);
                    payFailMessage.append( String.format(temp,
                            yjsfInfo.getZsxmmc(),yjsfInfo.getZspmmc(), yjsfInfo.getYbtse()));
                    statusCount[0]++;
                }
                else if("1".equals(yjsfInfo.getStatus())){
                    //执行中
                    String temp=ResManager.loadKDString("%1$s(%2$s)缴款执行中，应补退税额-%3$s;","GxsjDeclareService_20","taxc-tsate-mservice",new Object[0]);
                    payFailMessage.append( String.format(temp,
                            yjsfInfo.getZsxmmc(),yjsfInfo.getZspmmc(), yjsfInfo.getYbtse()));
                    statusCount[1]++;
                }
                else if("2".equals(yjsfInfo.getStatus())){
                    String temp = ResManager.loadKDString("%1$s(%2$s)缴款成功，实缴金额-%3$s,应补退税额-%4$s;",
                            "GxsjDeclareService_13","taxc-tsate-mservice",new Object[0]);
                    payFailMessage.append(String.format(temp,
                            yjsfInfo.getZsxmmc(),yjsfInfo.getZspmmc(),yjsfInfo.getKkje(),yjsfInfo.getYbtse()));
                    statusCount[2]++;
                }
                else if("3".equals(yjsfInfo.getStatus())){
                    String temp = ResManager.loadKDString("%1$s(%2$s)缴款失败，实缴金额-%3$s,应补退税额-%4$s,详情-%5$s;",
                            "GxsjDeclareService_14","taxc-tsate-mservice",new Object[0]);
                    payFailMessage.append(String.format(temp,
                            yjsfInfo.getZsxmmc(),yjsfInfo.getZspmmc(),yjsfInfo.getKkje(),yjsfInfo.getYbtse(),
                            yjsfInfo.getMessage()));
                    statusCount[3]++;
                }
                else if("0".equals(yjsfInfo.getJkzt())){
                    //未缴款
                    String temp=ResManager.loadKDString("%1$s(%2$s)未缴款,应补退税额-%3$s;","GxsjDeclareService_19","taxc-tsate-mservice",new Object[0]);
                    payFailMessage.append( String.format(temp,
                            yjsfInfo.getZsxmmc(),yjsfInfo.getZspmmc(), yjsfInfo.getYbtse()));
                    statusCount[0]++;
                }
                else {
                    // Items matching none of the known values are counted as abnormal and logged
                    // in full as JSON for inspection.
                    payFailMessage.append(ResManager.loadKDString("税局返回数据异常(缴款状态异常)。","GxsjDeclareService_21","taxc-tsate-mservice",new Object[0]));
                    logger.error("gxsj 缴款状态查询返回数据异常，异常数据："+JSON.toJSONString(yjsfInfo));
                    statusCount[4]++;
                }
            });
            //根据数量状态，优先选择失败>执行中>未缴款>未知异常>成功。
            if(statusCount[3]>0){
                payStatus = "4";
            }
            else if(statusCount[1]>0){
                payStatus = "3";
            }
            else  if(statusCount[0]>0){
                payStatus = "1";
            }
            else if(statusCount[4]>0){
                payStatus = "0";
            }
            else {
                payStatus = "2";
            }
            // With an empty list every count is zero, which the chain above would report as "2".
            // This check resets the status to "0" and explains why.
            if(list.size() ==0){
                payFailMessage.append(ResManager.loadKDString("税局返回数据异常(缴款状态异常)。","GxsjDeclareService_21","taxc-tsate-mservice",new Object[0]));
                if(payInfoResult.getMessage()!=null){
                    payFailMessage.append(payInfoResult.getMessage());
                }
                logger.error("gxsj 缴款状态查询返回数据异常，数据为空");
                payStatus = "0";
            }
            logger.info("gxsj 查询缴款状态,查询成功，税局状态(GxdzsjMessageSendConstant)解析为："+payStatus);
            // A successful query always returns success with code "4"; the payment outcome is in
            // the data status and the message.
            return CustomApiResult.dealResponse(payStatus, payFailMessage.toString(), "4", true);
        }
        else {
            // The query failed, so the status stays "0" and the message from getPayInfo is passed
            // through with code "3".
            logger.info("gxsj 查询缴款状态,查询失败");
            payFailMessage.append(payInfoResult.getMessage());
            return CustomApiResult.dealResponse(payStatus, payFailMessage.toString(), "3", false);
        }
    }

    /**
     * 申报后的缴款步骤,缴款
     */
    public static ApiResult pay(SBMessageBaseVo vo, List<YjsfInfo> payInfo, String tranSeq){
        // The steps must run in order: check the tripartite agreement number, build the identity,
        // keep only payable items, save a PAY request record under tranSeq, send, then store the
        // reply on that record. The bureau's deduction code is finally mapped to a local status.
        String nsrsbh = vo.getNsrsbh();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(vo.getSkssqq());
        sdf.format(vo.getSkssqz());

        String sfxyh =GxsjMessageSendServiceImpl.getTripleAggrementInfo(vo);
        // A missing agreement number stops the payment before any identity lookup or request
        // record.
        if(sfxyh == null){
            return CustomApiResult.dealResponse(null,
                    ResManager.loadKDString("未正确设置纳税主体信息中的三方协议号。","GxsjDeclareService_15","taxc-tsate-mservice",new Object[0]),
                    "3",false);
        }
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            identificationResult.setData("3");
            return identificationResult;
        }

        Identification identification = (Identification)getIdentification(vo).getData();

        SjSysConfig config = getSjSysConfig();

        // Items with status "0" (not sent) or "3" (failed) are paid again; "1" (running) and "2"
        // (succeeded) are skipped. Items with an empty or other status fall back to jkzt "0". For
        // example, status "" with jkzt "0" is included, and status "5" with jkzt "1" is not.
        List<YjsfInfo> target = payInfo.stream().filter(info->{
            if(StringUtils.isNotEmpty(info.getStatus())){
                if("0".equals(info.getStatus())){
                    return true;
                }
                else if("1".equals(info.getStatus())){
                    return false;
                }
                else if("2".equals(info.getStatus())){
                    return false;
                }
                else if("3".equals(info.getStatus())){
                    return true;
                }
            }
            return "0".equals(info.getJkzt());
        }).collect(Collectors.toList());
        // With nothing to pay, failure is returned before any request record is created.
        if(target.size() <=0){
            return CustomApiResult.dealResponse(null,
                    ResManager.loadKDString("无需要缴款的应征凭证信息。","GxsjDeclareService_22","taxc-tsate-mservice",new Object[0])
                    ,"3",false);
        }

        logger.info("gxsj缴款 开始记录缴款请求信息"+vo.getNsrsbh());
        // The record is saved before sending, and then updated with the JSON of the reply data and
        // flag "2" whatever the reply was.
        DynamicObject obj = GxsjMessageSendServiceImpl.buildRequestId(tranSeq, vo,RequestTypeEnum.PAY);
        ApiResult payResult = GxdzsjRequest.pay(tranSeq, nsrsbh, sfxyh, target, identification,config);
        String statusInfo =JSON.toJSONString(payResult.getData());
        ConnectConfigService.updateStatusInfo(obj.getLong("id"),
                statusInfo, "2");

        logger.info("gxsj缴款 记录缴款请求结果"+statusInfo);

        StringBuilder failedLog = new StringBuilder();
        String kdStatus ="0";
        // Only a successful reply with data is parsed. A failure returns the request's message
        // with code "3" and no status.
        if(payResult.getSuccess() && payResult.getData()!=null){
            PayStatusInfo payStatusInfo = GxdzsjResponseHelper.parsePayStatusFromPay(payResult.getData().toString());
            String taxStatus = payStatusInfo.getKkfhDm();
            String statusDescr = payStatusInfo.getKkfhmc();
            // Deduction codes map as follows: "000" gives "2" (paid), "001" gives "3" (running),
            // and "002", "999" and any other code give "4". Unknown codes include the bureau's
            // code and description, or a fixed note when the description is empty.
            switch (taxStatus) {
                case "000":
                    failedLog.append(ResManager.loadKDString("缴款成功","GxsjDeclareService_23","taxc-tsate-mservice",new Object[0]));
                    kdStatus = "2";
                    break;
                case "001":
                    failedLog.append(ResManager.loadKDString("操作执行中","GxsjDeclareService_24","taxc-tsate-mservice",new Object[0]));
                    kdStatus = "3";
                    break;
                case "002":
                    failedLog.append(ResManager.loadKDString("税局返回作废状态","GxsjDeclareService_25","taxc-tsate-mservice",new Object[0]));
                    kdStatus = "4";
                    ConnectConfigService.updateStatusInfo(obj.getLong("id"), statusInfo, "2");
                    break;
                case "999":
                    failedLog.append(ResManager.loadKDString("税局接口异常，核心征管连接税库银超时。","GxsjDeclareService_26","taxc-tsate-mservice",new Object[0]));
                    kdStatus = "4";
                    break;
                default:
                    failedLog.append(ResManager.loadKDString("税局返回：错误码","GxsjDeclareService_27","taxc-tsate-mservice",new Object[0])).append(taxStatus).append(",");
                    if (StringUtils.isNotEmpty(statusDescr)) {
                        failedLog.append(statusDescr);
                    } else {
                        failedLog.append(ResManager.loadKDString("（税局接口未返回详细信息）。","GxsjDeclareService_28","taxc-tsate-mservice",new Object[0]));
                    }
                    kdStatus = "4";

                    break;
            }
            return CustomApiResult.dealResponse(kdStatus, failedLog.toString(), "4", true);
        }
        else {
            return CustomApiResult.dealResponse(null, payResult.getMessage(), "3", false);
        }
    }

    /**
     * 获取缴款信息，根据请求流水号或 申报税期查询
     * @param requestId 申报的请求流水号。如果已经进行缴款，则应该有
     * @return  缴款信息
     */
    public static ApiResult getPayInfo(SBMessageBaseVo vo, String requestId){
        // The tax type and period come from the vo fields when set; otherwise they fall back to
        // the SbpzMessageVo keys. This lets both kinds of message objects be passed in.
        String taxType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
        if(taxType == null){
            taxType = vo.getType();
        }

        String nsrsbh = vo.getNsrsbh();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        if(skssqq == null){
            skssqq = vo.getDate(SbpzMessageVo.Key.SKSSQQ);
        }
        if(skssqz == null){
            skssqz = vo.getDate(SbpzMessageVo.Key.SKSSQZ);
        }

        // After the fallbacks both dates must be non-null, or formatting fails.
        String qq = sdf.format(skssqq);
        String qz = sdf.format(skssqz);
        vo.getTransrc();
        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            identificationResult.setData("3");
            return identificationResult;
        }
        Identification identification = (Identification)identificationResult.getData();
        SjSysConfig config = getSjSysConfig();

        // The tax type must map to both a levy item code and a voucher type code. If either is
        // missing, the method fails with the string "null" as data before any request is sent.
        ZsxmDmEnum zsxmDm = ZsxmDmEnum.valueOfTaxType(taxType);
        YzpzzlDmEnum yzpzzlDm = YzpzzlDmEnum.valueOfTaxType(taxType);
        if(zsxmDm == null){
            logger.error("gxsj-查询缴款参数 税种未设置对应的征收项目代码");
            return CustomApiResult.dealResponse("null", ResManager.loadKDString("税种未设置对应的征收项目代码，请联系技术人员。","GxsjDeclareService_16","taxc-tsate-mservice",new Object[0]),"3",false);
        }
        if(yzpzzlDm == null){
           logger.error("gxsj-查询缴款参数 税种未设置对应的应征凭证种类代码");
            return CustomApiResult.dealResponse("null", ResManager.loadKDString("税种未设置对应的应征凭证种类代码，请联系技术人员。","GxsjDeclareService_17","taxc-tsate-mservice",new Object[0]),"3",false);
        }
        // The sixth argument is passed as null. requestId may be empty, in which case the query
        // relies on the period and codes.
        ApiResult payResult = GxdzsjRequest.queryPayInfo(nsrsbh, qq, qz, zsxmDm.getZsxmDm(), yzpzzlDm.getYzpzzlDm(),null, requestId, identification, config);
        if(payResult.getSuccess()){
            String xml = payResult.getData().toString();
            // An empty parse is turned into a failure. When the reply says the taxpayer has no
            // payment info, the raw reply becomes the message; any other reply gets a prefix and
            // is logged. A non-empty list is returned as data with code "4" and an empty message.
            List<YjsfInfo> payInfo = GxdzsjResponseHelper.parsePayInfoFromQuery(xml);
            StringBuilder failedLog= new StringBuilder();
            if(payInfo.size() ==0){
                //未解析出缴款信息时，按返回文本判断原因
                if(xml.indexOf(ResManager.loadKDString("当前纳税人无缴款信息","GxsjDeclareService_29","taxc-tsate-mservice",new Object[0]))!=-1){
                    failedLog.append(xml);
                }
                else {
                    logger.error("gxsj 缴款状态查询 税局接口返回未定义数据");
                    failedLog.append(ResManager.loadKDString("税局接口返回未定义数据:","GxsjDeclareService_30","taxc-tsate-mservice",new Object[0])).append(xml);
                }
                return CustomApiResult.dealResponse(payInfo, failedLog.toString(), "3", false);
            }
            return CustomApiResult.dealResponse(payInfo, failedLog.toString(), "4", true);
        }
        // A failed request is returned unchanged, with its own message.
        return payResult;
    }

    /**
     * 通过完税证明号码同步电子凭证
     * @param dzsphm 完税证明号码
     * @return 凭证信息，包含连接等信息。
     */
    public static ApiResult issueVoucher(SBMessageBaseVo vo, String dzsphm){
        // Issues an electronic voucher for the given certificate number. A new random sequence is
        // saved as a VOUCHER request record before the call. The record is then flagged "3" on
        // failure or "2" on success, with the request's message, and getVoucher later relies on
        // that "2" flag.
        String nsrsbh = vo.getNsrsbh();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String qq = sdf.format(vo.getSkssqq());
        String qz = sdf.format(vo.getSkssqz());

        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            identificationResult.setData("3");
            return identificationResult;
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        DynamicObject requestDyn = GxsjMessageSendServiceImpl.buildRequestId(uuid, vo, RequestTypeEnum.VOUCHER);

        ApiResult result = GxdzsjRequest.issueVoucher(uuid, nsrsbh, qq, qz, dzsphm, (Identification)identificationResult.getData(), getSjSysConfig());
        Long id = requestDyn.getLong("id");
        StringBuilder erroInfo = new StringBuilder();
        if(!result.getSuccess()){
            erroInfo.append(result.getMessage());
            ConnectConfigService.updateStatusInfo(id, result.getMessage(), "3");
            return result;
        }
        ConnectConfigService.updateStatusInfo(id, result.getMessage(), "2");

        // The success reply is parsed into a VoucherInfo, which becomes the result's data with
        // code "4".
        VoucherInfo info = GxdzsjResponseHelper.parseVoucherFromIssure(result.getData().toString());
        return CustomApiResult.dealResponse(info,null,"4",true);
    }

    /**
     * 查询转开的电子凭证
     * @param wszmuuid 税局响应的请求凭证流水号
     * @param fileuuid 税局响应的电子凭证编号
     * @return 凭证信息
     */
    public static ApiResult getVoucher(SBMessageBaseVo vo, String wszmuuid,String fileuuid){
        // If either id is missing, both are replaced by the requestid of the stored VOUCHER record
        // with flag "2". That is the sequence saved by a successful issueVoucher, so this fallback
        // only works after such a call.
        if(wszmuuid == null || fileuuid == null ){
            DynamicObject requestDyn = ConnectConfigService.getRequestId(vo.getNsrsbh(),vo.getType(),vo.getSkssqq(),vo.getSkssqz(),"2", RequestTypeEnum.VOUCHER);
            if(requestDyn == null){
                return CustomApiResult.dealResponse(null,
                        ResManager.loadKDString( "未查询到转开凭证请求记录。","GxsjDeclareService_31","taxc-tsate-mservice",new Object[0]),
                        "3",false);
            }
            String tranSeqOfVoucher = requestDyn.getString("requestid");
            wszmuuid = tranSeqOfVoucher;
            fileuuid = tranSeqOfVoucher;
        }

        String nsrsbh = vo.getNsrsbh();

        ApiResult identificationResult = getIdentification(vo);
        if(!identificationResult.getSuccess()){
            //校验未通过。
            identificationResult.setData("3");
            return identificationResult;
        }
        // A failed query is returned as is; a successful one is parsed with the same helper
        // issueVoucher uses.
        ApiResult result = GxdzsjRequest.queryVoucher(nsrsbh, wszmuuid, fileuuid, (Identification)identificationResult.getData(), getSjSysConfig());
        if(!result.getSuccess()){
            return result;
        }
        VoucherInfo info = GxdzsjResponseHelper.parseVoucherFromIssure(result.getData().toString());
        return CustomApiResult.dealResponse(info,null,"4",true);
    }

    /**
     * 下载电子凭证
     *
     * @param vo 请求参数
     * @param sphm    完税证明号码 或电子交易流水号
     * @return 凭证信息
     */
    public static ApiResult downloadVoucher(SBMessageBaseVo vo, String sphm) {
        // Tries to issue the voucher first. If the bureau says there is no unissued tax item, the
        // voucher was already issued, and the method falls back to getVoucher with the stored
        // sequence. Any other issue failure, or a failed fallback query, marks the direct-declare
        // log with status "3" and returns that failure.
        VoucherInfo voucherInfo = null;
        logger.info("gxsj 通过转开获取凭证文件");
        ApiResult voucherInfoResult1 = issueVoucher(vo, sphm);
        if (!voucherInfoResult1.getSuccess()) {
            if (voucherInfoResult1.getMessage() != null && voucherInfoResult1.getMessage().indexOf(ResManager.loadKDString("查询不到未转开的税款信息。", "GxsjDeclareService_32","taxc-tsate-mservice", new Object[0])) != -1) {
                //凭证已转开，改为按转开流水号查询
                logger.warn("gxsj 凭证已转开，不需要重复执行,税票号："+ sphm);
            } else {
                logger.error("gxsj 转开凭证失败,原因："+voucherInfoResult1.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", new StringBuilder(voucherInfoResult1.getMessage()));
                return voucherInfoResult1;
            }
        } else {
            voucherInfo = (VoucherInfo) voucherInfoResult1.getData();
        }
        // voucherInfo is still null only in the "already issued" case, since every other failure
        // has already returned.
        if (voucherInfo == null) {
            logger.warn( "gxsj 通过转开流水号获取凭证文件");
            ApiResult voucherInfoResult2 = getVoucher(vo, null, null);
            if(!voucherInfoResult2.getSuccess()){
                logger.error("gxsj 查询凭证失败（辅助），原因："+ voucherInfoResult2.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3",
                        new StringBuilder(ResManager.loadKDString("税局查询凭证接口异常","GxsjDeclareService_33","taxc-tsate-mservice",new Object[0])).append(voucherInfoResult2.getMessage()));
                return voucherInfoResult2;
            }
            voucherInfo = (VoucherInfo) voucherInfoResult2.getData();
        }
        return CustomApiResult.dealResponse(voucherInfo,null,"4",true);
    }

    /**
     * Reads the two gxdzsj parameter rows and sets the app id and key from their values through
     * TsateParamSettingUtil. A missing row leaves its field unset. Rows are applied in query
     * order, so a duplicate key is overwritten by the later row.
     */
    private static SjSysConfig getSjSysConfig() {
        SjSysConfig config = new SjSysConfig();
        QFilter filter = new QFilter("key", "in", new String[]{"gxdzsj_appid", "gxdzsj_appsecret"});
        QueryServiceHelper.query("tsate_param_setting", "id,key,value,type", new QFilter[]{filter}).forEach(dynamicObject -> {
            String key = dynamicObject.getString("key");
            String value = TsateParamSettingUtil.getValue(dynamicObject);
            if ("gxdzsj_appid".equals(key)) {
                config.setAppid(value);
            } else if ("gxdzsj_appsecret".equals(key)) {
                config.setKey(value);
            }
        });
        return config;
    }

    /**
     *
     * @param vo 包括纳税人识别号，办税人员信息等
     */
    private static ApiResult getIdentification(SBMessageBaseVo vo) {
        // Builds the login identity from the configured identity data, with a fixed role "3",
        // certificate type "201" and user type "1". When no identity data is configured, failure
        // code "3" is returned and no request is made. Several callers then replace the data with
        // "3".
        Identification identification =  new Identification();

        IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
        if(identityData == null){
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("税局登录配置未正确设置。", "GxsjDeclareService_34","taxc-tsate-mservice",new Object[0]),
                    "3",false);
        }
        String sfzjhm = identityData.getTaxmanSfz();
        String xm1 = identityData.getTaxmanName();
        String pd = identityData.getPassword();
        identification.setRole("3");
        identification.setSfzjlxDm("201");
        identification.setYhlx("1");
        identification.setXm(xm1);
        identification.setSfzjhm(sfzjhm);
        identification.setPd(pd);

        return CustomApiResult.dealResponse(identification,"","4",true);
    }

}
