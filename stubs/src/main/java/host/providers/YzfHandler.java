// Stand-in for the yzf provider's open API server (paths /open/api/...), reached by the project's YzfRequest
// (directly over HTTP, or through the tdm dispatcher stand-in when ISC_SWITCH_YZF is on, which always POSTs).
// Answers are computed from the requests. Tasks are kept in static maps: a task answers "processing" to its first
// query and "done" afterwards; a task that was never started answers "initial". Tasks are taken only for a company
// added here. Declaration, payment and undo tasks are kept per report (the declaration's form is named by its <sblx>,
// the other requests name it in sbbmc). A declaration of sales with no tax payable fails asking for the forced
// declaration 510012 (needforce) until a forced-declaration setting for the company and period was received. A
// payment is taken only for a declared, unpaid return and for its amount due; an undo only for a declared return,
// which is then no longer declared nor paid. A tax voucher is handed out only for a paid return, a return file or
// screenshot only for a declared one. A tax-source declaration (fcscztdsys) files the return of each tax in it under
// its own task. The history of a month, and the opening data of the month after it, are the sheet of the form asked
// (tabIndCode) as declared for the tax period holding that month; a form not declared for it has no data. The company's tax
// types on record (the verification, the missed-declaration check, the declaration details) are the forms it
// declared here, with the period length declared. Files it hands out are served by host.ProviderServer.putFile.
package host.providers;

import static host.ProviderServer.isBlank;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import host.ProviderServer;

public class YzfHandler implements HttpHandler {

    private static final String PREFIX = "/open/api";

    /**
     * The declaration forms the server takes: sblx -> {report name, levy item code, levy item name}. The tax-source
     * form (fcscztdsys) has no levy item of its own: each tax in it (an element named by its sblx) is filed as that
     * tax's return.
     */
    private static final Map<String, String[]> FORMS = Map.of(
            "zzsybnsr", new String[] {"增值税及附加税费申报表（一般纳税人适用）", "10101", "增值税"},
            "zzsxgmnsr", new String[] {"增值税及附加税费申报表（小规模纳税人适用）", "10101", "增值税"},
            "fcscztdsys", new String[] {"城镇土地使用税 房产税税源明细表", null, null},
            "fcs", new String[] {"房产税申报表", "10110", "房产税"},
            "cztdsys", new String[] {"城镇土地使用税申报表", "10112", "城镇土地使用税"});
    private static final String FORCE_CODE = "510012";

    /** qyid -> the company as last added/modified. */
    static final Map<String, JSONObject> COMPANIES = ProviderServer.state(new ConcurrentHashMap<>());
    /** "qyid|kjnd|kjqj|type" -> task {type, req, polls}; declaration, payment and undo types are "5:report" etc. */
    static final Map<String, JSONObject> TASKS = ProviderServer.state(new ConcurrentHashMap<>());
    /** "qyid|kjnd|kjqj|report" -> leaf values of the last declaration XML of the report and period. */
    static final Map<String, Map<String, String>> DECLARED = ProviderServer.state(new ConcurrentHashMap<>());
    /** opening-data taskId -> task. */
    static final Map<Long, JSONObject> QC_TASKS = ProviderServer.state(new ConcurrentHashMap<>());
    /** forced-declaration settings received. */
    static final List<JSONObject> FORCE_SETTINGS = ProviderServer.state(new ArrayList<>());
    private static final AtomicLong SEQ = new AtomicLong(5000);

    @Override
    public void handle(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath().substring(PREFIX.length());
        String text = ProviderServer.body(e);
        JSONObject req = new JSONObject(new HashMap<>(ProviderServer.query(e.getRequestURI().getRawQuery())));
        Object json = null;
        if (text.startsWith("{") || text.startsWith("[")) {
            json = JSON.parse(text);
            if (json instanceof JSONObject) {
                req.putAll((JSONObject) json);
            }
        }
        JSONObject rep;
        if (isBlank(e.getRequestHeaders().getFirst("appCode"))) {
            rep = fail("missing appCode header");
        } else {
            rep = answer(path, req, json, text);
        }
        ProviderServer.send(e, 200, JSON.toJSONString(rep));
    }

