/*
 * Builds JSON request bodies for a remote tax-service gateway. It covers payment, declaration,
 * cancellation, opening-data, PDF and voucher download, company registration, phone binding and
 * history collection. Each public method fills a fastjson JSONObject, serialises it and passes it
 * with an endpoint path to the inherited req. Every method except getQxyWebUrl then turns the
 * reply into a typed TaxResult through QxyRepHelper.parseRep. Long-running work follows a
 * start/poll pattern: the load…Task methods start a job, and getTaskStatus, getSbxx or
 * getHistoryDataNew query it later by task id.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.DiaologOption;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepHistoryData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepHistoryDataNew;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQcData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSendFileTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBwTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyCfgHelper;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyReqHelper;

/**
 * Holds no instance state; all members are static, and shared configuration is read on each call
 * through TsateCommonConfig and QxyCfgHelper.
 */
public class QxyApi extends QxyBaseApi {

    /**
     * Used only by the download methods and dealCompanyInfo to log the outgoing body and the raw
     * reply.
     */
    private static final Log logger = LogFactory.getLog(QxyApi.class);


    public static TaxResult<RepTaskData> pay(
            QxyTaxTypeEnum yzpzzlDm,
            String qyId,
            BigDecimal money,
            Date skssqq,
            Date skssqz,
            String agreementAccount,
            String bsswjg,
            String accountId,
            String tdztswjgmc,
            Map<String, Object> params,
            String kqyswjgmc) {
        // The year and period come from the current clock, not from skssqq or skssqz. A payment
        // made in March therefore carries period 3 of the current year, whatever tax period it
        // settles. Calendar.MONTH is zero-based, hence the +1.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        if (StringUtils.isNotEmpty(accountId)) {
            json.put("accountId", accountId);
        }
        JSONObject detail = new JSONObject();
        String enableKqyswjgmc = TsateCommonConfig.getInstance().getPramSettingValue("enableKqyswjgmc");
        // kqyswjgmc is dropped only when the setting equals the exact string "false". A missing or
        // null setting, or any other value, still lets a non-null kqyswjgmc through. Here it goes
        // into the detail entry, while declare puts it at the top level.
        if (kqyswjgmc != null && !Boolean.FALSE.toString().equals(enableKqyswjgmc)) {
            detail.put("kqyswjgmc", kqyswjgmc);
        }
        if (StringUtils.isNotEmpty(tdztswjgmc)) {
            // tdztswjgmc is placed on the outer object, not in detail, even though the other
            // tax-office fields of a payment sit in detail.
            json.put("tdztswjgmc", tdztswjgmc);
        }
        detail.put("yzpzzlDm", yzpzzlDm.getQxyCode());
        detail.put("fromDate", DateUtils.format(skssqq));
        detail.put("toDate", DateUtils.format(skssqz));
        // toPlainString keeps the amount out of exponent form, so a BigDecimal of 1E+3 is sent as
        // "1000". A null money throws here, before any request is made.
        detail.put("taxAmount", money.toPlainString());
        if (StringUtil.isNotEmpty(bsswjg)) {
            detail.put("bsswjg", bsswjg);
        }
        if (StringUtil.isNotEmpty(agreementAccount)) {
            detail.put("agreementAccount", agreementAccount);
        }
        // For this tax type the item code defaults to 302170200. It becomes 302170100 only when
        // params holds exactly that string under zspmDm. Any other value, or a null params, keeps
        // the default.
        if (yzpzzlDm == QxyTaxTypeEnum.WHSYJSF) {
            detail.put("zspmDm", "302170200");
            if (params != null) {
                String zspmDm = (String) params.get("zspmDm");
                if ("302170100".equals(zspmDm)) {
                    detail.put("zspmDm", "302170100");
                }
            }
        }

