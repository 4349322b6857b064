/*
 * Starts and completes downloads of already-declared tax data from the QXY supplier for one
 * declaration record. One of the two start methods asks QXY for a download task and stores the
 * returned task id under request type "8" against the record id. refresh is then called
 * repeatedly; it looks up that pending id and hands it to downloadHistoryDdata, which polls the
 * task. Once the data is ready, it converts it to a report, saves it through the bdtaxr declare
 * service and runs the per-type post handlers. Every failure is written back to the record's
 * status through DirectDeclareLogUtils.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepHistoryData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepHistoryDataNew;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyCfgHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

/**
 * @description 历史数据接口
 */
public class QxyHistoryService {

    private static final Log logger = LogFactory.getLog(QxyHistoryService.class);

    /**
     * 启动历史数据下载
     */
    public static TaxResult<RepTaskData> startHistoryTaskNew(SBMessageBaseVo baseVo) {
        // Unlike startHistoryTask, this variant identifies the company by its QXY enterprise id
        // and sends a single request item built from the record's type and tax period.
        SbpzMessageVo sbpzMessageVo = (SbpzMessageVo) baseVo.handler(SbpzMessageVo.class);
        String qyId = TsateCompanyInfoBusiness.getQyId(baseVo.getNsrsbh(), SupplierEnum.QXY);
        // 申报清册id
        Long recordId = baseVo.getId();
        TaxResult<RepTaskData> result = QxyApi.downloadDeclareData(qyId, buildSingleData(baseVo), baseVo.getSkssqq(), sbpzMessageVo);
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            // 存储查询的任务id
            TsateRequestInfoBusiness.saveRequestId(taskId, recordId + "", null, "8");
            logger.info("企享云已申报数据下载任务发起成功");
        } else {
            StringBuilder failedLog = new StringBuilder();
            failedLog.append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(baseVo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            logger.info("企享云已申报数据下载任务发起失败");
        }
        return result;
    }