    static JSONObject answer(String path, JSONObject req, Object json, String text) {
        switch (path) {
            case "/user/company/add":
                return addCompany(req);
            case "/user/company/modify":
                return modifyCompany(req);
            case "/report/task/declare":
                return declare(req, text);
            case "/report/task/payment":
                return pay(req);
            case "/report/task/undo":
                return undo(req);
            case "/report/task/addJdxxTask":
                return startTask(req, "qyid", "2");
            case "/report/task/declareMissCheck":
                return declareMissCheck(req);
            case "/report/task/payment/info":
                return startTask(req, "qyid", "76");
            case "/report/task/query":
                return queryTask(req);
            case "/report/task/addCertificateTask":
                return addCertificate(req);
            case "/report/task/getCertificateTaskUrls":
                return certificateUrls(req);
            case "/report/task/addSbQzsbBean":
                return addForce(json);
            case "/info/tax/batchQyDataTaxBureau":
                return batchHistory(json);
            case "/info/tax/queryAllTableCollectionTaskStatus":
                return historyStatus(req);
            case "/info/tax/getQuotaData":
                return quotaData(req);
            case "/report/bqcj/addTask":
                return addQcTask(req);
            case "/report/bqcj/queryTask":
                return queryQcTask(req);
            default:
                return fail("unknown path " + path);
        }
    }

    // ---- companies ------------------------------------------------------------------------------------------

    private static JSONObject addCompany(JSONObject req) {
        String nsrsbh = req.getString("nsrsbh");
        if (isBlank(nsrsbh)) {
            return fail("nsrsbh is required");
        }
        String qyid = "QY" + nsrsbh;
        JSONObject company = new JSONObject(req);
        company.put("qyid", qyid);
        COMPANIES.put(qyid, company);
        JSONObject result = new JSONObject();
        result.put("qyid", qyid);
        return ok("company added", result);
    }

    private static JSONObject modifyCompany(JSONObject req) {
        String qyid = req.getString("qyid");
        if (isBlank(qyid) || "null".equals(qyid) || isBlank(req.getString("nsrsbh"))) {
            return fail("qyid and nsrsbh are required");
        }
        if (!COMPANIES.containsKey(qyid)) {
            return fail("unknown company " + qyid);
        }
        JSONObject company = new JSONObject(req);
        COMPANIES.put(qyid, company);
        return ok("company modified", null);
    }

    // ---- report tasks ---------------------------------------------------------------------------------------

    private static String key(String qyid, Object kjnd, Object kjqj, String type) {
        return qyid + "|" + kjnd + "|" + kjqj + "|" + type;
    }

    private static String certType(JSONObject req) {
        return "cert:" + req.getString("subType") + ":" + req.getString("sbbname");
    }

    /** Starts a task of the type for the company (one added here) and period; the named fields must be given. */
    private static JSONObject startTask(JSONObject req, String qyField, String type, String... required) {
        String qyid = req.getString(qyField);
        if (qyid == null || !COMPANIES.containsKey(qyid)) {
            return fail("unknown company " + qyid);
        }
        if (isBlank(req.getString("kjnd")) || isBlank(req.getString("kjqj"))) {
            return fail("kjnd and kjqj are required");
        }
        for (String f : required) {
            if (isBlank(req.getString(f))) {
                return fail(f + " is required");
            }
        }
        JSONObject task = new JSONObject();
        task.put("type", type);
        task.put("req", req);
        task.put("polls", 0);
        TASKS.put(key(qyid, req.get("kjnd"), req.get("kjqj"), type), task);
        return ok("task accepted", null);
    }

