/*
 * Handles the "sbqc" business type of declaration-item downloads from the QXY supplier by
 * overriding hooks of an inherited handler. An API result is checked and its data entry's "detail"
 * list becomes typed response objects. Each object gets its item and category names from a fixed
 * code table, and its fields are mapped into a body row with dates parsed and status codes
 * remapped. The checklist group is saved in one transaction that also marks the download records
 * as successful. Any linked files are downloaded, through a configured HTTP proxy when one is set,
 * and attached to the group record.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.qxy;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.QxySbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxyHandlerSbqcStrategy extends AbstractQxyBaseDataHandler implements SbsxxzHandlerStrategy {

    /**
     * Maps voucher-type codes (the value of getYzpzzlDm) to localized tax-category names, filled
     * once by the static block below. Several codes share one name, and keys with the SYCJ suffix
     * are separate entries. A lookup with a code that is not listed returns null.
     */
    public static final Map<String, String> ZSXM_TAX = new HashMap(32);

    static {

        ZSXM_TAX.put("BDA0610611", ResManager.loadKDString("增值税", "QxyHandlerSbqcStrategy_0", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0610606", ResManager.loadKDString("增值税", "QxyHandlerSbqcStrategy_0", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0611111", ResManager.loadKDString("消费税", "QxyHandlerSbqcStrategy_1", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0611159", ResManager.loadKDString("企业所得税", "QxyHandlerSbqcStrategy_2", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0610994", ResManager.loadKDString("企业所得税", "QxyHandlerSbqcStrategy_2", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0611038", ResManager.loadKDString("企业所得税", "QxyHandlerSbqcStrategy_2", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0610794", ResManager.loadKDString("印花税", "QxyHandlerSbqcStrategy_3", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0610334", ResManager.loadKDString("文化事业建设费", "QxyHandlerSbqcStrategy_4",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610135", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611062", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611065", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0611068", ResManager.loadKDString("个人所得税", "QxyHandlerSbqcStrategy_5",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610857", ResManager.loadKDString("残疾人就业保障金", "QxyHandlerSbqcStrategy_6",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610980", ResManager.loadKDString("环保税", "QxyHandlerSbqcStrategy_7", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0610790", ResManager.loadKDString("城镇土地使用税", "QxyHandlerSbqcStrategy_8",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610791", ResManager.loadKDString("房产税", "QxyHandlerSbqcStrategy_9", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("BDA0610790SYCJ", ResManager.loadKDString("城镇土地使用税", "QxyHandlerSbqcStrategy_8",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610791SYCJ", ResManager.loadKDString("房产税", "QxyHandlerSbqcStrategy_9",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610036", ResManager.loadKDString("资源税", "QxyHandlerSbqcStrategy_10",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610987", ResManager.loadKDString("水资源税", "QxyHandlerSbqcStrategy_11",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610128", ResManager.loadKDString("车辆购置税", "QxyHandlerSbqcStrategy_12",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610005", ResManager.loadKDString("车船使用税", "QxyHandlerSbqcStrategy_13",
                "taxc-tsate-mservice", new Object[0]));
        ZSXM_TAX.put("BDA0610108", ResManager.loadKDString("契税", "QxyHandlerSbqcStrategy_14",
                "taxc-tsate-mservice", new Object[0]));
        // 财务报表申报
        ZSXM_TAX.put("CWBBSB", ResManager.loadKDString("财务报表", "QxyHandlerSbqcStrategy_15", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("CWBBNDSB", ResManager.loadKDString("财务报表", "QxyHandlerSbqcStrategy_15", "taxc-tsate-mservice",
                new Object[0]));
        ZSXM_TAX.put("CWBBSBZ", ResManager.loadKDString("财务报表", "QxyHandlerSbqcStrategy_15", "taxc-tsate-mservice",
                new Object[0]));
    }

    /**
     * Business-type key passed to the inherited handle flow for every download this strategy
     * serves.
     */
    private final static String BUSINESSTYPE = "sbqc";

    private static Log logger = LogFactory.getLog(QxyHandlerSbqcStrategy.class);

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        // All download work runs in the inherited handle method, keyed by the sbqc business type.
        handle(BUSINESSTYPE, sbsxxzVo);
    }

    @Override
    public void beforeBuildBodys(DynamicObject groupInstance, List<QxySbsxxzRespVo> resp, Long taxOrgId) {
        // Mutates each response object in place: the item name is copied into zspm, and zsxm comes
        // from ZSXM_TAX, so an unlisted code leaves zsxm null.
        for (QxySbsxxzRespVo vo : resp) {
            vo.setZspm(vo.getZspmMc());
            vo.setZsxm(ZSXM_TAX.get(vo.getYzpzzlDm()));
        }

    }

    @Override
    protected Long processZsxmByNullValue(List<DynamicObject> zspmObj) {
        // ObjectUtils.isEmpty is used, so a null list takes the default branch as well as an empty
        // one. A non-empty list returns null from this override.
        if (ObjectUtils.isEmpty(zspmObj)) {
            // 注册的税种查询没有数据就直接给默认值
            return TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(zspmObj, null);
        }
        return null;
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, QxySbsxxzRespVo vo) {
        // Each date goes through parseDateString, so an empty or unparseable value is stored as
        // null rather than failing the row.
        dataMap.put("sbsx", vo.getTaxProjectName());
        dataMap.put("skssqq", parseDateString(vo.getFromDate()));
        dataMap.put("skssqz", parseDateString(vo.getToDate()));
        dataMap.put("sbqx", parseDateString(vo.getEndDate()));
        dataMap.put("sbrq", parseDateString(vo.getVoucherDate()));
        // State 10 is stored as "3", and every other state is stored as its decimal text. For
        // example, state 10 gives "3" and state 2 gives "2".
        dataMap.put("sbzt", vo.getState() == 10 ? "3" : String.valueOf(vo.getState()));
        // Pay state -1 is stored as "2", and other values pass through as text, so 1 gives "1".
        dataMap.put("jkzt", vo.getPaystate() == -1 ? "2" : String.valueOf(vo.getPaystate()));
        // An empty amount becomes null. Text that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        dataMap.put("ybtse", StringUtils.isEmpty(vo.getBqybtseSj()) ? null : new BigDecimal(vo.getBqybtseSj()));
        return super.buildBody(dataMap, checklist, vo);
    }

    @Override
    protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult result, String codeNumber,
                                                                   String succesCode, String dataNumber, Class<T> voClass) {
        // Checks run in a fixed order: call failure, then the still-running state, then the
        // success code, then a present data entry, then a present detail list. Each failed check
        // throws KDBizException with a localized message.
        if (!result.getSuccess()) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败:%s。", "QxyHandlerSbqcStrategy_16",
                    "taxc-tsate-mservice", new Object[0]), result.getMessage());
            throw new KDBizException(msg);
        }
        Object data = result.getData();
        Map<String, Object> dataMap = JsonUtil.fromJson(data.toString(), Map.class);
        // A RUNNING error code returns null instead of a list, so callers must handle null as
        // "result not ready yet".
        if ("RUNNING".equals(result.getErrorCode())) {
            return null;
        }
        // The code is compared as text, so a numeric 200 in the map matches a success code of
        // "200".
        if (!StringUtils.equals(succesCode, String.valueOf(dataMap.get(codeNumber)))) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败:%s。", "QxyHandlerSbqcStrategy_16",
                    "taxc-tsate-mservice", new Object[0]), data.toString());
            throw new KDBizException(msg);
        }
        Object dataInfo = dataMap.get(dataNumber);
        if (dataInfo == null || EmptyCheckUtils.isEmpty(dataInfo.toString())) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败，缺失关键Data信息: %s。",
                    "QxyHandlerSbqcStrategy_17", "taxc-tsate-mservice", new Object[0]), result.getMessage());
            throw new KDBizException(msg);
        }
        // 缺失detail信息判断
        if (dataInfo instanceof LinkedHashMap && ((LinkedHashMap<?, ?>) dataInfo).get("detail") == null) {
            String msg = String.format(ResManager.loadKDString("调用申报事项下载接口失败，缺失关键detail信息: %s。",
                            "QxyHandlerSbqcStrategy_18", "taxc-tsate-mservice", new Object[0]),
                    result.getMessage());
            throw new KDBizException(msg);
        }

        // At this point the data entry must be a LinkedHashMap, because the cast is unconditional
        // and any other type throws ClassCastException.
        dataInfo = ((LinkedHashMap<?, ?>) dataInfo).get("detail");
        // Serializing the detail back to JSON and parsing it again turns the generic map entries
        // into instances of voClass.
        return JSON.parseArray(JSON.toJSONString(dataInfo), voClass);
    }


    @Override
    public void savaData(DynamicObject groupInstance, SBMessageBaseVo sbsxxzVo) {
        String recordId = null;
        // The group save and both status updates share one required transaction, so they commit or
        // roll back together.
        try (TXHandle handle = TX.required()) {
            try {
                TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));
                // recordId is assigned before the status updates so that the error log below can
                // report it.
                recordId = String.valueOf(sbsxxzVo.getId());
                if (!StringUtils.isEmpty(recordId)) {
                    //更新申报事项下载记录表执行情况
                    DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId), "2", new StringBuilder());
                    //更新消息下载记录表执行情况
                    TsateRequestInfoBusiness.updateStatus(recordId, ExecuteStatusEnum.SUCCESS);
                }
            } catch (Exception e) {
                // Exceptions are logged and not rethrown, so callers are not told of the failure,
                // but the rollback discards the group save and any status change already made.
                handle.markRollback();
                logger.error("保存申报事项信息下载任务失败：error={} recordId={}", ExceptionUtil.toString(e), recordId);
            }
        }
    }

    /**
     * 将String类型日期字符串转Date类型
     */
    public Date parseDateString(String dateString) {
        Date result = null;
        try {
            if (StringUtils.isEmpty(dateString)) {
                return result;
            }
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads. parse(String) reads from the start of the text and can ignore
            // trailing characters such as a time part.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            result = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            logger.error("parseDateString failed dateString={}，error={}", dateString,
                    ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    @Override
    public void dealUrlAndSave(DynamicObject groupInstance, List<QxySbsxxzRespVo> qxySbsxxzRespVos) {
        InputStream in = null;
        try {
            // A null group, a null list or an empty list returns at once, with no download and no
            // status change.
            if (groupInstance == null || qxySbsxxzRespVos == null || qxySbsxxzRespVos.isEmpty()) {
                return;
            }
            //查纳税组织
            Long groupId = groupInstance.getLong("id");
            // The tax organization row is found through the group's org field, and its org name
            // becomes the first part of each file name. A missing row makes the next line throw,
            // and the outer catch logs it.
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{
                    new QFilter("id", "=", groupInstance.getLong("org")),
            });
            String name = org.getDynamicObject("org").getString("name");
            // The set drops URLs repeated across objects and fields. Iteration order follows the
            // set rather than the list, and so does the file numbering.
            Set<String> urlSet = new HashSet<>(10);
            for (QxySbsxxzRespVo vo : qxySbsxxzRespVos) {
                urlSet.add(vo.getDqysb());
                urlSet.add(vo.getQcSbOssUrl());
                urlSet.add(vo.getQcJkOssUrl());
            }
            // Removing null and empty entries after collection leaves only URLs that can be
            // opened.
            urlSet.remove(null);
            urlSet.remove("");
            int count = 1;
            for (String screenUrl : urlSet) {
                // 当前附件类型
                String fileType = screenUrl.substring(screenUrl.lastIndexOf("."));
                if (fileType.contains("?")) {
                    int i = fileType.indexOf('?');
                    fileType = fileType.substring(0, i);
                }
                String suffixName = String.format(ResManager.loadKDString("申报清册%s", "QxyHandlerSbqcStrategy_19",
                        "taxc-tsate-mservice", new Object[0]), fileType);
                // The URL is rewritten for the QXY gateway before it is opened.
                screenUrl = FileUploadUtils.dealWithGatewayUrl(screenUrl, SupplierEnum.QXY);
                URL url = new URL(screenUrl);
                boolean uploadFileSuccess = false;
                // 判断启动是否配置代理地址，如果配置了需要先通过代理地址
                Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
                String proxyUrl = configMap.get("kd_file_proxy");
                if (kd.bos.util.StringUtils.isNotEmpty(proxyUrl)) {
                    // The proxy value must be "host:port". For example, "proxyhost:3128" gives
                    // host proxyhost and port 3128. With fewer than two parts, the break stops all
                    // remaining downloads, and a non-numeric port throws into the outer catch.
                    String[] values = proxyUrl.trim().split(":");
                    if (values.length < 2) {
                        logger.error(ResManager.loadKDString("代理配置格式错误","KdMessageSendServiceImpl_17",
                                "taxc-tsate-mservice", new Object[0]));
                        break;
                    }
                    Proxy proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                    in = url.openConnection(proxy).getInputStream();
                } else {
                    in = url.openStream();
                }
                // 上传附件到申报清册
                String fileName_end = getFileName(name, qxySbsxxzRespVos.get(0).getFromDate(), String.valueOf(count), suffixName);
                // The opened stream is passed to the upload as the attachment content, stored on
                // the tsate_checklist_group record with the group's id.
                uploadFileSuccess = FileUploadUtils.uploadAttachment(fileName_end, in, "tsate_checklist_group", groupId, "tsate");
                if (!uploadFileSuccess) {
                    logger.error("上传附件失败。goupId={}", groupId);
                    // A failed upload skips count++, so the next file reuses the number. For
                    // example, with three URLs where the second fails, the third is named with 2.
                    continue;
                }
                count++;
            }
            // 修改下载状态
            if (!urlSet.isEmpty()) {
                DynamicObject record = BusinessDataServiceHelper.loadSingle(groupId, "tsate_checklist_group");
                if (record != null) {
                    record.set("xqzs", "1");
                    SaveServiceHelper.update(record);
                }
            }
        } catch (Exception e) {
            logger.error("保存文件和数据时出现异常:" + ExceptionUtil.toString(e));
        } finally {
            // The finally block closes whichever stream `in` refers to when the method ends. A
            // close failure is only logged at info level.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    /**
     * 拼接文件名
     */
    private String getFileName(String org, String fromDate, String number, String suffixName) {
        // Parts are joined with hyphens in a fixed order. For example, org "OrgA", fromDate "F",
        // number "2" and suffix "S" give "OrgA-F-2-S".
        StringBuilder fileName = new StringBuilder(org).append("-").append(fromDate).append("-").append(number).append("-").append(suffixName);
        return fileName.toString();
    }

}
