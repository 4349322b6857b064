// Stand-in for the QXY aggregation open-API server (paths /v2/... and /AGG/...), reached through the
// com.ttk.agg.openapi.sdk.AggOpenAPI stand-in. It keeps the state a server holds in static maps: tasks (accepted
// when started, done at their first query, when their effect on the returns is applied), the companies created, the
// returns declared, cancelled and paid per company, form and period, the personal income tax returns, the accounts it
// issued, the products bought and the phone number bindings. The SMS codes it sends (login and phone-number tasks) go
// to the phone's inbox: the file "sms-<number>.json" it serves ({to, taskId, smsCode}, the last message). Every answer
// is computed from the request and that state: a payment only of a declared, unpaid return, a return file or screenshot
// only of a declared return, a tax voucher only of a paid one. The files it hands out are served by host.ProviderServer.
package host.providers;

import static host.ProviderServer.isBlank;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;

public class QxyHandler implements HttpHandler {

    /** taskId -> {path, req, state: "1" accepted, "3" done, "2" failed; message of a failure}. */
    static final Map<String, JSONObject> TASKS = ProviderServer.state(new ConcurrentHashMap<>());
    /** aggOrgId -> "form code|skssqq|skssqz" -> the return declared: {form, skssqq, skssqz, head, sbrq}. */
    static final Map<String, Map<String, JSONObject>> DECLARED = ProviderServer.state(new ConcurrentHashMap<>());
    /** aggOrgId -> form code -> the form the company files: {months of its period, from, to: the periods declared}. */
    static final Map<String, Map<String, JSONObject>> FILED = ProviderServer.state(new ConcurrentHashMap<>());
    /** "aggOrgId|form code|skssqq|skssqz" -> the tax paid for that return (by its last payment). */
    static final Map<String, BigDecimal> PAID = ProviderServer.state(new ConcurrentHashMap<>());
    /** "aggOrgId|skssq" -> the personal income tax return of the month: "declared" or "paid". */
    static final Map<String, String> IIT = ProviderServer.state(new ConcurrentHashMap<>());
    /** accountId -> account: hosted accounts (account/create) and personal income tax accounts (checkPassword, gsKey). */
    static final Map<String, JSONObject> ACCOUNTS = ProviderServer.state(new ConcurrentHashMap<>());
    /** aggOrgId -> the company's data (tax bureau login) as last created or updated. */
    static final Map<String, JSONObject> COMPANIES = ProviderServer.state(new ConcurrentHashMap<>());
    /** Phone number bindings (AXN): number X -> the number A it is bound to. */
    static final Map<String, String> BINDINGS = ProviderServer.state(new ConcurrentHashMap<>());
    private static final AtomicLong SEQ = new AtomicLong(1000);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Product purchases paid for and not yet used. Billing answers unpaid: only a test's own call pays, for one
     * purchase request of the product, which uses it up.
     */
    private static final List<String> PAID_PURCHASES = ProviderServer.state(Collections.synchronizedList(new ArrayList<>()));

    /** Only a test calls this (host.Run starts no host class): pays for the next purchase of the product. */
    public static void purchaseForTest(String productCode) {
        PAID_PURCHASES.add(productCode);
    }

    /** Forms: message key, form code, tax, tax item, item code, rate, root node of the analysed return. */
    private static final String[][] FORMS = {
            {"ybData", "BDA0610606", "增值税", "增值税一般纳税人", "101010100", "0.13", "zzssyyybnsrzb"},
            {"xgmData", "BDA0610611", "增值税", "增值税小规模纳税人", "101010300", "0.03", "zzssyyxgmnsr"},
            {"sdsData", "BDA0611159", "企业所得税", "应纳税所得额", "101040100", "0.25", "a200000Ywbd"},
            {"yhsData", "BDA0610794", "印花税", "购销合同", "101110100", "0.0003", "cchxwsb"},
            {"fcsData", "BDA0610791", "房产税", "从价计征", "101100100", "0.012", "fcssbb"},
            {"cztdsData", "BDA0610790", "城镇土地使用税", "土地使用", "101120100", "", "cztdsysbb"},
            {"whsyjsfData", "BDA0610334", "文化事业建设费", "文化事业建设费", "302170200", "0.03", "whsyjsfsbbygz"},
            {"hbsData", "BDA0610980", "环境保护税", "大气污染物", "101210100", "", "hbssbb"},
            {"cbData", "cbData", "财务报表", "财务报表", "", "", "cbData"},
            {"cbnbData", "cbnbData", "财务报表", "财务报表年报", "", "", "cbnbData"}};