    private static JSONObject declare(JSONObject req, String xml) {
        if (isBlank(req.getString("nsqxdm"))) {
            return fail("nsqxdm is required");
        }
        Element root;
        try {
            root = new SAXReader().read(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            return fail("declaration is not XML: " + e.getMessage());
        }
        Map<String, String> values = new LinkedHashMap<>();
        collect(root, values);
        String[] form = FORMS.get(values.get("sblx"));
        if (form == null) {
            return fail("unknown declaration form " + values.get("sblx"));
        }
        JSONObject rep = startTask(req, "qyId", "5:" + form[0]);
        if ("0".equals(rep.getString("code"))) {
            DECLARED.put(key(req.getString("qyId"), req.get("kjnd"), req.get("kjqj"), form[0]), values);
            boolean zeroTax = new BigDecimal(values.getOrDefault("ynse", "0")).signum() == 0;
            JSONObject task = TASKS.get(key(req.getString("qyId"), req.get("kjnd"), req.get("kjqj"), "5:" + form[0]));
            task.put("force", zeroTax && new BigDecimal(values.getOrDefault("xse", "0")).signum() > 0 && !forced(req));
            for (Element part : root.elements()) {
                String[] tax = FORMS.get(part.getName());
                if (tax != null) {
                    Map<String, String> taxValues = new LinkedHashMap<>();
                    taxValues.put("skssqq", values.get("skssqq"));
                    taxValues.put("skssqz", values.get("skssqz"));
                    collect(part, taxValues);
                    DECLARED.put(key(req.getString("qyId"), req.get("kjnd"), req.get("kjqj"), tax[0]), taxValues);
                    TASKS.put(key(req.getString("qyId"), req.get("kjnd"), req.get("kjqj"), "5:" + tax[0]), task);
                }
            }
        }
        return rep;
    }

    /** A payment of a return declared for the period and not yet paid, for its amount due. */
    private static JSONObject pay(JSONObject req) {
        String qyid = req.getString("qyid");
        String report = req.getString("sbbmc");
        Map<String, String> declared = declared(qyid, req.get("kjnd"), req.get("kjqj"), report);
        if (declared == null || paid(qyid, req.get("kjnd"), req.get("kjqj"), report)) {
            return fail("no unpaid return " + report + " declared for " + req.get("kjnd") + "-" + req.get("kjqj"));
        }
        BigDecimal due = new BigDecimal(declared.getOrDefault("ybtse", "0"));
        if (req.getBigDecimal("money") == null || due.compareTo(req.getBigDecimal("money")) != 0) {
            return fail("the amount due is " + due.toPlainString());
        }
        return startTask(req, "qyid", "8:" + report, "sbbmc", "money");
    }

    /** Undoes a return declared for the period: it is then no longer declared, nor paid. */
    private static JSONObject undo(JSONObject req) {
        String qyid = req.getString("qyid");
        String report = req.getString("sbbmc");
        if (declared(qyid, req.get("kjnd"), req.get("kjqj"), report) == null) {
            return fail("no return " + report + " declared for " + req.get("kjnd") + "-" + req.get("kjqj"));
        }
        TASKS.remove(key(qyid, req.get("kjnd"), req.get("kjqj"), "5:" + report));
        TASKS.remove(key(qyid, req.get("kjnd"), req.get("kjqj"), "8:" + report));
        DECLARED.remove(key(qyid, req.get("kjnd"), req.get("kjqj"), report));
        return startTask(req, "qyid", "11:" + report, "sbbmc");
    }

    /** A tax voucher (subType 1) only for a paid return; a return file or screenshot only for a declared one. */
    private static JSONObject addCertificate(JSONObject req) {
        String qyid = req.getString("qyid");
        String report = req.getString("sbbname");
        boolean held = "1".equals(req.getString("subType")) ? paid(qyid, req.get("kjnd"), req.get("kjqj"), report)
                : declared(qyid, req.get("kjnd"), req.get("kjqj"), report) != null;
        if (!held) {
            return fail("no " + ("1".equals(req.getString("subType")) ? "paid" : "declared") + " return " + report + " for "
                    + req.get("kjnd") + "-" + req.get("kjqj"));
        }
        return startTask(req, "qyid", certType(req), "subType", "sbbname");
    }

    private static void collect(Element el, Map<String, String> out) {
        if (el.elements().isEmpty()) {
            out.put(el.getName(), el.getTextTrim());
            return;
        }
        for (Element child : el.elements()) {
            collect(child, out);
        }
    }

    private static JSONObject declareMissCheck(JSONObject req) {
        JSONObject rep = startTask(req, "qyid", "9");
        if (!"0".equals(rep.getString("code"))) {
            return rep;
        }
        // The check lists the forms on record of which no declaration was sent for the period.
        JSONArray messages = new JSONArray();
        String qyid = req.getString("qyid");
        for (String report : forms(qyid).keySet()) {
            if (!TASKS.containsKey(key(qyid, req.get("kjnd"), req.get("kjqj"), "5:" + report))) {
                JSONObject m = new JSONObject();
                m.put("message", report + " not declared for " + req.get("kjnd") + "-" + req.get("kjqj") + ";");
                messages.add(m);
            }
        }
        JSONObject result = new JSONObject();
        result.put("success", messages.isEmpty());
        result.put("messageList", messages);
        return ok("check done", result);
    }

    private static JSONObject queryTask(JSONObject req) {
        String qyid = req.getString("qyid");
        String type = req.getString("type");
        if (isBlank(qyid) || "null".equals(qyid) || isBlank(type)) {
            return fail("qyid and type are required");
        }
        boolean report = "5".equals(type) || "8".equals(type) || "11".equals(type);
        JSONObject task = TASKS.get(key(qyid, req.get("kjnd"), req.get("kjqj"), report ? type + ":" + req.getString("sbbmc") : type));
        JSONObject result = new JSONObject();
        JSONObject status = new JSONObject();
        result.put("status", status);
        if ("5".equals(type)) {
            result.put("needforce", task != null && task.getIntValue("polls") > 0 && task.getBooleanValue("force"));
        }
        if (task == null) {
            status.put("4", "task not started");
            result.put("message", "");
            return ok("success", result);
        }
        int polls = task.getIntValue("polls");
        task.put("polls", polls + 1);
        if (polls == 0) {
            status.put("1", "processing");
            result.put("message", "");
            return ok("success", result);
        }
        result.put("message", "");
        if (result.getBooleanValue("needforce")) {
            JSONObject force = new JSONObject();
            force.put("id", SEQ.incrementAndGet());
            force.put("forceCode", FORCE_CODE);
            force.put("forceDesc", "sales declared with no tax payable: confirm the forced declaration");
            String area = COMPANIES.getOrDefault(qyid, new JSONObject()).getString("xzqhid");
            force.put("areaCode", area == null || area.length() < 2 ? "" : area.substring(0, 2));
            JSONArray list = new JSONArray();
            list.add(force);
            result.put("forceCodeList", list);
            status.put("3", "forced declaration required");
            return ok("success", result);
        }
        status.put("2", "done");
        JSONObject start = task.getJSONObject("req");
        switch (type) {
            case "2":
                result.put("SFZRDXX", verification(qyid));
                break;
            case "9":
                result.put("detailInfo", declareDetails(qyid, start));
                break;
            case "76":
                result.put("data", paymentDetails(qyid, start));
                break;
            default:
                break;
        }
        return ok("success", result);
    }

    /** The forms the company declared here: report name -> nsqxdm of its latest declaration. */
    private static Map<String, String> forms(String qyid) {
        Map<String, String> forms = new TreeMap<>();
        for (Map.Entry<String, JSONObject> e : TASKS.entrySet()) {
            String[] k = e.getKey().split("\\|");
            if (k[0].equals(qyid) && k[3].startsWith("5:") && form(k[3].substring(2))[1] != null) {
                forms.put(k[3].substring(2), e.getValue().getJSONObject("req").getString("nsqxdm"));
            }
        }
        return forms;
    }

    private static String[] form(String report) {
        for (String[] f : FORMS.values()) {
            if (f[0].equals(report)) {
                return f;
            }
        }
        return null;
    }

    /** The values of the return as declared for the period (done, no forced declaration awaited); null when not. */
    private static Map<String, String> declared(String qyid, Object kjnd, Object kjqj, String report) {
        JSONObject declare = TASKS.get(key(qyid, kjnd, kjqj, "5:" + report));
        return declare != null && declare.getIntValue("polls") > 1 && !declare.getBooleanValue("force")
                ? DECLARED.get(key(qyid, kjnd, kjqj, report)) : null;
    }

    private static boolean paid(String qyid, Object kjnd, Object kjqj, String report) {
        JSONObject pay = TASKS.get(key(qyid, kjnd, kjqj, "8:" + report));
        return pay != null && pay.getIntValue("polls") > 1;
    }

    /** Whether a forced-declaration setting for the company and period was received. */
    private static boolean forced(JSONObject req) {
        synchronized (FORCE_SETTINGS) {
            return FORCE_SETTINGS.stream().anyMatch(f -> FORCE_CODE.equals(f.getString("forceCode"))
                    && req.getString("qyId").equals(f.getString("qyId")) && req.getString("kjnd").equals(f.getString("kjnd"))
                    && req.getString("kjqj").equals(f.getString("kjqj")));
        }
    }

    /** Tax types on record for the company (one sheet): the levy item of each form it declared, with its period. */
    private static JSONObject verification(String qyid) {
        JSONObject company = COMPANIES.get(qyid);
        JSONObject v = new JSONObject();
        v.put("nsrsbh", company.getString("nsrsbh"));
        v.put("qymc", company.getString("qymc"));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> f : forms(qyid).entrySet()) {
            JSONObject t = new JSONObject();
            t.put("zsxmDm", form(f.getKey())[1]);
            t.put("zsxmMc", form(f.getKey())[2]);
            t.put("nsqxDm", f.getValue());
            list.add(t);
        }
        v.put("sfzList", list);
        return v;
    }