        // The endpoint expects detail as an array, but this method always sends a single entry.
        JSONArray array = new JSONArray();
        array.add(detail);
        json.put("detail", array);
        JSONObject rep = req("/v2/tax/qys/loadPaymentTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    public static TaxResult<RepTaskData> undo(
            QxyTaxTypeEnum yzpzzlDm,
            String qyId,
            Date skssqq,
            Date skssqz) {
        JSONObject json = new JSONObject();
        json.put("yzpzzlDm", yzpzzlDm.getQxyCode());
        // The reporting month is the one DateUtils.addMonth gives for skssqz with 1, not the month
        // of skssqz itself. If that helper adds a calendar month, a tax period ending in December
        // is cancelled under the following year with period 1.
        Date sbqj = DateUtils.addMonth(skssqz, 1);

        Calendar sbqjC = Calendar.getInstance();
        sbqjC.setTime(sbqj);
        json.put("year", sbqjC.get(Calendar.YEAR));
        json.put("period", sbqjC.get(Calendar.MONTH) + 1);
        json.put("ssqQ", DateUtils.format(skssqq));
        json.put("ssqZ", DateUtils.format(skssqz));
        json.put("aggOrgId", qyId);

        JSONObject rep = req("/v2/tax/qys/loadCancelDeclareTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    public static TaxResult<Object> getQxyWebUrl(String qyId) {
        JSONObject json = new JSONObject();
        json.put("pageName", "ttk-tax-app-rpa-declare-payment");
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/AGG/getWebUrl", json.toJSONString());
        // Unlike every other call here, the reply is not parsed. The raw JSONObject is wrapped as
        // is, so callers must read the URL out of it themselves.
        return new TaxResult(rep);
    }

    public static TaxResult<RepDeclareTaskData> declare(
            String qyId,
            Date sbqj,
            String bwKey,
            String bsswjg,
            String bwContent,
            String accountId,
            String tdztswjgmc,
            String kqyswjgmc) {
        // An empty list is passed for options, and the size check in the full overload skips it,
        // so no optionCodeList key is sent.
        return declare(qyId, sbqj, bwKey, bsswjg, bwContent, new ArrayList<>(), accountId, tdztswjgmc, kqyswjgmc);
    }

    public static TaxResult<RepDeclareTaskData> declare(
            String qyId,
            Date sbqj,
            String bwKey,
            String bsswjg,
            String bwContent,
            List<DiaologOption> options,
            String accountId,
            String tdztswjgmc,
            String kqyswjgmc) {
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        json.put("kkfs", "1");
        // These three branches add extra keys only for specific report types, matched by comparing
        // bwKey with each enum code. Other report keys get none of them.
        if (QxyBwTypeEnum.YHS.getCode().equals(bwKey)) {
            json.put("sfxzyhssm", true);
        }
        if (QxyBwTypeEnum.QYSDSNB.getCode().equals(bwKey)) {
            json.put("hsqjData", null);
        }
        if (QxyBwTypeEnum.QYSDSNB_FZJG.getCode().equals(bwKey)) {
            json.put("hsqjFjgData", null);
        }
        // The direct-declare flag is read from configuration on every call, so a change there
        // affects the next declaration without a restart.
        boolean isDerectDeclare = QxyCfgHelper.getConfig().isDirectDeclare();
        json.put("isDirectDeclare", isDerectDeclare);
        // Only a null check here, so an empty bsswjg is still sent, unlike pay, which skips empty
        // strings.
        if (bsswjg != null) {
            json.put("bsswjg", bsswjg);
        }
        String enableKqyswjgmc = TsateCommonConfig.getInstance().getPramSettingValue("enableKqyswjgmc");
        if (kqyswjgmc != null && !Boolean.FALSE.toString().equals(enableKqyswjgmc)) {
            json.put("kqyswjgmc", kqyswjgmc);
        }
        if (options != null && options.size() > 0) {
            json.put("optionCodeList", JSON.toJSON(options));
        }
        if (StringUtils.isNotEmpty(accountId)) {
            json.put("accountId", accountId);
        }
        if (StringUtils.isNotEmpty(tdztswjgmc)) {
            json.put("tdztswjgmc", tdztswjgmc);
        }
        // The report content is stored under a key named by bwKey itself, so the caller's bwKey
        // chooses which report field the gateway reads. It is put last, so if bwKey matched an
        // earlier key name it would replace that value.
        json.put(bwKey, bwContent);
        JSONObject rep = req("/v2/tax/qys/writeTaxData", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
    }

    public static TaxResult<RepDeclareTaskData> declareRectify(Map<String, String> params, List<DiaologOption> options, String accountId) {
        JSONObject json = new JSONObject();
        // Every field comes from the params map by fixed key names. An absent key simply yields
        // null for that field.
        json.put("aggOrgId", params.get("qyId"));
        json.put("skssqq", params.get("skssqq"));
        json.put("skssqz", params.get("skssqz"));
        // The correction path always asks for direct declaration, ignoring the configured
        // isDirectDeclare that declare and declareFi use.
        json.put("isDirectDeclare", Boolean.TRUE);
        json.put("yzpzzlDm", params.get("yzpzzlDm"));
        json.put("yjkgz", params.get("yjkgz"));
        json.put(params.get("bwKey"), params.get("bwContent"));
        if (options != null && options.size() > 0) {
            json.put("optionCodeList", JSON.toJSON(options));
        }
        if (StringUtils.isNotEmpty(accountId)) {
            json.put("accountId", accountId);
        }
        JSONObject rep = req("/v2/tax/qys/writeTaxDataWithGzDeclare", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
    }

    public static TaxResult<RepDeclareTaskData> declareFi(
            String qyId,
            Date sbqj,
            String bwContent,
            List<Map<String, String>> attachmentsData,
            TaxPeriodType taxLimit,
            Map<String, Object> extendParams) {
        QxyConfig cfg = QxyCfgHelper.getConfig();
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        JSONObject json = new JSONObject();
        json.put("year", year);
        json.put("period", month);
        json.put("aggOrgId", qyId);
        boolean isDerectDeclare = QxyCfgHelper.getConfig().isDirectDeclare();
        json.put("isDirectDeclare", isDerectDeclare);
        // overloadKjzdzz mirrors the isCbzldmConfig flag of the same configuration snapshot.
        json.put("overloadKjzdzz", cfg.isCbzldmConfig());
        // gzDeclare is added only when versionType is exactly "gzsb"; other values or a missing
        // key leave it out.
        if (extendParams != null && extendParams.containsKey("versionType")) {
            String versionType = (String) extendParams.get("versionType");
            if ("gzsb".equals(versionType)) {
                json.put("gzDeclare", "1");
            }
        }

        // Annual statements go under cbnbData. Any other period type, including a null taxLimit,
        // goes under cbData.
        if (TaxPeriodType.YEAR == taxLimit) {
            json.put("cbnbData", bwContent);
        } else {
            json.put("cbData", bwContent);
        }

        // Only the first attachment map is merged, flat into the top level. Because putAll runs
        // after the fixed fields, an attachment key such as year would overwrite the value set
        // above.
        if (!EmptyCheckUtils.isEmpty(attachmentsData)) {
            json.putAll(attachmentsData.get(0));
        }
        JSONObject rep = req("/v2/tax/qys/writeFiData", json.toJSONString());
        return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
    }

    /**
     * Polls a job started by one of the load…Task calls, using the task id returned when it was
     * started.
     */
    public static TaxResult<RepTaskData> getTaskStatus(String qyId, String taskId) {
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/v2/tax/qys/queryTaskIdsInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    public static TaxResult<RepTaskData> downloadWspz(String qyId, List<ZsxmRequestData> requestData, Date declareDate) {
        JSONObject json = QxyReqHelper.buildCommonRequest(qyId, declareDate);
        // Serialising to text and parsing back turns the bean list into a plain JSONArray.
        // zsxmDtos then holds JSON objects rather than ZsxmRequestData instances.
        String requestJson = JSONObject.toJSONString(requestData);
        json.put("zsxmDtos", JSON.parseArray(requestJson));

        String requestJsonString = json.toJSONString();
        logger.info("qxy-downloadVoucherReq qyId={} requestJson={}", qyId, requestJsonString);

        JSONObject rep = req("/v2/tax/qys/loadWszmTask", requestJsonString);
        logger.info("qxy-downloadVoucherRep rep={}", rep.toJSONString());
        return QxyRepHelper.parseRep(new RepSendFileTaskData(), rep);
    }

    public static TaxResult<RepTaskData> downloadDeclarePdf(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo) {
        // Whether the declaration date counts as past is decided by QxyReqHelper.isPassDate, and
        // PDF analysis is off.
        boolean isPast = QxyReqHelper.isPassDate(declareDate);
        return downloadDeclarePdf(qyId, requestData, declareDate, sbpzMessageVo, false, isPast);
    }

    public static TaxResult<RepTaskData> downloadDeclareData(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo) {
        // Analysis is always requested here, and the past-period route is taken only when the
        // message params carry key "lsxz". sbpzMessageVo and its params must therefore be
        // non-null.
        boolean lsxz = "lsxz".equals(sbpzMessageVo.getParams().get("key"));
        return downloadDeclarePdf(qyId, requestData, declareDate, sbpzMessageVo, true, lsxz);
    }

    public static TaxResult<RepTaskData> downloadDeclarePdf(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo sbpzMessageVo, Boolean analysisPdf, boolean isPast) {
        String path;
        JSONObject taskReq;
        // Past periods use the given declareDate and the loadWqPdfTask endpoint, and sbpzMessageVo
        // is not passed to the request builder. Current periods discard declareDate in favour of
        // the current time and do use sbpzMessageVo. The reassignment only changes the local copy,
        // not the caller's Date.
        if (isPast) {
            taskReq = QxyReqHelper.buildPassDateReqData(qyId, requestData, declareDate, analysisPdf);
            path = "/v2/tax/qys/loadWqPdfTask";
        } else {
            declareDate = new Date();
            taskReq = QxyReqHelper.buildNowDateReqData(qyId, requestData, declareDate, sbpzMessageVo, analysisPdf);
            path = "/v2/tax/qys/loadPdfTask";
        }

        String requestJsonString = taskReq.toJSONString();
        logger.info("qxy-downloadDeclarePdf path ={} qyId={} requestJson={}", path, qyId, requestJsonString);
        JSONObject rep = req(path, requestJsonString);
        logger.info("qxy-downloadDeclarePdfRep rep={}", rep.toJSONString());
        return QxyRepHelper.parseRep(new RepSendFileTaskData(), rep);
    }

    /**
     * Shared by company creation and update; the body built from loginInfo is identical, and only
     * the endpoint path differs.
     */
    private static TaxResult<RepCompanyInfoData> dealCompanyInfo(IdentityData loginInfo, String path) {
        JSONObject json = QxyReqHelper.buildCompanyInfoReq(loginInfo);
        logger.info("qxy-dealCompanyInfo requestJson={}", json.toString());
        JSONObject rep = req(path, json.toJSONString());
        logger.info("qxy-dealCompanyInfo Rep rep={}", rep.toJSONString());
        return QxyRepHelper.parseRep(new RepCompanyInfoData(), rep);
    }

    /**
     * 新建企业
     */
    public static TaxResult<RepCompanyInfoData> createCompanyInfo(IdentityData loginInfo) {
        String path = "/v2/public/org/createInfo";
        return dealCompanyInfo(loginInfo, path);
    }

    /**
     * 编辑企业信息
     */
    public static TaxResult<RepCompanyInfoData> modifyCompanyInfo(IdentityData loginInfo) {
        String path = "/v2/public/org/updateInfo";
        return dealCompanyInfo(loginInfo, path);
    }

    public static TaxResult bindXh(String phone, String xh) {
        JSONObject json = new JSONObject();
        // phoneNoA carries the real phone and phoneNoX the xh number. unbindXh sends the same pair
        // to a different endpoint.
        json.put("phoneNoA", phone);
        json.put("phoneNoX", xh);
        JSONObject rep = req("/v2/sjhm/bindAxn", json.toJSONString());
        return QxyRepHelper.parseRep(new RepData(), rep);
    }

    public static TaxResult unbindXh(String phone, String xh) {
        JSONObject json = new JSONObject();
        json.put("phoneNoA", phone);
        json.put("phoneNoX", xh);
        JSONObject rep = req("/v2/sjhm/unbind", json.toJSONString());
        return QxyRepHelper.parseRep(new RepData(), rep);
    }

    public static TaxResult updateXh(String oldPhone, String newPhone, String xh) {
        JSONObject json = new JSONObject();
        // oldNoA identifies the existing binding, and phoneNoA replaces it for the same xh number.
        json.put("oldNoA", oldPhone);
        json.put("phoneNoA", newPhone);
        json.put("phoneNoX", xh);
        JSONObject rep = req("/v2/sjhm/updateNoA", json.toJSONString());
        return QxyRepHelper.parseRep(new RepData(), rep);
    }

    public static TaxResult<RepTaskData> startQcTask(
            String qyId,
            String yzpzzlDm,
            String zspmDm,
            String zlbsxlDm,
            String templateCode,
            Date sbqj,
            Date skssqq,
            Date skssqz) {
        // The year and period come from sbqj, with the zero-based Calendar month shifted by one.
        // An sbqj in July gives period 7.
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;

        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);

        JSONArray details = new JSONArray();
        JSONObject detail = new JSONObject();
        detail.put("yzpzzlDm", yzpzzlDm);
        detail.put("ssqQ", DateUtils.format(skssqq));
        detail.put("ssqZ", DateUtils.format(skssqz));
        // Optional codes are added only when non-null, so an empty string is still sent as an
        // empty value.
        if (zspmDm != null) {
            detail.put("zspmDm", zspmDm);
        }
        if (zlbsxlDm != null) {
            detail.put("zlbsxlDm", zlbsxlDm);
        }
        if (templateCode != null) {
            detail.put("templateCode", templateCode);
        }
        details.add(detail);
        // Always a one-element list, so each call starts opening-data collection for a single tax
        // type.
        json.put("zsxmList", details);
        JSONObject rep = req("/v2/tax/qys/loadInitDataTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * Derives year and period from sbqj exactly as startQcTask does, and queries by yzpzzlDm at
     * the top level rather than in a list.
     */
    public static TaxResult<RepQcData> getQcData(String qyId, String yzpzzlDm, Date sbqj) {
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;

        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        json.put("yzpzzlDm", yzpzzlDm);
        JSONObject rep = req("/v2/tax/qys/getInitData", json.toJSONString());
        return QxyRepHelper.parseRep(new RepQcData(), rep);
    }

    public static TaxResult<RepTaskData> startLoadDeclareInfoTask(String qyId, Date sbqj, Date sbrq, String accountId, String tdztswjgmc) {
        // sbqj is always read first, so it must be non-null even when sbrq is given, because
        // setTime(null) throws.
        Calendar c = Calendar.getInstance();
        c.setTime(sbqj);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;

        // A non-null sbrq overrides both values taken from sbqj, so the year and period follow the
        // declaration date instead of the reporting period.
        if (sbrq != null) {
            c.setTime(sbrq);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
        }

        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", month);
        if (StringUtils.isNotEmpty(accountId)) {
            json.put("accountId", accountId);
        }
        if (StringUtils.isNotEmpty(tdztswjgmc)) {
            json.put("tdztswjgmc", tdztswjgmc);
        }
        JSONObject rep = req("/v2/tax/qys/loadDeclareInfoTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 获取申报信息任务
     */
    public static TaxResult<RepTaskData> loadSbxxTask(String qyId, int year, int period) {
        JSONObject json = new JSONObject();
        json.put("aggOrgId", qyId);
        json.put("year", year);
        json.put("period", period);

        // Uses the same endpoint as startLoadDeclareInfoTask, but with caller-supplied year and
        // period and no accountId or tdztswjgmc.
        JSONObject rep = req("/v2/tax/qys/loadDeclareInfoTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 获取申报信息任务(查询任务执行结果)
     */
    public static TaxResult<RepTaskData> getSbxx(String qyId, String requestId) {
        JSONObject json = new JSONObject();
        json.put("taskId", requestId);
        json.put("aggOrgId", qyId);
        // The requestId is sent as taskId. This endpoint differs from the one getTaskStatus polls.
        JSONObject rep = req("/v2/tax/qys/queryTaskTaxInfo", json.toJSONString());
        return QxyRepHelper.parseRep(new RepTaskData(), rep);
    }

    /**
     * 启动采集任务
     *
     * @param appKey      appKey
     * @param nsrsbh      （纳税人识别号）
     * @param areaCode    areaCode
     * @param cjyfq       （采集月份起）
     * @param cjyfz       （采集月份止）
     * @param updateCache （更新缓存）
     */
    public static TaxResult<RepHistoryData> startHistoryTask(String appKey, String nsrsbh, String areaCode, String cjyfq, String cjyfz, String updateCache) {
        // Every argument is forwarded unchanged, nulls included, with no validation of the month
        // range.
        JSONObject json = new JSONObject();
        json.put("appKey", appKey);
        json.put("nsrsbh", nsrsbh);
        json.put("areaCode", areaCode);
        json.put("cjyfq", cjyfq);
        json.put("cjyfz", cjyfz);
        json.put("updateCache", updateCache);
        JSONObject rep = req("/v2/collect/beginFinTask", json.toJSONString());
        return QxyRepHelper.parseRep(new RepHistoryData(), rep);
    }

    /**
     * 获取历史申报信息数据
     */
    public static TaxResult<RepHistoryData> getHistoryData(String taskId, String nsrsbh, String taxType, String skssqq, String skssqz) {
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("nsrsbh", nsrsbh);
        JSONObject rep = req("/v2/collect/tax/getTaxInfo", json.toJSONString());
        // taxType, skssqq and skssqz are not sent to the gateway. They go only onto the result
        // object handed to parseRep, so the parsed data can be tied back to the requested period.
        RepHistoryData repHistoryData = new RepHistoryData();
        repHistoryData.setTaxType(taxType);
        repHistoryData.setSkssqq(skssqq);
        repHistoryData.setSkssqz(skssqz);
        return QxyRepHelper.parseRep(repHistoryData, rep);
    }

    /**
     * 获取历史申报信息数据
     */
    public static TaxResult<RepHistoryDataNew> getHistoryDataNew(String taskId, String nsrsbh, String taxType, String skssqq, String skssqz, String qyId) {
        // The request identifies the company by aggOrgId and carries only that and taskId, unlike
        // getHistoryData, which sends nsrsbh.
        JSONObject json = new JSONObject();
        json.put("taskId", taskId);
        json.put("aggOrgId", qyId);
        JSONObject rep = req("/v2/task/qys/queryAnalysisPdfTask", json.toJSONString());
        // As in getHistoryData, the period and tax type are stored on the result object rather
        // than in the request.
        RepHistoryDataNew repHistoryData = new RepHistoryDataNew();
        repHistoryData.setTaxType(taxType);
        repHistoryData.setSkssqq(skssqq);
        repHistoryData.setSkssqz(skssqz);
        return QxyRepHelper.parseRep(repHistoryData, rep);
    }
}