    @Override
    public void handle(HttpExchange e) throws IOException {
        ProviderServer.send(e, 200, JSON.toJSONString(answer(e.getRequestURI().getPath(), ProviderServer.jsonBody(e))));
    }

    static JSONObject answer(String path, JSONObject req) {
        String org = req.getString("aggOrgId");
        if (path.startsWith("/v2/iit/") && !path.startsWith("/v2/iit/check/")
                && !path.equals("/v2/iit/declare/getCompanyRegisterInfo") && !issued(req.getString("accountId"), org)) {
            return refuse("3002", "personal income tax account " + req.getString("accountId") + " not issued for " + org);
        }
        switch (path) {
            // ---- company and accounts ----
            case "/v2/public/org/createInfo": {
                if (org == null && isBlank(req.getString("nsrsbh"))) {
                    return refuse("4000", "nsrsbh required");
                }
                // a company is known by its taxpayer number: creating it again gives the same id
                String id = org != null ? org : "QY" + req.getString("nsrsbh");
                JSONObject task = new JSONObject(req);
                task.put("aggOrgId", id);
                COMPANIES.put(id, task);
                JSONObject data = new JSONObject();
                data.put("aggOrgId", id);
                data.put("taskId", newTask(path, task));
                return ok(data);
            }
            case "/v2/public/org/updateInfo": {
                if (org == null) {
                    return refuse("4000", "aggOrgId required");
                }
                COMPANIES.merge(org, new JSONObject(req), (was, now) -> {
                    was.putAll(now);
                    return was;
                });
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
                JSONObject acc = ACCOUNTS.get(String.valueOf(req.get("accountId")));
                if (acc == null) {
                    return refuse("3002", "account " + req.get("accountId") + " not found");
                }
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
                    if (sameOrg && sameId && acc.get("gsKey") == null) {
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
                ACCOUNTS.remove(String.valueOf(req.get("accountId")));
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
                    item.put("success", PAID_PURCHASES.remove(code.trim()));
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
            case "/v2/tax/qys/writeFiData":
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
            case "/v2/collect/beginFinTask": {
                // the collection of the returns the company with that taxpayer number declared in the months asked
                String company = companyOf(req.getString("nsrsbh"));
                if (company == null) {
                    return refuse("3002", "no company with taxpayer number " + req.getString("nsrsbh"));
                }
                JSONObject task = new JSONObject(req);
                task.put("aggOrgId", company);
                return okTask(path, task);
            }
            case "/v2/tax/qys/queryTaskIdsInfo":
                return ok(taskInfo(req.getString("taskId"), org));
            case "/v2/tax/qys/queryTaskTaxInfo":
                return ok(checklist(req.getString("taskId"), org));
            case "/v2/task/qys/queryAnalysisPdfTask": {
                JSONArray list = new JSONArray();
                list.add(analysisTask(req.getString("taskId"), org));
                return ok(list);
            }
            case "/v2/tax/qys/queryOrgTaxInfo":
                return ok(orgTaxInfo(org));
            case "/v2/tax/qys/getInitData":
                return ok(initData(req));
            case "/v2/tax/qys/queryTaxFundGainInfo": {
                JSONObject r = ok(taxFund(req.getString("taskId"), org));
                r.put("code", "SUCCESS");
                return r;
            }
            // ---- login by SMS, the accounts' phone numbers, number bindings ----
            case "/v2/public/login/remote/etaxcookie": {
                // the company's tax bureau login: as created or updated, else that of its first hosted account
                JSONObject login = org == null ? null : COMPANIES.getOrDefault(org, loginAccount(org));
                if (login == null) {
                    return refuse("3002", "company " + org + " not found");
                }
                JSONObject phone = find(login, "sjhm");
                return smsTask(path, req, phone == null ? null : phone.getString("sjhm"));
            }
            case "/v2/public/login/addSjhm/apply": {
                JSONObject acc = ACCOUNTS.get(String.valueOf(req.get("accountId")));
                if (acc == null || acc.get("gsKey") != null || !String.valueOf(org).equals(acc.getString("aggOrgId"))) {
                    return refuse("3002", "account " + req.get("accountId") + " not found for " + org);
                }
                return smsTask(path, req, req.getString("ysjhm"));
            }
            case "/v2/public/login/remote/pushsms":
            case "/v2/public/login/addSjhm/do":
                return smsDone(path, req);
            case "/v2/sjhm/bindAxn":
            case "/v2/sjhm/updateNoA":
            case "/v2/sjhm/unbind":
                return bind(path, req);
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
                JSONObject zhsd = new JSONObject();
                zhsd.put("sbzt", IIT.containsKey(org + "|" + req.getString("skssq")) ? "2" : "1");
                zhsd.put("sbzl", "zhsd");
                JSONObject data = new JSONObject();
                data.put("zhsd", zhsd);
                return ok(data);
            }
            case "/v2/iit/payment/getWithheldVoucher": {
                JSONObject zhsd = new JSONObject();
                String skssq = req.getString("skssq");
                if ("paid".equals(IIT.get(org + "|" + skssq))) {
                    zhsd.put("jkzt", "0");
                    JSONArray imgs = new JSONArray();
                    imgs.add(java.util.Base64.getEncoder().encodeToString(
                            ("voucher " + org + " " + skssq).getBytes(StandardCharsets.UTF_8)));
                    zhsd.put("wszmlb", imgs);
                } else {
                    zhsd.put("jkzt", "1");
                    zhsd.put("jksbyy", "no withholding paid for " + skssq);
                }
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
            default:
                return refuse("4004", "unknown path " + path);
        }
    }

    /** A success; the request id of an answer about a task is the task's id. */
    private static JSONObject ok(Object data) {
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("code", "2000");
        r.put("message", "");
        String taskId = data instanceof JSONObject ? ((JSONObject) data).getString("taskId") : null;
        r.put("reqId", taskId != null ? taskId : "req-" + SEQ.incrementAndGet());
        r.put("data", data);
        return r;
    }

    private static JSONObject refuse(String code, String message) {
        JSONObject r = new JSONObject();
        r.put("success", false);
        r.put("code", code);
        r.put("message", message);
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

    /** Accepts a task of the company the request names; a request without one is refused. */
    private static JSONObject okTask(String path, JSONObject req) {
        if (isBlank(req.getString("aggOrgId"))) {
            return refuse("4000", "aggOrgId required");
        }
        JSONObject data = new JSONObject();
        data.put("taskId", newTask(path, req));
        return ok(data);
    }

    /** The company's first hosted account; null when it has none. */
    private static JSONObject loginAccount(String org) {
        JSONObject first = null;
        for (JSONObject acc : ACCOUNTS.values()) {
            boolean earlier = first == null
                    || Long.parseLong(acc.getString("accountId")) < Long.parseLong(first.getString("accountId"));
            if (acc.get("gsKey") == null && String.valueOf(org).equals(acc.getString("aggOrgId")) && earlier) {
                first = acc;
            }
        }
        return first;
    }

    /** Starts a task that waits for the code this server sends by SMS to the phone (into the phone's inbox). */
    private static JSONObject smsTask(String path, JSONObject req, String phone) {
        if (isBlank(phone)) {
            return refuse("4000", "no phone number to send the code to");
        }
        String taskId = newTask(path, req);
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        TASKS.get(taskId).put("phone", phone);
        TASKS.get(taskId).put("smsCode", code);
        JSONObject sms = new JSONObject();
        sms.put("to", phone);
        sms.put("taskId", taskId);
        sms.put("smsCode", code);
        ProviderServer.putFile("sms-" + phone + ".json", sms.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        data.put("sjhm", phone);
        JSONObject r = ok(data);
        r.put("taskId", taskId);
        return r;
    }

    /**
     * The SMS step of a login (pushsms) or of adding a phone number (do): the task its first step started, with the
     * code sent for it. A login gives the account's tax bureau cookie; the number verified is added to the account.
     */
    private static synchronized JSONObject smsDone(String path, JSONObject req) {
        String taskId = req.getString("taskId");
        JSONObject t = TASKS.get(String.valueOf(taskId));
        String first = path.endsWith("/do") ? "/v2/public/login/addSjhm/apply" : "/v2/public/login/remote/etaxcookie";
        if (t == null || !first.equals(t.getString("path"))) {
            return refuse("4004", "task " + taskId + " not found");
        }
        if (!"1".equals(t.getString("state"))) {
            return refuse("4005", "task " + taskId + " already done");
        }
        if (!t.getString("smsCode").equals(req.getString("smsCode"))) {
            return refuse("3003", "wrong SMS code for task " + taskId);
        }
        JSONObject start = t.getJSONObject("req");
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        data.put("aggOrgId", start.getString("aggOrgId"));
        if (path.endsWith("/do")) {
            JSONObject acc = ACCOUNTS.get(start.getString("accountId"));
            if (acc == null) {
                return refuse("3002", "account " + start.getString("accountId") + " not found");
            }
            if (!t.getString("phone").equals(req.getString("Xsjhm"))) {
                return refuse("3003", "number " + req.getString("Xsjhm") + " is not the one the code was sent to");
            }
            JSONArray numbers = acc.getJSONArray("sjhmList") == null ? new JSONArray() : acc.getJSONArray("sjhmList");
            if (!numbers.contains(t.getString("phone"))) {
                numbers.add(t.getString("phone"));
            }
            acc.put("sjhmList", numbers);
            data.put("accountId", acc.getString("accountId"));
            data.put("sjhmList", numbers);
        } else {
            data.put("cookie", "ETAXSESSION=" + start.getString("aggOrgId") + "-" + taskId);
        }
        t.put("state", "3");
        JSONObject r = ok(data);
        r.put("taskId", taskId);
        return r;
    }

    /** Binds number X to number A, moves it from the old A to a new one, or unbinds it; X must be bound as stated. */
    private static synchronized JSONObject bind(String path, JSONObject req) {
        String a = req.getString("phoneNoA");
        String x = req.getString("phoneNoX");
        if (isBlank(a) || isBlank(x)) {
            return refuse("4000", "phoneNoA and phoneNoX required");
        }
        String bound = BINDINGS.get(x);
        String stated = path.endsWith("/bindAxn") ? null : path.endsWith("/updateNoA") ? req.getString("oldNoA") : a;
        if (!Objects.equals(bound, stated)) {
            return refuse("3004", bound == null ? "number " + x + " is not bound" : "number " + x + " is bound to " + bound);
        }
        if (path.endsWith("/unbind")) {
            BINDINGS.remove(x);
        } else {
            BINDINGS.put(x, a);
        }
        JSONObject data = new JSONObject();
        data.put("phoneNoX", x);
        data.put("phoneNoA", BINDINGS.get(x));
        return ok(data);
    }

    /** The company that declared returns under the taxpayer number, or was created with it; null when none. */
    private static String companyOf(String nsrsbh) {
        for (Map.Entry<String, Map<String, JSONObject>> e : DECLARED.entrySet()) {
            for (JSONObject ret : e.getValue().values()) {
                JSONObject head = find(ret.get("head"), "nsrsbh");
                if (head != null && !isBlank(nsrsbh) && nsrsbh.equals(head.getString("nsrsbh"))) {
                    return e.getKey();
                }
            }
        }
        for (JSONObject company : COMPANIES.values()) {
            if (!isBlank(nsrsbh) && nsrsbh.equals(company.getString("nsrsbh"))) {
                return company.getString("aggOrgId");
            }
        }
        return null;
    }

    /** The task this server handed out under that id to that company; null for any other id. */
    private static JSONObject task(String taskId, String org) {
        JSONObject t = TASKS.get(String.valueOf(taskId));
        return t != null && org != null && org.equals(t.getJSONObject("req").getString("aggOrgId")) ? t : null;
    }

    /** A company whose id ends in 9 is one the tax bureau rejects: its tasks fail. */
    private static boolean rejected(String org) {
        return org != null && org.endsWith("9");
    }

    /**
     * Finishes an accepted task (at its first query) and applies what it does to the returns held; true when it is
     * done, false when it failed (its message says why).
     */
    private static synchronized boolean complete(JSONObject t) {
        if ("1".equals(t.getString("state"))) {
            JSONObject req = t.getJSONObject("req");
            String org = req.getString("aggOrgId");
            String failure = rejected(org) ? "company " + org + " rejected by the tax bureau"
                    : apply(t.getString("path"), req);
            t.put("state", failure == null ? "3" : "2");
            t.put("message", failure);
        }
        return "3".equals(t.getString("state"));
    }

    /** The effect of a finished task on the returns held; the reason when it cannot have it. */
    private static String apply(String path, JSONObject req) {
        String org = req.getString("aggOrgId");
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "createInfo":
            case "updateInfo": {
                // the bureau lets in a login that carries a password
                JSONObject login = req.getJSONObject("orgTaxLogin") != null ? req.getJSONObject("orgTaxLogin") : req;
                return !isBlank(login.getString("gdsdlmm")) || !isBlank(login.getString("gryhmm")) ? null
                        : "tax bureau login of " + org + " refused: no password";
            }
            case "writeTaxData":
            case "writeTaxDataWithGzDeclare":
            case "writeFiData":
                for (String[] form : FORMS) {
                    if (req.get(form[0]) != null) {
                        declare(org, form[1], String.valueOf(req.get(form[0])), req);
                    }
                }
                return null;
            case "loadCancelDeclareTask": {
                String key = req.getString("yzpzzlDm") + "|" + req.getString("ssqQ") + "|" + req.getString("ssqZ");
                return returnsOf(org).remove(key) != null ? null
                        : "no declaration of " + key.replace('|', ' ') + " to cancel";
            }
            case "loadPaymentTask": {
                // only a declared return not yet paid, for the amount its declaration states (when it states one)
                JSONArray items = req.getJSONArray("detail");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String key = item.getString("yzpzzlDm") + "|" + item.getString("fromDate") + "|" + item.getString("toDate");
                    JSONObject ret = returnsOf(org).get(key);
                    String due = ret == null ? null : amount(org, ret);
                    if (ret == null || PAID.containsKey(org + "|" + key)
                            || due != null && new BigDecimal(due).compareTo(new BigDecimal(item.getString("taxAmount"))) != 0) {
                        return "no declared unpaid return of " + key.replace('|', ' ') + " for " + item.getString("taxAmount");
                    }
                    PAID.put(org + "|" + key, new BigDecimal(item.getString("taxAmount")));
                }
                return null;
            }
            case "loadWszmTask":
            case "loadPdfTask":
            case "loadWqPdfTask": {
                // a tax voucher only for a paid return, a return file only for a declared one (the code asks for one)
                JSONArray items = req.getJSONArray(req.containsKey("zsxmDtos") ? "zsxmDtos" : "zsxmList");
                JSONObject one = items == null ? null : items.getJSONObject(0);
                String key = one == null ? req.getString("yzpzzlDms") + "|" + req.getString("skssqq") + "|" + req.getString("skssqz")
                        : one.getString("yzpzzlDm") + "|" + one.getString("ssqQ") + "|" + one.getString("ssqZ");
                boolean voucher = name.equals("loadWszmTask");
                return (voucher ? PAID.containsKey(org + "|" + key) : returnsOf(org).containsKey(key)) ? null
                        : (voucher ? "no payment of " : "no declaration of ") + key.replace('|', ' ');
            }
            case "send":
                IIT.putIfAbsent(org + "|" + req.getString("skssq"), "declared");
                return null;
            case "declareWithholding": {
                String key = org + "|" + req.getString("skssq");
                if (!"declared".equals(IIT.get(key))) {
                    return "no unpaid personal income tax return declared for " + req.getString("skssq");
                }
                IIT.put(key, "paid");
                return null;
            }
            default:
                return null;
        }
    }

    private static Map<String, JSONObject> returnsOf(String org) {
        return DECLARED.computeIfAbsent(String.valueOf(org), k -> new ConcurrentHashMap<>());
    }

    /**
     * Holds the return of the declaration message: its period as the message states it (else as the request
     * does, else the month before the request's year/period), its content, and its date.
     */
    private static void declare(String org, String form, String message, JSONObject req) {
        Object parsed = message.trim().startsWith("{") ? JSON.parse(message) : null;
        JSONObject content = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        JSONObject head = find(content, "skssqq");
        String qq = head != null ? head.getString("skssqq") : req.getString("skssqq");
        String qz = head != null ? head.getString("skssqz") : req.getString("skssqz");
        if (qq == null && req.get("year") != null) {
            YearMonth ym = YearMonth.of(req.getIntValue("year"), req.getIntValue("period")).minusMonths(1);
            qq = ym.atDay(1).toString();
            qz = ym.atEndOfMonth().toString();
        }
        if (qq == null || qz == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        ret.put("form", form);
        ret.put("skssqq", qq);
        ret.put("skssqz", qz);
        ret.put("head", head != null ? head : new JSONObject());
        JSONObject dated = find(content, "sbrq1") != null ? find(content, "sbrq1") : find(content, "sbrq");
        String date = dated == null ? null : dated.getString(dated.containsKey("sbrq1") ? "sbrq1" : "sbrq");
        ret.put("sbrq", !isBlank(date) ? date : LocalDate.now().toString());
        returnsOf(org).put(form + "|" + qq + "|" + qz, ret);
        JSONObject filed = FILED.computeIfAbsent(String.valueOf(org), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(form, k -> new JSONObject());
        LocalDate from = LocalDate.parse(qq);
        LocalDate to = LocalDate.parse(qz);
        filed.put("months", (to.getYear() - from.getYear()) * 12 + to.getMonthValue() - from.getMonthValue() + 1);
        if (filed.get("from") == null || qq.compareTo(filed.getString("from")) < 0) {
            filed.put("from", qq);
        }
        if (filed.get("to") == null || qz.compareTo(filed.getString("to")) > 0) {
            filed.put("to", qz);
        }
    }

    private static Map<String, JSONObject> filedBy(String org) {
        return FILED.getOrDefault(String.valueOf(org), Collections.emptyMap());
    }

    /** The first object in the JSON (depth first) that has the key; null when none has. */
    private static JSONObject find(Object json, String key) {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            if (o.containsKey(key)) {
                return o;
            }
            for (Object v : o.values()) {
                JSONObject f = find(v, key);
                if (f != null) {
                    return f;
                }
            }
        } else if (json instanceof JSONArray) {
            for (Object v : (JSONArray) json) {
                JSONObject f = find(v, key);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The tax amount held for the return: as its message declared it, else as paid; null when neither. */
    private static String amount(String org, JSONObject ret) {
        JSONObject declared = find(ret.get("head"), "bqybtse");
        if (declared != null && !isBlank(declared.getString("bqybtse"))) {
            return declared.getString("bqybtse");
        }
        BigDecimal paid = PAID.get(org + "|" + ret.getString("form") + "|" + ret.getString("skssqq") + "|"
                + ret.getString("skssqz"));
        return paid == null ? null : paid.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The company's returns due in the month after the period end: for each form it files, its period of the same
     * length ending in that month, and the return held for it (null when not declared, or cancelled).
     */
    private static Map<String[], JSONObject> due(String org, YearMonth periodEnd) {
        Map<String[], JSONObject> due = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> e : filedBy(org).entrySet()) {
            int months = e.getValue().getIntValue("months");
            if (periodEnd.getMonthValue() % months != 0) {
                continue;
            }
            String qq = periodEnd.minusMonths(months - 1).atDay(1).toString();
            String qz = periodEnd.atEndOfMonth().toString();
            due.put(new String[] {e.getKey(), qq, qz}, returnsOf(org).get(e.getKey() + "|" + qq + "|" + qz));
        }
        return due;
    }

    /** Marks the task done (or failed) and returns it; an unknown task id or a rejected company gives a failed task. */
    private static JSONObject taskInfo(String taskId, String org) {
        JSONObject t = task(taskId, org);
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        JSONArray details = new JSONArray();
        if (t == null || !complete(t)) {
            String message = t == null ? "task " + taskId + " not found" : t.getString("message");
            task.put("businessStatus", "2");
            task.put("resultMessage", message);
            JSONObject d = new JSONObject();
            d.put("code", "3001");
            d.put("message", message);
            details.add(d);
            task.put("detail", details);
            return task;
        }
        String path = t.getString("path");
        JSONObject req = t.getJSONObject("req");
        task.put("businessStatus", "3");
        task.put("resultMessage", "");
        JSONObject d = new JSONObject();
        d.put("code", "2000");
        d.put("message", "");
        if (path.startsWith("/v2/tax/qys/write")) {
            d.put("screenshot", ProviderServer.putFile(taskId + ".png", ProviderServer.png(taskId)));
        }
        if (path.endsWith("/loadWszmTask")) {
            d.put("wszmOssUrl", ProviderServer.putFile(taskId + "-wszm.pdf", ProviderServer.pdf("voucher " + req.toJSONString())));
        }
        if (path.endsWith("/loadPdfTask") || path.endsWith("/loadWqPdfTask")) {
            d.put("pdfOssUrl", ProviderServer.putFile(taskId + "-sbb.pdf", ProviderServer.pdf("declaration " + req.toJSONString())));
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

    private static YearMonth monthBefore(JSONObject req) {
        return req.get("year") == null ? YearMonth.now().minusMonths(1)
                : YearMonth.of(req.getIntValue("year"), req.getIntValue("period")).minusMonths(1);
    }

    /**
     * The declaration checklist of the org for the task's year/period: one item per return due then (see due), with
     * its state, date and amount, and its files.
     */
    private static JSONObject checklist(String taskId, String org) {
        JSONObject t = task(taskId, org);
        if (t == null || !complete(t)) {
            return taskInfo(taskId, org);
        }
        YearMonth ym = monthBefore(t.getJSONObject("req"));
        JSONArray details = new JSONArray();
        for (Map.Entry<String[], JSONObject> e : due(org, ym).entrySet()) {
            String[] form = form(e.getKey()[0]);
            JSONObject ret = e.getValue();
            JSONObject item = new JSONObject();
            item.put("yzpzzlDm", form[1]);
            item.put("zspmMc", form[3]);
            item.put("taxProjectName", form[2]);
            item.put("fromDate", e.getKey()[1]);
            item.put("toDate", e.getKey()[2]);
            item.put("endDate", ym.plusMonths(1).atDay(15).toString());
            item.put("voucherDate", ret == null ? null : ret.getString("sbrq"));
            item.put("state", ret == null ? 0 : 10);
            boolean paid = ret != null && PAID.containsKey(org + "|" + String.join("|", e.getKey()));
            item.put("paystate", paid ? 1 : -1);
            item.put("bqybtseSj", ret == null ? null : amount(org, ret));
            String name = taskId + "-" + form[1];
            item.put("dqysb", ProviderServer.putFile(name + "-ysb.pdf", ProviderServer.pdf("checklist " + name)));
            item.put("qcSbOssUrl", ret == null ? null : ProviderServer.putFile(name + "-sb.pdf", ProviderServer.pdf("declared " + name)));
            item.put("qcJkOssUrl", !paid ? null : ProviderServer.putFile(name + "-jk.pdf", ProviderServer.pdf("paid " + name)));
            details.add(item);
        }
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("businessStatus", "3");
        task.put("detail", details);
        return task;
    }

    private static String[] form(String code) {
        for (String[] form : FORMS) {
            if (form[1].equals(code)) {
                return form;
            }
        }
        return new String[] {code, code, code, code, "", "", code};
    }

    /** The declaration state of each return due in the request's year/period: "1" declared, "0" not declared. */
    private static List<JSONObject> declaredItems(JSONObject req) {
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<String[], JSONObject> e : due(req.getString("aggOrgId"), monthBefore(req)).entrySet()) {
            JSONObject item = new JSONObject();
            item.put("code", "2000");
            item.put("yzpzzlDm", e.getKey()[0]);
            item.put("fromDate", e.getKey()[1]);
            item.put("toDate", e.getKey()[2]);
            item.put("state", e.getValue() == null ? "0" : "1");
            items.add(item);
        }
        return items;
    }

    /**
     * The analysed return of the task's form and period as the company declared it: its head, dated the day it was
     * declared, with the amount held for it. A return never declared (or cancelled) fails the task.
     */
    private static JSONObject analysisTask(String taskId, String org) {
        JSONObject t = task(taskId, org);
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        JSONObject req = t == null ? null : t.getJSONObject("req");
        boolean collect = t != null && t.getString("path").endsWith("/beginFinTask");
        String key = req == null ? null : collect ? "in " + req.getString("cjyfq") + "|" + req.getString("cjyfz")
                : req.getString("yzpzzlDms") + "|" + req.getString("skssqq") + "|" + req.getString("skssqz");
        JSONObject ret = req == null || !complete(t) ? null : collect ? collected(org, req) : returnsOf(org).get(key);
        if (ret == null) {
            task.put("businessStatus", "2");
            JSONArray details = new JSONArray();
            JSONObject d = new JSONObject();
            d.put("result", t == null ? "task " + taskId + " not found"
                    : "3".equals(t.getString("state")) ? "no declaration of " + key.replace('|', ' ') : t.getString("message"));
            details.add(d);
            task.put("detail", details);
            return task;
        }
        JSONObject head = new JSONObject(ret.getJSONObject("head"));
        head.put("sbrq1", ret.getString("sbrq"));
        String amount = amount(org, ret);
        if (amount != null) {
            head.put("bqybtse", amount);
        }
        JSONObject form = new JSONObject();
        form.put("sbbhead", head);
        JSONObject bwData = new JSONObject();
        bwData.put(form(ret.getString("form"))[6], form);
        JSONObject one = new JSONObject();
        one.put("bwData", bwData);
        JSONArray result = new JSONArray();
        result.add(one);
        JSONArray details = new JSONArray();
        JSONObject d = new JSONObject();
        d.put("analysisResult", result.toJSONString());
        details.add(d);
        task.put("businessStatus", "3");
        task.put("detail", details);
        return task;
    }

    /** The first return (by form and period) the company declared for months in cjyfq..cjyfz (yyyyMM); null if none. */
    private static JSONObject collected(String org, JSONObject req) {
        List<String> keys = new ArrayList<>(returnsOf(org).keySet());
        Collections.sort(keys);
        for (String key : keys) {
            JSONObject ret = returnsOf(org).get(key);
            String from = ret.getString("skssqq").replace("-", "").substring(0, 6);
            String to = ret.getString("skssqz").replace("-", "").substring(0, 6);
            if (from.compareTo(req.getString("cjyfq")) >= 0 && to.compareTo(req.getString("cjyfz")) <= 0) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Opening data of the form for the request's year/period: the return held for the period before the one ending
     * the month before (its date and the amount held for it); an amount of 0.00 when none is held.
     */
    private static JSONObject initData(JSONObject req) {
        String org = req.getString("aggOrgId");
        JSONObject init = new JSONObject();
        init.put("bqybtse", "0.00");
        JSONObject filed = filedBy(org).get(req.getString("yzpzzlDm"));
        YearMonth before = monthBefore(req).minusMonths(filed == null ? 1 : filed.getIntValue("months"));
        for (Map.Entry<String[], JSONObject> e : due(org, before).entrySet()) {
            if (e.getKey()[0].equals(req.getString("yzpzzlDm")) && e.getValue() != null) {
                init.put("sbrq", e.getValue().getString("sbrq"));
                String amount = amount(org, e.getValue());
                init.put("bqybtse", amount == null ? "0.00" : amount);
            }
        }
        JSONObject data = new JSONObject();
        data.put("yzpzzlDm", req.getString("yzpzzlDm"));
        data.put("year", req.get("year"));
        data.put("period", req.get("period"));
        data.put("initData", init);
        return data;
    }

    /**
     * Tax-type approval of the org: one item per form it files, with the levy period of its returns, valid over the
     * periods it declared. None for an org that has filed nothing.
     */
    private static JSONObject orgTaxInfo(String org) {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, JSONObject> e : filedBy(org).entrySet()) {
            String[] form = form(e.getKey());
            int months = e.getValue().getIntValue("months");
            JSONObject item = new JSONObject();
            item.put("sbxmName", form[2]);
            item.put("sbpmName", form[3]);
            item.put("zszm", form[4]);
            item.put("zszmdm", form[4]);
            item.put("slhdwse", form[5]);
            item.put("zsfs", "查账征收");
            item.put("nsqxdm", months >= 12 ? "10" : months >= 3 ? "08" : "06");
            item.put("yxqq", e.getValue().getString("from"));
            item.put("yxqz", e.getValue().getString("to"));
            items.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("aggOrgId", org);
        data.put("sfzxxDtos", items);
        return data;
    }

    /** Tax sources of the org for the kind asked in the start request. */
    private static JSONObject taxFund(String taskId, String org) {
        JSONObject t = task(taskId, org);
        JSONObject data = new JSONObject();
        if (t == null || !complete(t)) {
            data.put("businessStatus", "2");
            data.put("businessStatusName", "failed");
            data.put("message", t == null ? "task " + taskId + " not found" : t.getString("message"));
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

    /**
     * Personal income tax feedback: the task is done at the first query. A declaration is then held (declared, or
     * paid once withheld); a rejected company's tasks, and a withholding for a month not declared or already paid, fail.
     */
    private static JSONObject iitFeedback(String path, String taskId, String org) {
        JSONObject t = task(taskId, org);
        if (t == null) {
            return refuse("4004", "task " + taskId + " not found");
        }
        JSONObject req = t.getJSONObject("req");
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        if (!complete(t)) {
            data.put("taskStatus", "2");
            data.put("taskStatusName", "failed");
            data.put("message", t.getString("message"));
            JSONObject r = ok(data);
            r.put("message", t.getString("message"));
            return r;
        }
        data.put("taskStatus", "3");
        data.put("taskStatusName", "done");
        if (path.endsWith("/getFeedback")) {
            JSONObject result = new JSONObject();
            // declared and not yet paid, or paid
            result.put("sbztbj", "paid".equals(IIT.get(org + "|" + req.getString("skssq"))) ? "7" : "6");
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

    /** An account this server issued by a password check to the company. */
    private static boolean issued(String accountId, String org) {
        JSONObject acc = accountId == null ? null : ACCOUNTS.get(accountId);
        return acc != null && acc.get("gsKey") != null && String.valueOf(org).equals(acc.getString("aggOrgId"));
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
            item.put("rzzt", valid ? "3" : "4");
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
        boolean idCard = "1".equals(type) || "201".equals(type) || (type != null && type.contains("身份证"));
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
            return refuse("3002", "account " + req.get("accountId") + " not found for " + req.get("aggOrgId"));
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
        boolean passed = "2".equals(mmlx) ? !isBlank(req.getString("smzh")) && !isBlank(req.getString("smmm"))
                : "0".equals(mmlx) && !isBlank(req.getString("sbmm"));
        JSONObject data = new JSONObject();
        data.put("accountId", acc.getString("accountId"));
        data.put("checkFlag", passed ? "Y" : "N");
        return ok(data);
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

    /** The calculation: each income line of the request (one or a list) gets tax = income * 3% (first bracket). */
    private static JSONObject calculation(JSONObject req) {
        JSONObject result = new JSONObject();
        JSONObject zhsd = new JSONObject();
        JSONObject zcgzxj = new JSONObject();
        JSONArray lines = new JSONArray();
        JSONObject listed = find(req, "sscglb");
        JSONArray people = listed == null ? null : persons(listed.get("sscglb"));
        for (int i = 0; people != null && i < people.size(); i++) {
            JSONObject p = people.getJSONObject(i);
            JSONObject line = new JSONObject(p);
            BigDecimal sre = p.getBigDecimal("sre") == null ? BigDecimal.ZERO : p.getBigDecimal("sre");
            line.put("sre", sre);
            line.put("ynse", sre.multiply(new BigDecimal("0.03")).setScale(2, RoundingMode.HALF_UP));
            lines.add(line);
        }
        zcgzxj.put("sscglb", lines);
        zhsd.put("zcgzxj", zcgzxj);
        result.put("zhsd", zhsd);
        return result;
    }
}