    /** One row per form on record: its declaration and payment of the period. */
    private static JSONArray declareDetails(String qyid, JSONObject start) {
        Object kjnd = start.get("kjnd");
        Object kjqj = start.get("kjqj");
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, String> f : forms(qyid).entrySet()) {
            JSONObject pay = TASKS.get(key(qyid, kjnd, kjqj, "8:" + f.getKey()));
            JSONObject row = new JSONObject();
            row.put("szName", form(f.getKey())[2]);
            row.put("declareStatus", declared(qyid, kjnd, kjqj, f.getKey()) != null ? 1 : 0);
            row.put("paymentStatus", paid(qyid, kjnd, kjqj, f.getKey()) ? 2 : 0);
            LocalDate deadline = LocalDate.of(Integer.parseInt(kjnd.toString()), Integer.parseInt(kjqj.toString()), 15).plusMonths(1);
            row.put("declareDeadline", deadline.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            row.put("paymentMoney", pay == null ? BigDecimal.ZERO : pay.getJSONObject("req").getBigDecimal("money"));
            row.put("nsqxdm", f.getValue());
            rows.add(row);
        }
        return rows;
    }

    /** The payments of the period that were made here. */
    private static JSONArray paymentDetails(String qyid, JSONObject start) {
        Object kjnd = start.get("kjnd");
        Object kjqj = start.get("kjqj");
        JSONArray content = new JSONArray();
        for (String report : forms(qyid).keySet()) {
            JSONObject pay = TASKS.get(key(qyid, kjnd, kjqj, "8:" + report));
            if (pay == null) {
                continue;
            }
            JSONObject p = pay.getJSONObject("req");
            LocalDate begin = LocalDate.of(Integer.parseInt(kjnd.toString()), Integer.parseInt(kjqj.toString()), 1);
            JSONObject mx = new JSONObject();
            mx.put("ZSXM", form(report)[2]);
            mx.put("ZSPM", p.getString("sbbmc"));
            mx.put("SKSSQQ", begin.toString());
            mx.put("SKSSQZ", begin.plusMonths(1).minusDays(1).toString());
            mx.put("SJJE", p.getBigDecimal("money").toPlainString());
            mx.put("SKZL", "正常申报");
            mx.put("JKRQ", begin.plusMonths(1).plusDays(9).toString());
            mx.put("SKJNFS", "三方协议缴款");
            mx.put("PZZL", "电子缴税付款凭证");
            mx.put("PZHM", "PZ" + qyid + kjnd + kjqj);
            mx.put("DZSPHM", "DZ" + qyid + kjnd + kjqj);
            content.add(mx);
        }
        JSONArray data = new JSONArray();
        JSONObject group = new JSONObject();
        group.put("content", content);
        data.add(group);
        return data;
    }

