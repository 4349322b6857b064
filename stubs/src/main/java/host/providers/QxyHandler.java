// Stand-in for the QXY aggregation open-API server (paths /v2/... and /AGG/...), reached through the
// com.ttk.agg.openapi.sdk.AggOpenAPI stand-in. Answers are computed from the requests; tasks are kept in
// static maps (accepted when started, done when queried); the files it hands out are served by host.ProviderServer.
package host.providers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;

public class QxyHandler implements HttpHandler {

    /** taskId -> {path, req, state}. */
    static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();
    /** aggOrgId -> bwKey -> the declared message (JSON text). */
    static final Map<String, Map<String, String>> DECLARED = new ConcurrentHashMap<>();
    /** accountId -> account. */
    static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1000);
    /** Products bought at the provider: none, as a billing stand-in answers unpaid, until a test's own call buys one. */
    private static final Set<String> PURCHASED = ConcurrentHashMap.newKeySet();

    /** Only a test calls this. */
    public static void purchaseForTest(String productCode) {
        PURCHASED.add(productCode);
    }

    /** Message key of a declaration -> its form code. */
    private static final String[][] BW_CODES = {
            {"ybData", "BDA0610606"}, {"xgmData", "BDA0610611"}, {"sdsData", "BDA0611159"},
            {"yhsData", "BDA0610794"}, {"fcsData", "BDA0610791"}, {"cztdsData", "BDA0610790"},
            {"whsyjsfData", "BDA0610334"}, {"hbsData", "BDA0610980"}, {"cbData", "cbData"}};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (HttpExchange e = ex) {
            String path = e.getRequestURI().getPath();
            JSONObject req = readJson(e.getRequestBody());
            JSONObject rep = answer(path, req);
            byte[] body = JSON.toJSONString(rep).getBytes(StandardCharsets.UTF_8);
            e.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            e.sendResponseHeaders(200, body.length);
            try (OutputStream out = e.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static JSONObject readJson(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        String text = buf.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        Object o = JSON.parse(text);
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    static JSONObject answer(String path, JSONObject req) {
        String org = req.getString("aggOrgId");
        switch (path) {
            // ---- company and accounts ----
            case "/v2/public/org/createInfo": {
                String id = org != null ? org : String.valueOf(SEQ.incrementAndGet());
                JSONObject data = new JSONObject();
                data.put("aggOrgId", id);
                data.put("taskId", newTask(path, req));
                return ok(data);
            }
            case "/v2/public/org/updateInfo": {
                JSONObject data = new JSONObject();
                data.put("aggOrgId", org);
                data.put("taskId", newTask(path, req));
                return ok(data);
            }
            case "/v2/public/account/create": {
                String id = String.valueOf(SEQ.incrementAndGet());
                JSONObject acc = new JSONObject(req);
                acc.put("accountId", id);
                acc.put("aggOrgId", String.valueOf(req.get("aggOrgId")));
                ACCOUNTS.put(id, acc);
                JSONObject data = new JSONObject();
                data.put("accountId", id);
                return ok(data);
            }
            case "/v2/public/account/update": {
                JSONObject acc = ACCOUNTS.computeIfAbsent(String.valueOf(req.get("accountId")), k -> new JSONObject());
                acc.putAll(req);
                acc.put("accountId", String.valueOf(req.get("accountId")));
                return ok(true);
            }
            case "/v2/public/account/queryAccount": {
                JSONArray list = new JSONArray();
                for (JSONObject acc : ACCOUNTS.values()) {
                    boolean sameOrg = String.valueOf(acc.get("aggOrgId")).equals(String.valueOf(org));
                    boolean sameId = req.get("accountId") == null
                            || String.valueOf(req.get("accountId")).equals(acc.getString("accountId"));
                    if (sameOrg && sameId) {
                        JSONObject item = new JSONObject();
                        item.put("accountId", acc.getString("accountId"));
                        item.put("aggOrgId", acc.getString("aggOrgId"));
                        item.put("dq", acc.get("dq") == null ? null : String.valueOf(acc.get("dq")));
                        item.put("gryhm", acc.getString("gryhm"));
                        item.put("loginType", acc.get("loginType") == null ? "0" : String.valueOf(acc.get("loginType")));
                        item.put("dlfs", acc.get("dlfs") == null ? null : String.valueOf(acc.get("dlfs")));
                        item.put("zhzt", "1");
                        list.add(item);
                    }
                }
                return ok(list);
            }
            case "/v2/public/account/bindAccountProduct":
            case "/v2/public/account/bindAccountProducts":
            case "/v2/public/account/unbindAccountProduct":
                return bindProducts(path, req);
            case "/v2/public/account/delete":
                return ok(true);
            case "/v2/public/login/checkAccount": {
                JSONObject r = ok(null);
                r.put("message", knownAccount(String.valueOf(req.get("accountId")), org) ? "ok" : "no account");
                return r;
            }
            case "/v2/public/org/productPurchase": {
                JSONObject data = new JSONObject();
                JSONArray list = new JSONArray();
                for (String code : String.valueOf(req.get("productCodeList")).split(",")) {
                    JSONObject item = new JSONObject();
                    item.put("productCode", code.trim());
                    item.put("success", PURCHASED.contains(code.trim()));
                    list.add(item);
                }
                data.put("purchaseDetailList", list);
                JSONObject r = ok(data);
                r.put("code", "SUCCESS");
                return r;
            }
            // ---- corporate tax tasks ----
            case "/v2/tax/qys/writeTaxData":
            case "/v2/tax/qys/writeTaxDataWithGzDeclare":
            case "/v2/tax/qys/writeFiData": {
                Map<String, String> declared = DECLARED.computeIfAbsent(String.valueOf(org), k -> new ConcurrentHashMap<>());
                for (String[] bw : BW_CODES) {
                    if (req.get(bw[0]) != null) {
                        declared.put(bw[0], String.valueOf(req.get(bw[0])));
                    }
                }
                return okTask(path, req);
            }
            case "/v2/tax/qys/loadCancelDeclareTask":
            case "/v2/tax/qys/loadPaymentTask":
            case "/v2/tax/qys/loadWszmTask":
            case "/v2/tax/qys/loadPdfTask":
            case "/v2/tax/qys/loadWqPdfTask":
            case "/v2/tax/qys/loadDeclareInfoTask":
            case "/v2/tax/qys/loadInitDataTask":
            case "/v2/tax/qys/loadTaxFundGainTask":
            case "/v2/tax/qys/loadOrgTaxInfoTask":
                return okTask(path, req);
            case "/v2/tax/qys/queryTaskIdsInfo":
                return ok(taskInfo(req.getString("taskId"), org));
            case "/v2/tax/qys/queryTaskTaxInfo":
                return ok(checklist(req.getString("taskId"), org));
            case "/v2/task/qys/queryAnalysisPdfTask": {
                JSONArray list = new JSONArray();
                list.add(analysisTask(req.getString("taskId")));
                return ok(list);
            }
            case "/v2/tax/qys/queryOrgTaxInfo":
                return ok(orgTaxInfo(org));
            case "/v2/tax/qys/getInitData": {
                JSONObject data = new JSONObject();
                data.put("yzpzzlDm", req.getString("yzpzzlDm"));
                data.put("year", req.get("year"));
                data.put("period", req.get("period"));
                JSONObject init = new JSONObject();
                init.put("sbrq", String.format("%d-%02d-01", req.getIntValue("year"), req.getIntValue("period")));
                init.put("bqybtse", "0.00");
                data.put("initData", init);
                return ok(data);
            }
            case "/v2/tax/qys/queryTaxFundGainInfo": {
                JSONObject r = ok(taxFund(req.getString("taskId")));
                r.put("code", "SUCCESS");
                return r;
            }
            case "/AGG/getWebUrl": {
                JSONObject data = new JSONObject();
                data.put("url", ProviderServer.baseUrl() + "/AGG/page/" + req.getString("pageName") + "?aggOrgId=" + org);
                return ok(data);
            }
            // ---- personal income tax ----
            case "/v2/iit/declare/getCompanyRegisterInfo": {
                JSONArray list = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("djxhid", "DJ" + req.getString("nsrsbh"));
                item.put("zgswjgmc", "tax office " + req.getString("areaid"));
                list.add(item);
                return ok(list);
            }
            case "/v2/iit/check/checkPassword":
                return checkPassword(req);
            case "/v2/iit/report/send":
            case "/v2/iit/payment/declareWithholding":
            case "/v2/iit/declare/declareEmployeeInfo":
            case "/v2/iit/calculateTax/calculateASynIndividualIncomeTax":
                return okTask(path, req);
            case "/v2/iit/report/getFeedback":
            case "/v2/iit/payment/getWithholdingFeedback":
            case "/v2/iit/declare/getEmployeeInfoFeedback":
            case "/v2/iit/calculateTax/getASynIndividualIncomeTaxFeedback":
                return iitFeedback(path, req.getString("taskId"), org);
            case "/v2/iit/report/queryDeclarationRecord": {
                boolean sent = hasTask("/v2/iit/report/send", org, req.getString("skssq"));
                JSONObject zhsd = new JSONObject();
                zhsd.put("sbzt", sent ? "2" : "1");
                zhsd.put("sbzl", "zhsd");
                JSONObject data = new JSONObject();
                data.put("zhsd", zhsd);
                return ok(data);
            }
            case "/v2/iit/payment/getWithheldVoucher": {
                JSONObject zhsd = new JSONObject();
                zhsd.put("jkzt", "0");
                JSONArray imgs = new JSONArray();
                imgs.add(java.util.Base64.getEncoder().encodeToString(
                        ("voucher " + org + " " + req.getString("skssq")).getBytes(StandardCharsets.UTF_8)));
                zhsd.put("wszmlb", imgs);
                JSONObject data = new JSONObject();
                data.put("zhsd", zhsd);
                return ok(data);
            }
            case "/v2/iit/declare/downloadAuthenticationState": {
                JSONArray list = new JSONArray();
                JSONArray people = req.getJSONArray("rylb");
                if (people != null) {
                    for (int i = 0; i < people.size(); i++) {
                        JSONObject p = people.getJSONObject(i);
                        JSONObject item = new JSONObject();
                        item.put("xm", p.getString("xm"));
                        item.put("zzlx", p.getString("zzlx"));
                        item.put("zzhm", p.getString("zzhm"));
                        item.put("yzzt", "");
                        list.add(item);
                    }
                }
                return ok(list);
            }
            default: {
                JSONObject r = new JSONObject();
                r.put("success", false);
                r.put("code", "4004");
                r.put("message", "unknown path " + path);
                return r;
            }
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("code", "2000");
        r.put("message", "");
        r.put("reqId", "req-" + SEQ.incrementAndGet());
        r.put("data", data);
        return r;
    }

    private static String newTask(String path, JSONObject req) {
        String taskId = path.substring(path.lastIndexOf('/') + 1) + "-" + SEQ.incrementAndGet();
        JSONObject t = new JSONObject();
        t.put("path", path);
        t.put("req", req);
        t.put("state", "1");
        TASKS.put(taskId, t);
        return taskId;
    }

    private static JSONObject okTask(String path, JSONObject req) {
        JSONObject data = new JSONObject();
        data.put("taskId", newTask(path, req));
        return ok(data);
    }

    private static boolean hasTask(String path, String org, String skssq) {
        for (JSONObject t : TASKS.values()) {
            JSONObject r = t.getJSONObject("req");
            if (path.equals(t.getString("path")) && String.valueOf(org).equals(r.getString("aggOrgId"))
                    && (skssq == null || skssq.equals(r.getString("skssq")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The task as known here; a task id this server handed out before it was restarted ("<start path name>-<n>")
     * is taken as accepted then, with what the query tells (aggOrgId). Null for any other id.
     */
    private static JSONObject task(String taskId, String org, String base) {
        JSONObject t = TASKS.get(String.valueOf(taskId));
        if (t == null && taskId != null && taskId.matches("[A-Za-z]+-\\d+")) {
            t = new JSONObject();
            t.put("path", base + taskId.substring(0, taskId.indexOf('-')));
            JSONObject req = new JSONObject();
            req.put("aggOrgId", org);
            t.put("req", req);
            TASKS.put(taskId, t);
        }
        return t;
    }

    /** A company whose id ends in 9 is one the tax bureau rejects: its tasks fail. */
    private static boolean rejected(JSONObject req) {
        String org = req.getString("aggOrgId");
        return org != null && org.endsWith("9");
    }

    /** Marks the task done and returns it; an unknown task id or a rejected company gives a failed task. */
    private static JSONObject taskInfo(String taskId, String org) {
        JSONObject t = task(taskId, org, "/v2/tax/qys/");
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        JSONArray details = new JSONArray();
        if (t == null || rejected(t.getJSONObject("req"))) {
            task.put("businessStatus", "2");
            task.put("resultMessage", t == null ? "task " + taskId + " not found" : "rejected by the tax bureau");
            JSONObject d = new JSONObject();
            d.put("code", "3001");
            d.put("message", t == null ? "task not found" : "company " + org + " rejected");
            details.add(d);
            task.put("detail", details);
            return task;
        }
        t.put("state", "3");
        String path = t.getString("path");
        JSONObject req = t.getJSONObject("req");
        task.put("businessStatus", "3");
        task.put("resultMessage", "");
        JSONObject d = new JSONObject();
        d.put("code", "2000");
        d.put("message", "");
        d.put("screenshot", ProviderServer.putFile(taskId + ".png", png(taskId)));
        if (path.endsWith("/loadWszmTask")) {
            d.put("wszmOssUrl", ProviderServer.putFile(taskId + "-wszm.pdf", pdf("voucher " + req.toJSONString())));
        }
        if (path.endsWith("/loadPdfTask") || path.endsWith("/loadWqPdfTask")) {
            d.put("pdfOssUrl", ProviderServer.putFile(taskId + "-sbb.pdf", pdf("declaration " + req.toJSONString())));
        }
        if (path.endsWith("/loadPaymentTask")) {
            JSONArray pzxh = new JSONArray();
            JSONArray items = req.getJSONArray("detail");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject p = new JSONObject();
                p.put("pzxh", taskId + "-" + (i + 1));
                p.put("yzpzzlDm", item.getString("yzpzzlDm"));
                p.put("taxAmount", item.getString("taxAmount"));
                pzxh.add(p);
            }
            d.put("pzxhList", pzxh);
        }
        if (path.endsWith("/loadDeclareInfoTask")) {
            details.addAll(declaredItems(req));
        } else {
            details.add(d);
        }
        task.put("detail", details);
        return task;
    }

    /**
     * The declaration checklist of the org for the month before the task's year/period (this month when the
     * task came before a restart): one item per form it declared here (VAT general when none), with its files.
     */
    private static JSONObject checklist(String taskId, String org) {
        JSONObject t = task(taskId, org, "/v2/tax/qys/");
        if (t == null) {
            return taskInfo(taskId, org);
        }
        t.put("state", "3");
        JSONObject req = t.getJSONObject("req");
        YearMonth ym = req.get("year") == null ? YearMonth.now() : YearMonth.of(req.getIntValue("year"), req.getIntValue("period"));
        ym = ym.minusMonths(1);
        Map<String, String> declared = DECLARED.getOrDefault(String.valueOf(org), new ConcurrentHashMap<>());
        JSONArray details = new JSONArray();
        for (String[] bw : BW_CODES) {
            boolean done = declared.containsKey(bw[0]);
            if (!done && !("ybData".equals(bw[0]) && declared.isEmpty())) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("yzpzzlDm", bw[1]);
            item.put("zspmMc", bw[0]);
            item.put("taxProjectName", bw[0]);
            item.put("fromDate", ym.atDay(1).toString());
            item.put("toDate", ym.atEndOfMonth().toString());
            item.put("endDate", ym.plusMonths(1).atDay(15).toString());
            item.put("voucherDate", done ? ym.plusMonths(1).atDay(10).toString() : null);
            item.put("state", done ? 10 : 0);
            item.put("paystate", -1);
            item.put("bqybtseSj", "0");
            String name = taskId + "-" + bw[1];
            item.put("dqysb", ProviderServer.putFile(name + "-ysb.pdf", pdf("checklist " + name)));
            item.put("qcSbOssUrl", ProviderServer.putFile(name + "-sb.pdf", pdf("declared " + name)));
            item.put("qcJkOssUrl", ProviderServer.putFile(name + "-jk.pdf", pdf("paid " + name)));
            details.add(item);
        }
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("businessStatus", "3");
        task.put("detail", details);
        return task;
    }

    /** One item per message declared for the org, for the month before the request's year/period. */
    private static List<JSONObject> declaredItems(JSONObject req) {
        List<JSONObject> items = new ArrayList<>();
        Map<String, String> declared = DECLARED.get(String.valueOf(req.getString("aggOrgId")));
        if (declared == null || req.get("year") == null) {
            return items;
        }
        YearMonth ym = YearMonth.of(req.getIntValue("year"), req.getIntValue("period")).minusMonths(1);
        for (String[] bw : BW_CODES) {
            if (declared.containsKey(bw[0])) {
                JSONObject item = new JSONObject();
                item.put("code", "2000");
                item.put("yzpzzlDm", bw[1]);
                item.put("fromDate", ym.atDay(1).toString());
                item.put("toDate", ym.atEndOfMonth().toString());
                item.put("state", "1");
                items.add(item);
            }
        }
        return items;
    }

    /** The form data of the task's request read back as the analysed declaration, signed today. */
    private static JSONObject analysisTask(String taskId) {
        JSONObject t = task(taskId, null, "/v2/tax/qys/");
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        if (t == null) {
            task.put("businessStatus", "2");
            JSONArray details = new JSONArray();
            JSONObject d = new JSONObject();
            d.put("result", "task " + taskId + " not found");
            details.add(d);
            task.put("detail", details);
            return task;
        }
        JSONObject req = t.getJSONObject("req");
        JSONObject bwData = new JSONObject();
        JSONObject head = new JSONObject();
        head.put("sbrq1", LocalDate.now().toString());
        head.put("skssqq", req.getString("skssqq"));
        head.put("skssqz", req.getString("skssqz"));
        head.put("yzpzzlDm", req.get("yzpzzlDms"));
        JSONObject form = new JSONObject();
        form.put("sbbhead", head);
        bwData.put("zzssyyybnsrzb", form);
        JSONArray result = new JSONArray();
        JSONObject one = new JSONObject();
        one.put("bwData", bwData);
        result.add(one);
        JSONArray details = new JSONArray();
        JSONObject d = new JSONObject();
        d.put("analysisResult", result.toJSONString());
        details.add(d);
        task.put("businessStatus", "3");
        task.put("detail", details);
        return task;
    }

    /** Tax-type approval of the org: one approved item per message it has declared (VAT when none). */
    private static JSONObject orgTaxInfo(String org) {
        JSONArray list = new JSONArray();
        Map<String, String> declared = DECLARED.get(String.valueOf(org));
        List<String> keys = new ArrayList<>();
        if (declared != null) {
            keys.addAll(declared.keySet());
        }
        if (keys.isEmpty()) {
            keys.add("ybData");
        }
        int year = LocalDate.now().getYear();
        for (String key : keys) {
            JSONObject item = new JSONObject();
            item.put("sbxmName", key.startsWith("yb") || key.startsWith("xgm") ? "增值税" : key);
            item.put("sbpmName", key.startsWith("yb") ? "增值税一般纳税人" : key);
            item.put("zszm", "101010100");
            item.put("zszmdm", "101010100");
            item.put("slhdwse", "0.13");
            item.put("zsfs", "查账征收");
            item.put("nsqxdm", "06");
            item.put("yxqq", year + "-01-01");
            item.put("yxqz", year + "-12-31");
            list.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("aggOrgId", org);
        data.put("sfzxxDtos", list);
        return data;
    }

    /** Tax sources of the org for the kind asked in the start request. */
    private static JSONObject taxFund(String taskId) {
        JSONObject t = task(taskId, null, "/v2/tax/qys/");
        JSONObject data = new JSONObject();
        if (t == null) {
            data.put("businessStatus", "2");
            data.put("businessStatusName", "failed");
            data.put("message", "task " + taskId + " not found");
            return data;
        }
        JSONObject req = t.getJSONObject("req");
        data.put("taskId", taskId);
        data.put("businessStatus", "3");
        data.put("businessStatusName", "done");
        JSONArray details = new JSONArray();
        JSONObject d = new JSONObject();
        d.put("dataList", taxSources(req.getString("yzpzzlDm"), req.getString("aggOrgId")));
        sourcePeriods(d.get("dataList"), req);
        details.add(d);
        data.put("detail", details);
        return data;
    }

    /**
     * The details of each house or land source for the year/period of the start request: the house's
     * original value and rent, the land's area, valid from the first day of that month to the year's end.
     */
    private static void sourcePeriods(Object dataList, JSONObject req) {
        if (!(dataList instanceof JSONArray) || req.get("year") == null) {
            return;
        }
        YearMonth ym = YearMonth.of(req.getIntValue("year"), req.getIntValue("period"));
        String from = ym.atDay(1).toString();
        String to = ym.withMonth(12).atEndOfMonth().toString();
        String org = String.valueOf(req.getString("aggOrgId"));
        long n = org.chars().filter(Character::isDigit).map(c -> c - '0').sum() + 1;
        for (Object o : (JSONArray) dataList) {
            JSONObject src = (JSONObject) o;
            String office = "tax office " + org;
            String area = "area " + org;
            if (src.containsKey("tdbh")) {
                src.put("sszgsws", office);
                src.put("tdqdsj", from);
                src.put("xzqhdz", area);
                JSONObject ysmx = new JSONObject();
                ysmx.put("yxqq", from);
                ysmx.put("yxqz", to);
                ysmx.put("tdmj", n * 100);
                ysmx.put("jmxx", new JSONArray());
                src.getJSONArray("ysmx").add(ysmx);
            } else if (src.containsKey("fcbh")) {
                src.put("fwssswskfj", office);
                src.put("fccsqdsj", from);
                src.put("fwzldzxzqh", area);
                JSONObject cjjz = new JSONObject();
                cjjz.put("nsywyxqq", from);
                cjjz.put("nsywyxqz", to);
                cjjz.put("fcyz", n * 100000);
                cjjz.put("jmxx", new JSONArray());
                src.getJSONArray("cjjz").add(cjjz);
                JSONObject czjz = new JSONObject();
                czjz.put("sbzjsszlqq", from);
                czjz.put("sbzjsszlqz", to);
                czjz.put("sbzjsr", n * 1000);
                czjz.put("jmxx", new JSONArray());
                src.getJSONArray("czjz").add(czjz);
            }
        }
    }

    private static Object taxSources(String kind, String org) {
        String k = kind == null ? "" : kind;
        if (k.startsWith("BDA0610005")) {
            JSONObject ccs = new JSONObject();
            JSONArray cls = new JSONArray();
            JSONObject car = new JSONObject();
            car.put("cllx", "1");
            car.put("cphm", "A" + org);
            cls.add(car);
            ccs.put("result_cls_list", cls);
            ccs.put("result_cbs_list", new JSONArray());
            return ccs;
        }
        if (k.startsWith("BDA0610980")) {
            JSONObject hbs = new JSONObject();
            JSONObject jbxx = new JSONObject();
            jbxx.put("dqswr_list", new JSONArray());
            jbxx.put("zs_list", new JSONArray());
            jbxx.put("gtfw_list", new JSONArray());
            hbs.put("jbxx", jbxx);
            return hbs;
        }
        JSONArray list = new JSONArray();
        JSONObject src = new JSONObject();
        if (k.startsWith("BDA0610790")) {
            src.put("tdbh", "TD" + org);
            src.put("tdmc", "land " + org);
        } else {
            src.put("fcbh", "FC" + org);
            src.put("fcmc", "house " + org);
            src.put("cjjz", new JSONArray());
            src.put("czjz", new JSONArray());
        }
        src.put("ysmx", new JSONArray());
        src.put("jmxx", new JSONArray());
        src.put("syzt", "1");
        list.add(src);
        return list;
    }

    /** Personal income tax feedback: the task is done at the first query. */
    private static JSONObject iitFeedback(String path, String taskId, String org) {
        JSONObject t = task(taskId, org, "/v2/iit/");
        if (t == null) {
            JSONObject r = new JSONObject();
            r.put("success", false);
            r.put("code", "4004");
            r.put("message", "task " + taskId + " not found");
            return r;
        }
        t.put("state", "3");
        JSONObject req = t.getJSONObject("req");
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        data.put("taskStatus", "3");
        data.put("taskStatusName", "done");
        if (path.endsWith("/getFeedback")) {
            JSONObject result = new JSONObject();
            result.put("sbztbj", "6");
            data.put("result", result);
        } else if (path.endsWith("/getWithholdingFeedback")) {
            JSONObject result = new JSONObject();
            JSONArray zhsdjk = new JSONArray();
            JSONObject one = new JSONObject();
            one.put("jkzt", "0");
            zhsdjk.add(one);
            result.put("zhsdjk", zhsdjk);
            data.put("result", result);
        } else if (path.endsWith("/getEmployeeInfoFeedback")) {
            data.put("result", employees(req));
        } else {
            data.put("result", calculation(req));
        }
        return ok(data);
    }

    /** Every person sent in the gathering request, reported as accepted. */
    private static JSONArray employees(JSONObject req) {
        JSONArray result = new JSONArray();
        JSONArray people = findArray(req, "ryxxlb");
        if (people == null) {
            people = persons(req.get("ryxx"));
        }
        for (int i = 0; people != null && i < people.size(); i++) {
            JSONObject p = people.getJSONObject(i);
            boolean valid = validCardNo(p.getString("zzlx"), p.getString("zzhm"));
            JSONObject item = new JSONObject();
            item.put("xm", p.getString("xm"));
            item.put("nsrsbh", p.getString("zzhm"));
            item.put("zzlx", p.getString("zzlx"));
            item.put("zzhm", p.getString("zzhm"));
            item.put("sbzt", valid ? "2" : "3");
            item.put("rzzt", valid ? "1" : "4");
            item.put("yhkzhzt", "1");
            item.put("sbyy", valid ? "" : "card number not valid");
            result.add(item);
        }
        return result;
    }

    /** The people of a message element: one object or a list of them. */
    private static JSONArray persons(Object v) {
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        if (v instanceof JSONObject) {
            JSONArray one = new JSONArray();
            one.add(v);
            return one;
        }
        return null;
    }

    /** A resident identity card number has 18 characters (the card type as code "1" or by its name); others any. */
    private static boolean validCardNo(String type, String no) {
        if (no == null || no.isEmpty()) {
            return false;
        }
        boolean idCard = "1".equals(type) || "201".equals(type) || (type != null && type.contains("\u8eab\u4efd\u8bc1"));
        return !idCard || no.matches("\\d{17}[0-9Xx]");
    }

    /** The account is known here, or (an ordinary login checks by the company's id) the company has one. */
    private static boolean knownAccount(String accountId, String org) {
        if (ACCOUNTS.containsKey(accountId)) {
            return true;
        }
        if (accountId.equals(String.valueOf(org))) {
            for (JSONObject acc : ACCOUNTS.values()) {
                if (accountId.equals(String.valueOf(acc.get("aggOrgId")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Binds (or unbinds) product codes to an account of the company; an unknown account is refused. */
    private static JSONObject bindProducts(String path, JSONObject req) {
        JSONObject acc = ACCOUNTS.get(String.valueOf(req.get("accountId")));
        if (acc == null || !String.valueOf(acc.get("aggOrgId")).equals(String.valueOf(req.get("aggOrgId")))) {
            JSONObject r = new JSONObject();
            r.put("success", false);
            r.put("code", "3002");
            r.put("message", "account " + req.get("accountId") + " not found for " + req.get("aggOrgId"));
            return r;
        }
        List<String> codes = new ArrayList<>();
        if (req.getJSONArray("productCodes") != null) {
            codes.addAll(req.getJSONArray("productCodes").toJavaList(String.class));
        } else if (req.getString("productCode") != null) {
            codes.add(req.getString("productCode"));
        }
        JSONArray products = acc.getJSONArray("products") == null ? new JSONArray() : acc.getJSONArray("products");
        for (String code : codes) {
            products.remove(code);
            if (!path.endsWith("/unbindAccountProduct")) {
                products.add(code);
            }
        }
        acc.put("products", products);
        return ok(true);
    }

    /**
     * The personal income tax account of the company in the area for the registration number (one per
     * triple, kept across checks); the check passes when the password of the password kind was sent.
     */
    private static JSONObject checkPassword(JSONObject req) {
        String key = req.getString("aggOrgId") + "/" + req.getString("areaid") + "/" + req.getString("djxhid");
        JSONObject acc = null;
        for (JSONObject a : ACCOUNTS.values()) {
            if (key.equals(a.getString("gsKey"))) {
                acc = a;
            }
        }
        if (acc == null) {
            acc = new JSONObject();
            acc.put("accountId", String.valueOf(SEQ.incrementAndGet()));
            acc.put("gsKey", key);
            ACCOUNTS.put(acc.getString("accountId"), acc);
        }
        acc.putAll(req);
        String mmlx = req.getString("mmlx");
        boolean passed = "2".equals(mmlx) ? notEmpty(req.getString("smzh")) && notEmpty(req.getString("smmm"))
                : "0".equals(mmlx) && notEmpty(req.getString("sbmm"));
        JSONObject data = new JSONObject();
        data.put("accountId", acc.getString("accountId"));
        data.put("checkFlag", passed ? "Y" : "N");
        return ok(data);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static JSONArray findArray(JSONObject req, String key) {
        Object v = req.get(key);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        for (Object o : req.values()) {
            if (o instanceof JSONObject) {
                JSONArray a = findArray((JSONObject) o, key);
                if (a != null) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The calculation: each income line of the request gets tax = income * 3% (first bracket). */
    private static JSONObject calculation(JSONObject req) {
        JSONObject result = new JSONObject();
        JSONObject zhsd = new JSONObject();
        JSONObject zcgzxj = new JSONObject();
        JSONArray lines = new JSONArray();
        JSONArray people = findArray(req, "sscglb");
        for (int i = 0; people != null && i < people.size(); i++) {
            JSONObject p = people.getJSONObject(i);
            JSONObject line = new JSONObject(p);
            java.math.BigDecimal sre = p.getBigDecimal("sre") == null ? java.math.BigDecimal.ZERO : p.getBigDecimal("sre");
            line.put("ynse", sre.multiply(new java.math.BigDecimal("0.03")).setScale(2, java.math.RoundingMode.HALF_UP));
            lines.add(line);
        }
        zcgzxj.put("sscglb", lines);
        zhsd.put("zcgzxj", zcgzxj);
        result.put("zhsd", zhsd);
        return result;
    }

    private static byte[] pdf(String text) {
        return ("%PDF-1.4\n% " + text + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(String text) {
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[sig.length + t.length];
        System.arraycopy(sig, 0, out, 0, sig.length);
        System.arraycopy(t, 0, out, sig.length, t.length);
        return out;
    }
}
