/*
 * Fetches tax-type verification data for a taxpayer and stores it. dataConversion calls
 * doDataCollection, which wraps the request in a MessageSend and has MessageService return XML. It
 * then turns that XML into a map and keeps only its Root element. saveAndCompareData sends such a
 * map to the tctb TaxtypeCardService save call and, only when save reports success, passes the
 * saved data to its compare call. Each failure along this path is raised as a KDBizException.
 */
package kd.taxc.tsate.msmessage.helper.sfzhdxx;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

/**
 * @description: 税费种核定信息共用方法帮助类
 */
public class TsateSfzhdxxHelper {
    private static final Log logger = LogFactory.getLog(TsateSfzhdxxHelper.class);

    /**
     * 接口数据收集
     */
    public static String doDataCollection(SBMessageBaseVo vo, Map<String, Object> approvedData, SupplierEnum supplier) {
        // Message type and business type are both fixed to verification, and the supplier is
        // stored by its name, not as the enum.
        MessageSend send = new MessageSend();
        send.setMsgtype("verification");
        send.setBusinessid(vo.getBusinessId());
        send.setBusinesstype("verification");
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(supplier.getName());

        try {
            String templateData = MessageService.collectionHistoryData(send, approvedData, vo.getNsrsbh());
            return templateData;
        } catch (MessageException e) {
            // The MessageException is logged in full, then rethrown as a KDBizException that
            // carries only its error message.
            logger.error(ExceptionUtil.toString(e));
            throw new KDBizException(ResManager.loadKDString("税费种核定信息下载调用失败: 转换下载数据错误 %1$s。", "TsateSfzhdxxHelper_0", "taxc-tsate-mservice", e.getErrorMsg()));
        }
    }

    /**
     * 保存对比数据
     */
    public static void saveAndCompareData(Map<String, Object> sfzhdMap, String org, Long recordId) {
        // 构建请求数据
        Map<String, Object> saveMap = new HashMap<>();
        // org must be a decimal id string; otherwise Long.valueOf throws NumberFormatException
        // before any service is called.
        saveMap.put("orgId", Long.valueOf(org));
        String sfzhdJsonData = SerializationUtils.toJsonString(sfzhdMap);
        logger.info("保存税种核定信息任务开始:recordid:{},orgid:{},data:{}", recordId, org, sfzhdJsonData);
        String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "save", new Object[]{sfzhdJsonData, SerializationUtils.toJsonString(saveMap)});
        logger.info("下载税种核定信息任务完成" + response);
        // An empty response leaves nothing to check, so the method stops here before parsing or
        // comparing.
        if (EmptyCheckUtils.isEmpty(response)) {
            throw new KDBizException(ResManager.loadKDString("下载税种核定信息任务保存返回为空。", "TsateSfzhdxxHelper_1", "taxc-tsate-mservice"));
        }
        RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
        if (!result.getSuccess()) {
            throw new KDBizException(ResManager.loadKDString("下载税种核定信息任务保存失败%1$s。", "TsateSfzhdxxHelper_2", "taxc-tsate-mservice", result.getMessage()));
        }

        // 对比保存的税种核定信息
        Map<String, String> extensionParams = new HashMap<>();
        extensionParams.put("isAuto", "1");
        logger.info("开始进行差异比对----" + recordId);
        // Compare receives the data returned by save, not the input map, with isAuto set to 1; its
        // return value is not checked.
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "compare", new Object[]{SerializationUtils.toJsonString(result.getData()), SerializationUtils.toJsonString(extensionParams)});
        logger.info("差异比对成功");
    }


    /**
     * 数据转换
     */
    public static Map<String, Object> dataConversion(SBMessageBaseVo vo, Map<String, Object> approvedData, SupplierEnum supplier) {
        String sfzhdData = doDataCollection(vo, approvedData, supplier);

        // XML转换成Map
        Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
        // Only the Root element is kept; if it is empty, the call fails below instead of returning
        // an empty map.
        Map<String, Object> sfzhdMap = (Map<String, Object>) sbbDataRootMap.get("Root");

        if (CollectionUtils.isEmpty(sfzhdMap)) {
            throw new KDBizException(ResManager.loadKDString("转换后无数据", "TsateSfzhdxxHelper_3", "taxc-tsate-mservice"));
        }
        return sfzhdMap;
    }
}