    private static JSONObject certificateUrls(JSONObject req) {
        String qyid = req.getString("qyid");
        JSONObject task = TASKS.get(key(qyid, req.get("kjnd"), req.get("kjqj"), certType(req)));
        if (task == null) {
            return fail("no certificate task for " + req.get("kjnd") + "-" + req.get("kjqj"));
        }
        int polls = task.getIntValue("polls");
        task.put("polls", polls + 1);
        JSONObject rep = new JSONObject();
        if (polls == 0) {
            rep.put("code", "1");
            rep.put("message", "processing");
            return rep;
        }
        String name = "yzf-" + qyid + "-" + req.get("kjnd") + "-" + req.get("kjqj") + "-" + req.getString("subType") + ".pdf";
        String content = "certificate " + req.getString("sbbname") + " " + qyid + " " + req.get("kjnd") + "-" + req.get("kjqj");
        JSONObject file = new JSONObject();
        file.put("url", ProviderServer.putFile(name, ProviderServer.pdf(content)));
        file.put("typeDesc", "pdf");
        JSONArray list = new JSONArray();
        list.add(file);
        return ok("success", list);
    }

    private static JSONObject addForce(Object json) {
        if (!(json instanceof JSONArray) || ((JSONArray) json).isEmpty()) {
            return fail("a list of settings is required");
        }
        JSONArray list = (JSONArray) json;
        for (Object o : list) {
            JSONObject s = (JSONObject) o;
            if (isBlank(s.getString("qyId")) || isBlank(s.getString("forceCode"))) {
                return fail("qyId and forceCode are required");
            }
        }
        synchronized (FORCE_SETTINGS) {
            for (Object o : list) {
                FORCE_SETTINGS.add((JSONObject) o);
            }
        }
        return ok(list.size() + " setting(s) saved", null);
    }