    /**
     * Starts the download by app key, QXY area code and a month range rather than by enterprise
     * id; on success the task id is stored exactly as in startHistoryTaskNew.
     */
    public static TaxResult<RepHistoryData> startHistoryTask(SBMessageBaseVo vo) {
        // 申报清册id
        Long recordId = vo.getId();
        Map<String, Object> params = vo.getParams();
        QxyConfig config = QxyCfgHelper.getConfig();
        String appKey = config.getAppKey();

        // Area info found by taxpayer id overwrites the record's sbdq; when none is found the
        // existing sbdq is still used for the area-code lookup below.
        DynamicObject areaInfo = CommonInfoUtil.getAreaInfoByNsrsbh((vo.getNsrsbh()));
        if (areaInfo != null) {
            vo.setSbdq(areaInfo.getString("xzqh"));
        } else {
            logger.error("QxyHistoryService.startHistoryTask getAreaInfo fail nsrsbh=" + vo.getNsrsbh());
        }
        String areaCode = TsateCompanyInfoBusiness.getQxyAreaCode(vo.getSbdq());
        // The taxpayer id and the period here come from the params map, not from the record's own
        // fields, so the caller must fill them in.
        String nsrsbh = (String) params.get("nsrsbh");
        String cjyfq = (String) params.get("skssqq");
        String cjyfz = (String) params.get("skssqz");
        Date dateStart = DateUtils.stringToDate(cjyfq);
        Date dateEnd = DateUtils.stringToDate(cjyfz);
        // QXY takes the range at month precision, so both ends are re-formatted as yyyyMM.
        cjyfq = DateUtils.format(dateStart, "yyyyMM");
        cjyfz = DateUtils.format(dateEnd, "yyyyMM");
        // Defaults to "1" when the caller gives no updateCache value.
        String updateCache = StringUtils.isEmpty(((String) params.get("updateCache"))) ? "1" : (String) params.get("updateCache");

        TaxResult<RepHistoryData> result = QxyApi.startHistoryTask(appKey, nsrsbh, areaCode, cjyfq, cjyfz, updateCache);
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            // 存储查询的任务id
            TsateRequestInfoBusiness.saveRequestId(taskId, recordId + "", null, "8");
            logger.info("企享云已申报数据下载任务发起成功");
        } else {
            StringBuilder failedLog = new StringBuilder();
            failedLog.append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
            logger.info("企享云已申报数据下载任务发起失败");
        }
        return result;
    }

    public static void refresh(SBMessageBaseVo vo) {
        StringBuilder failedLog = new StringBuilder();
        String recordId = vo.getId() + "";
        String type = "8";
        String requestStatus = ExecuteStatusEnum.PROCESSING.getCode();
        // Only a request still in PROCESSING status counts, so a finished or failed task id is not
        // polled again.
        String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId, type, requestStatus);
        if (taskId != null) {

            QxyHistoryService.downloadHistoryDdata(taskId, vo);
        } else {
            // 如果超过指定时间 主动结束
            if (!TsateDeclareRecordBusiness.checkEnableRefreshByCreateTime(vo.getId(), 60)) {
                logger.info("qxy任务id未找到，未超时，继续等待，监控任务id-{}", vo.getId());
                return;
            }
            failedLog.append(ResManager.loadKDString("任务超时未执行，已主动终止。", "QxyHistoryService_5", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
        }
    }

    public static void downloadHistoryDdata(String taskId, SBMessageBaseVo vo) {
        String nsrsbh = vo.getNsrsbh();
        String qyid = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        TaxResult<RepHistoryDataNew> result = QxyApi.getHistoryDataNew(taskId, nsrsbh, vo.getType(), (String) vo.getParams().get("skssqq"), (String) vo.getParams().get("skssqz"), qyid);
        // Saving happens only when the call succeeded and the task status is "3".
        boolean downloadSuccess = result.isSuccess() && "3".equals(result.getData().getStatus());
        // Status "1" returns early without touching the record, so the next refresh polls again.
        boolean downloadding = result.getData() != null && "1".equals(result.getData().getStatus());

        if (downloadding) {
            logger.info("企享云任务进行中：{}", result.getData());
            return;
        }
        if (downloadSuccess) {
            logger.info("已申报数据下载成功，开始保存数据");
            try {

                JSONObject historyDataJsonObject = new JSONObject();
                historyDataJsonObject.put("historydata", result.getData().getRepData());
                // 采集下来的原始数据
                String historyData = getBw(historyDataJsonObject, vo.getType(), vo.getNsrsbh());
                TsateDeclareRecordBusiness.appendDetailLog(vo.getId(), historyData);
                // 报文转为map，取Root节点
                Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
                Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");

                Map<String, Object> paramMap = new HashMap<>();
                Map<String, Object> extendParam = new HashMap<>();
                // bqybtse is taken out of the report map and passed as an extend parameter, with
                // an empty value replaced by "0.00".
                if (sbbDataMap.containsKey("bqybtse")) {
                    String bqybtseStr = (String) sbbDataMap.get("bqybtse");
                    if (EmptyCheckUtils.isEmpty(bqybtseStr)) {
                        bqybtseStr = "0.00";
                    }
                    extendParam.put("bqybtse", bqybtseStr);
                    sbbDataMap.remove("bqybtse");
                }
                // 申报日期
                if (!StringUtils.isEmpty(result.getData().getSbrq())) {
                    extendParam.put("sbrq", result.getData().getSbrq());
                }
                paramMap.put("extendParams", extendParam);

                // The nested report map is flattened into "#"-joined keys, the form that later
                // keys such as "tcvat_nsrxx#1#attachment" use.
                Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");

                //主表数据，先获取，没有再插入
                QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqq()))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqz()))));
                QFilter typeFilter = new QFilter("type", "=", vo.getType());
                QFilter orgFilter = new QFilter("org", "=", Long.parseLong(vo.getOrg()));
                Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[]{dateFilter, typeFilter, orgFilter});
                // When no taxpayer-info row exists for this org, type and period, a new one is
                // built with a freshly generated id.
                if (nsrxxMap == null || nsrxxMap.size() == 0) {
                    nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), vo.getType(), vo.getOrg(), DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"),
                            DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"), true, new HashMap<String, String>(), null);
                }

                // Taxpayer-info values are added last, so they overwrite any keys of the same name
                // that came from the downloaded report.
                objectMap.putAll(nsrxxMap);
                TemplateUtils.dealData("#", objectMap);
                paramMap.put("orgId", vo.getOrg());
                paramMap.put("nsrsbh", vo.getNsrsbh());
                paramMap.put("templateType", vo.getType());
                paramMap.put("skssqq", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
                paramMap.put("skssqz", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));

                Map<String, String> businessMap = new HashMap<>(8);
                // 1-历史数据
                businessMap.put("declaredatatype", "1");
                paramMap.put("businessMap", businessMap);

                // Logging the request has its own try block so a serialization error here cannot
                // stop the save.
                try {
                    StringBuilder reqInfo = new StringBuilder("request params：");
                    reqInfo.append("param").append(SerializationUtils.toJsonString(paramMap)).append(";");
                    reqInfo.append("object").append(JSON.toJSONString(objectMap));
                    reqInfo.append("historydata").append(JSON.toJSONString(result.getData().getRepData()));
                    DirectDeclareLogUtils.dealDetailLog(reqInfo, vo.getId());
                } catch (Exception e) {
                    logger.error("保存服务请求参数失败");
                    logger.error(ExceptionUtil.toString(e));
                }

                // 不保存附件数据
                objectMap.remove("tcvat_nsrxx#1#attachment");
                // An empty response leaves the record status unchanged, because only a non-empty
                // response is parsed.
                String resonse = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TaxBureauDeclareService", "saveData",
                        new Object[]{SerializationUtils.toJsonString(paramMap), objectMap});
                if (EmptyCheckUtils.isNotEmpty(resonse)) {
                    StringBuilder failedLog = new StringBuilder();
                    // 解析返回值
                    RequestResult reqResult = SerializationUtils.fromJsonString(resonse, RequestResult.class);
                    if (reqResult.getSuccess()) {
                        DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
                        // Post handlers for this declare type run only after a successful save,
                        // and each receives the same paramMap and objectMap.
                        HistoryDeclarationHandlerFactory.get(vo.getType()).forEach(hanlder -> hanlder.post(paramMap, objectMap));
                    } else {
                        failedLog.append(ResManager.loadKDString("已申报数据保存失败", "QxyHistoryService_3", "taxc-tsate-mservice", new Object[0]));
                        DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                    }
                }

                logger.info("已申报数据保存结束");
            } catch (Exception e) {

                logger.error(ExceptionUtil.toString(e));
                StringBuilder failedLog = new StringBuilder();
                failedLog.append(ResManager.loadKDString("保存已申报数据异常", "QxyHistoryService_4", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } else {
            // Reached when the call failed or the task status is neither "1" nor "3"; QXY's
            // message is appended when data came back.
            logger.info("已申报数据下载失败");
            StringBuilder failedLog = new StringBuilder();
            failedLog.append(ResManager.loadKDString("已申报数据下载失败", "QxyHistoryService_1", "taxc-tsate-mservice", new Object[0]));
            failedLog.append(":");
            if (result.getData() != null) {
                failedLog.append(result.getData().getMessage());
            }
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            try {
                //记录返回数据
                if (result.getData() != null && result.getData().getRepData() != null) {
                    StringBuilder reqInfo = new StringBuilder(ResManager.loadKDString("企享云返回数据：", "QxyHistoryService_2", "taxc-tsate-mservice", new Object[0]));
                    reqInfo.append("historydata").append(JSON.toJSONString(result.getData().getRepData()));
                    DirectDeclareLogUtils.dealDetailLog(reqInfo, vo.getId());
                }
            } catch (Exception e) {
                logger.error("保存企享云返回数据失败");
                logger.error(ExceptionUtil.toString(e));
            }
        }
    }

    // 将企享云返回数据转换为历史数据报文
    private static String getBw(JSONObject qxyQcData, String declareType, String nsrsbh) throws MessageException {
        MessageSend send = new MessageSend();
        send.setMsgtype(ExecuteTypeEnums.LSXZ.getKey());
        send.setBusinesstype(declareType);
        send.setNsrType(declareType);
        send.setSupplier(SupplierEnum.QXY.getName());
        String historyData = MessageService.collectionHistoryData(send, qxyQcData, nsrsbh);
        return historyData;
    }

    private static ZsxmRequestData buildSingleData(SBMessageBaseVo vo) {
        ZsxmRequestData requestData = new ZsxmRequestData();
        String typeNumber = vo.getType();
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        requestData.setSsqQ(DateUtils.format(skssqq));
        requestData.setSsqZ(DateUtils.format(skssqz));
        // The QXY form code is chosen from both the type and the period; the WHSYJSF type also
        // sends a fixed item code.
        requestData.setYzpzzlDm(QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(typeNumber, skssqq, skssqz));
        if (DeclareTypeEnum.WHSYJSF.getCode().equals(typeNumber)) {
            requestData.setZspmDm("302170200");
        }
        return requestData;
    }
}