    // ---- history and opening data --------------------------------------------------------------------------

    private static String historyKey(JSONObject req) {
        return key(req.getString("qyId"), req.get("kjnd"), req.get("kjqj"), "history:" + req.getString("tabIndCode"));
    }

    private static JSONObject batchHistory(Object json) {
        if (!(json instanceof JSONArray) || ((JSONArray) json).isEmpty()) {
            return fail("a list of tasks is required");
        }
        for (Object o : (JSONArray) json) {
            JSONObject r = (JSONObject) o;
            if (isBlank(r.getString("qyId")) || isBlank(r.getString("tabIndCode"))) {
                return fail("qyId and tabIndCode are required");
            }
            if (!COMPANIES.containsKey(r.getString("qyId"))) {
                return fail("unknown company " + r.getString("qyId"));
            }
            JSONObject task = new JSONObject();
            task.put("req", r);
            task.put("polls", 0);
            TASKS.put(historyKey(r), task);
        }
        return ok("tasks accepted", null);
    }

    private static JSONObject historyStatus(JSONObject req) {
        JSONObject task = TASKS.get(historyKey(req));
        JSONObject status = new JSONObject();
        if (task == null) {
            status.put("statusCode", "3");
            status.put("remark", "no collection task");
        } else {
            int polls = task.getIntValue("polls");
            task.put("polls", polls + 1);
            status.put("statusCode", polls == 0 ? "1" : "2");
        }
        JSONArray result = new JSONArray();
        result.add(status);
        return ok("success", result);
    }

    private static JSONObject quotaData(JSONObject req) {
        JSONObject task = TASKS.get(historyKey(req));
        if (task == null || task.getIntValue("polls") < 2) {
            return fail("data not ready");
        }
        JSONObject sheet = sheet("sheetCode", req);
        if (sheet == null) {
            return fail(noData(req));
        }
        JSONArray result = new JSONArray();
        result.add(sheet);
        return ok("success", result);
    }

    /**
     * The main sheet (ZB) of the form asked (tabIndCode) for the month asked: the values declared of the return whose
     * tax period holds the month; null when none.
     */
    private static JSONObject sheet(String codeField, JSONObject req) {
        LocalDate month = LocalDate.of(req.getIntValue("kjnd"), req.getIntValue("kjqj"), 1);
        Map<String, String> declared = null;
        for (String k : DECLARED.keySet()) {
            String[] p = k.split("\\|");
            Map<String, String> v = p[0].equals(req.getString("qyId")) && p[3].equals(req.getString("tabIndCode")) ? declared(p[0], p[1], p[2], p[3]) : null;
            if (v != null && !month.isBefore(LocalDate.parse(v.get("skssqq")).withDayOfMonth(1)) && !month.isAfter(LocalDate.parse(v.get("skssqz")))) {
                declared = v;
            }
        }
        if (declared == null) {
            return null;
        }
        JSONObject sheet = new JSONObject(new LinkedHashMap<>(declared));
        sheet.put(codeField, "ZB");
        sheet.put("kjnd", req.get("kjnd"));
        sheet.put("kjqj", req.get("kjqj"));
        return sheet;
    }

    private static String noData(JSONObject req) {
        return "no data: " + req.getString("tabIndCode") + " not declared for " + req.get("kjnd") + "-" + req.get("kjqj");
    }

    private static JSONObject addQcTask(JSONObject req) {
        if (isBlank(req.getString("qyId")) || isBlank(req.getString("tabIndCode")) || isBlank(req.getString("kjnd"))) {
            return fail("qyId, kjnd and tabIndCode are required");
        }
        if (!COMPANIES.containsKey(req.getString("qyId"))) {
            return fail("unknown company " + req.getString("qyId"));
        }
        long id = SEQ.incrementAndGet();
        JSONObject task = new JSONObject();
        task.put("req", req);
        task.put("polls", 0);
        QC_TASKS.put(id, task);
        return ok("task accepted", id);
    }

    private static JSONObject queryQcTask(JSONObject req) {
        Long id = req.getLong("taskId");
        JSONObject task = id == null ? null : QC_TASKS.get(id);
        if (task == null) {
            return fail("unknown task " + id);
        }
        int polls = task.getIntValue("polls");
        task.put("polls", polls + 1);
        JSONObject result = new JSONObject();
        if (polls == 0) {
            result.put("status", "1");
            return ok("success", result);
        }
        // Opening data of a period: what was declared for the period before it.
        JSONObject start = task.getJSONObject("req");
        int kjnd = start.getIntValue("kjnd");
        int kjqj = start.getIntValue("kjqj");
        JSONObject prev = new JSONObject(start);
        prev.put("kjnd", kjqj == 1 ? kjnd - 1 : kjnd);
        prev.put("kjqj", kjqj == 1 ? 12 : kjqj - 1);
        JSONObject sheet = sheet("sheetIndCode", prev);
        if (sheet == null) {
            result.put("status", "3");
            result.put("remark", noData(prev));
            return ok("success", result);
        }
        JSONArray items = new JSONArray();
        items.add(sheet);
        JSONObject data = new JSONObject();
        data.put("TaskItem", items);
        result.put("status", "2");
        result.put("data", data);
        return ok("success", result);
    }

    // ---- envelope -------------------------------------------------------------------------------------------

    private static JSONObject ok(String message, Object result) {
        JSONObject rep = new JSONObject();
        rep.put("code", "0");
        rep.put("message", message);
        rep.put("cause", null);
        rep.put("result", result);
        return rep;
    }

    /** A refusal: code "-1" ("1" means processing on the certificate endpoint). */
    private static JSONObject fail(String message) {
        JSONObject rep = new JSONObject();
        rep.put("code", "-1");
        rep.put("message", message);
        rep.put("cause", message);
        return rep;
    }
}
