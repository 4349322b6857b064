// Stand-in for the zwy tax-service server (paths under /taxopenservice), the provider of the "KD" channel.
// The one app it knows is the one the settings hold (zwy_app_id), with the public key matching the settings'
// zwy_private_key. A token is issued only to that app when its sign (its private key's RSA of
// md5Hex(appId + groupId + timestamp + nonce)) the public key opens; every other request must carry that app's token
// and a sign opening to md5Hex(params as sorted k=v&... + timestamp + nonce + token). Anything else is refused.
// It keeps per-task state in static maps: a dispatched task (submit, debit, obtain_qc, verify, screenshot, pdf,
// history, approvedInfos, tax-list) answers "running" on its first read and "done" on the reads after, or "failed" when
// what it rests on is not held here: a debit is only of a declared, unpaid return for its declared amount (a paid one
// is refused), a declaration screenshot or return PDF only of a declared period, a debit screenshot or tax voucher
// only of a paid one.
// Answers are computed from the requests and what was declared and paid here: the history of a period is its
// declaration, the opening data of a period the declaration of the period before, the approved tax types those the
// company declared (with the period length declared), and the tax list of a month the periods of those types due in it.
// Files it hands out are served through ProviderServer.putFile. Envelope {code, message, success, data}; code "0" ok.
package host.providers;

import static host.ProviderServer.isBlank;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;
import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * handle strips the /taxopenservice prefix, passes the JSON body to answer, and always sends HTTP
 * 200, turning any RuntimeException into code 9999. answer checks the token and the sign before
 * routing by path, and only getTaskStatus skips the taxCode check. A task's progress lives in
 * Task.reads, which read() advances on each poll of state, tax data, search, screenshot, approved
 * infos or task status; a task counts as done only once it has been read twice without a failure.
 * One get/state call reads every task of the period at once. A client must therefore poll a
 * declaration or payment to done before asking for what rests on it. A debit is refused while its
 * declaration has been read fewer than twice, and a screenshot, PDF or proof requested too early
 * is accepted but fails.
 */
public class ZwyHandler implements HttpHandler {

    private static final String PREFIX = "/taxopenservice";

    /** stateType values of get/state stateList. */
    private static final String[] STATE_TYPES = {"declare", "debit", "appointDebit", "taxData", "declareScreenshot",
            "debitScreenshot"};

    /** The server's tax types: code -> {levy item code, levy item name, levy sub-item name, declaration name}. */
    private static final Map<String, String[]> TAX_TYPES = Map.of(
            "10101", new String[] {"10101", "增值税", "销售货物", "增值税一般纳税人申报"},
            "10102", new String[] {"10101", "增值税", "销售货物", "增值税小规模纳税人申报"},
            "10104", new String[] {"10104", "企业所得税", "应纳税所得额", "企业所得税季度预缴申报"});

    /** Issued token -> app id. */
    private static final Map<String, String> TOKENS = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode -> company params of company/save. */
    private static final Map<String, JSONObject> COMPANIES = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode|periodBegin|periodEnd -> stateType -> task. */
    private static final Map<String, Map<String, Task>> STATES = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode|periodBegin|periodEnd -> declaration data saved by save/with-data (opaque text). */
    private static final Map<String, JSONObject> SAVED = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode -> verify task. */
    private static final Map<String, Task> VERIFY = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode|periodBegin|periodEnd|type -> screenshot task. */
    private static final Map<String, Task> SHOTS = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode|periodBegin|periodEnd|kind -> search task (pdf, prove, history). */
    private static final Map<String, Task> SEARCH = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode|periodBegin|periodEnd|qc or history -> data task. */
    private static final Map<String, Task> DATA = ProviderServer.state(new ConcurrentHashMap<>());
    /** taxCode -> approved-infos task. */
    private static final Map<String, Task> APPROVED = ProviderServer.state(new ConcurrentHashMap<>());
    /** taskId -> tax-list task. */
    private static final Map<String, Task> TAX_LISTS = ProviderServer.state(new ConcurrentHashMap<>());

    /** A task on the server: accepted, running at its first read, done (or failed, with its reason) after. */
    static final class Task {
        final JSONObject params;
        final String date = LocalDate.now().toString();
        final String failure;
        int reads;

        Task(JSONObject params) {
            this(params, null);
        }

        Task(JSONObject params, String failure) {
            this.params = params;
            this.failure = failure;
        }

        /** Reads the state and lets time pass: "2" running on the first read, "4" done or "3" failed after. */
        synchronized String read() {
            reads++;
            return reads == 1 ? "2" : failure == null ? "4" : "3";
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            answer = answer(path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path, ProviderServer.jsonBody(ex));
        } catch (RuntimeException e) {
            answer = reply("9999", "bad request: " + e.getMessage(), null);
        }
        ProviderServer.send(ex, 200, JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue));
    }

    private static JSONObject answer(String path, JSONObject body) {
        String appId = body.getString("appId");
        if ("/auth/token/get".equals(path)) {
            if (isBlank(appId) || isBlank(body.getString("groupId"))) {
                return reply("1001", "appId and groupId are required", null);
            }
            if (!signed(appId, body, appId + body.getString("groupId") + body.getString("timestamp") + body.getString("nonce"))) {
                return reply("1005", "app " + appId + " is not registered or its sign is invalid", null);
            }
            String token = "zwy-" + UUID.randomUUID();
            TOKENS.put(token, appId);
            JSONObject data = new JSONObject();
            data.put("token", token);
            return reply("0", "success", data);
        }
        String token = body.getString("token");
        if (token == null || !String.valueOf(appId).equals(TOKENS.get(token))) {
            return reply("1002", "token is invalid", null);
        }
        JSONObject p = body.getJSONObject("params");
        if (p == null) {
            p = new JSONObject();
        }
        StringBuilder sorted = new StringBuilder();
        for (Map.Entry<String, Object> e : new TreeMap<>(p).entrySet()) {
            sorted.append(sorted.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        if (!signed(appId, body, sorted + body.getString("timestamp") + body.getString("nonce") + token)) {
            return reply("1005", "sign is invalid", null);
        }
        if (isBlank(p.getString("taxCode")) && !"/auto-tax/tax/getTaskStatus".equals(path)) {
            return reply("1001", "taxCode is required", null);
        }
        switch (path) {
            case "/auto-tax/company/save":
                return companySave(p);
            case "/auto-tax/tax-company/verify":
                VERIFY.put(p.getString("taxCode"), new Task(p));
                return reply("0", "verify task accepted", null);
            case "/auto-tax/tax-info/get/state":
                return state(p);
            case "/auto-tax/tax-info/save/with-data":
                if (isBlank(p.getString("taxData"))) {
                    return reply("2001", "taxData is required", null);
                }
                SAVED.put(key(p), p);
                return reply("0", "saved", null);
            case "/auto-tax/tax-info/submit":
                return submit(p);
            case "/auto-tax/tax-info/debit":
                return debit(p);
            case "/auto-tax/tax-info/obtain_qc":
                states(p).put("taxData", new Task(p));
                DATA.put(key(p) + "|qc", new Task(p));
                return reply("0", "opening data task accepted", null);
            case "/auto-tax/tax-info/obtain-history":
                DATA.put(key(p) + "|history", new Task(p));
                SEARCH.put(key(p) + "|history", new Task(p));
                return reply("0", "history task accepted", null);
            case "/auto-tax/tax-info/get/taxdata":
                return taxData(p, "history");
            case "/auto-tax/tax-info/get/qc-taxdata":
                return taxData(p, "qc");
            case "/auto-tax/tax-info/screenshot":
                SHOTS.put(key(p) + "|" + p.getString("type"), new Task(p, notHeld(p, "2".equals(p.getString("type")) ? "debit" : "declare")));
                return reply("0", "screenshot task accepted", null);
            case "/auto-tax/tax-company/screenshot/get":
                return screenshotGet(p);
            case "/auto-tax/tax-info/get/data/pdf":
                SEARCH.put(key(p) + "|pdf", new Task(p, notHeld(p, "declare")));
                return reply("0", "pdf task accepted", null);
            case "/auto-tax/tax-info/get/tax/prove":
                SEARCH.put(key(p) + "|prove", new Task(p, notHeld(p, "debit")));
                return reply("0", "prove task accepted", null);
            case "/auto-tax/tax-info/get/search/result":
                return searchResult(p);
            case "/auto-tax/tax-info/approvedInfos":
                APPROVED.put(p.getString("taxCode"), new Task(p));
                return reply("0", "approved infos task accepted", null);
            case "/auto-tax/tax-info/get/approvedInfos":
                return approvedInfos(p);
            case "/auto-tax/tax/startTaxListTask":
                return startTaxList(p);
            case "/auto-tax/tax/getTaskStatus":
                return taskStatus(p);
            case "/auto-tax/tax/getTaxList":
                return taxList(p);
            case "/auto-tax/tax-info/get/home/information":
                return homeInformation(p);
            default:
                return reply("404", "no such service: " + path, null);
        }
    }

    private static JSONObject companySave(JSONObject p) {
        if (isBlank(p.getString("companyName"))) {
            return reply("1001", "companyName is required", null);
        }
        COMPANIES.put(p.getString("taxCode"), p);
        return reply("0", "company saved", null);
    }

    private static JSONObject state(JSONObject p) {
        JSONObject data = new JSONObject();
        Task verify = VERIFY.get(p.getString("taxCode"));
        if (verify == null) {
            data.put("verifyState", "1");
            data.put("verifyMsg", "not verified");
        } else {
            String v = verify.read();
            data.put("verifyState", v);
            data.put("verifyMsg", stateMessage(v));
        }
        Map<String, Task> tasks = STATES.getOrDefault(key(p), new LinkedHashMap<>());
        JSONArray list = new JSONArray();
        for (String type : STATE_TYPES) {
            Task t = tasks.get(type);
            String val = t == null ? "1" : t.read();
            JSONObject s = new JSONObject(true);
            s.put("stateType", type);
            s.put("stateVal", val);
            s.put("stateMsg", "3".equals(val) ? t.failure : stateMessage(val));
            list.add(s);
        }
        data.put("stateList", list);
        return reply("0", "success", data);
    }

    private static JSONObject submit(JSONObject p) {
        if (!SAVED.containsKey(key(p))) {
            return reply("2002", "no declaration data saved for " + key(p), null);
        }
        if (!TAX_TYPES.containsKey(p.getString("taxType"))) {
            return reply("2004", "unknown tax type " + p.getString("taxType"), null);
        }
        Map<String, Task> tasks = states(p);
        tasks.put("declare", new Task(p));
        if (!isBlank(p.getString("appointDebitDate"))) {
            tasks.put("appointDebit", new Task(p));
        }
        return reply("0", "declare task accepted", null);
    }

    private static JSONObject debit(JSONObject p) {
        Task declare = states(p).get("declare");
        if (declare != null && declare.reads < 2) {
            return reply("2003", "declaration is not finished", null);
        }
        if (done(states(p).get("debit"))) {
            return reply("2005", "the return of " + key(p) + " is paid", null);
        }
        String failure = notHeld(p, "declare");
        if (failure == null && new BigDecimal(p.getString("amount")).compareTo(new BigDecimal(declare.params.getString("amount"))) != 0) {
            failure = "amount " + p.getString("amount") + " is not the declared " + declare.params.getString("amount");
        }
        states(p).put("debit", new Task(p, failure));
        return reply("0", "debit task accepted", null);
    }

    /** The history of a period is its declaration here; the opening data of a period the declaration before it. */
    private static JSONObject taxData(JSONObject p, String kind) {
        Task t = DATA.get(key(p) + "|" + kind);
        if (t == null) {
            return reply("1004", "no " + kind + " task for " + key(p), null);
        }
        if ("2".equals(t.read())) {
            return reply("1003", "processing", null);
        }
        String begin = p.getString("periodBegin");
        String end = p.getString("periodEnd");
        if ("qc".equals(kind)) {
            long months = ChronoUnit.MONTHS.between(LocalDate.parse(begin), LocalDate.parse(end).plusDays(1));
            end = LocalDate.parse(begin).minusDays(1).toString();
            begin = LocalDate.parse(begin).minusMonths(months).toString();
        }
        JSONArray rows = new JSONArray();
        Task declared = STATES.getOrDefault(p.getString("taxCode") + "|" + begin + "|" + end, Map.of()).get("declare");
        if (done(declared)) {
            JSONObject row = new JSONObject(true);
            row.put("nsrsbh", p.getString("taxCode"));
            row.put("skssqq", begin);
            row.put("skssqz", end);
            row.put("sbrq", declared.date);
            row.put("taxAmount", declared.params.getString("amount"));
            rows.add(row);
        }
        JSONObject tables = new JSONObject(true);
        tables.put("tcvat_nsrxx", rows);
        JSONObject data = new JSONObject();
        data.put("taxData", tables.toJSONString());
        return reply("0", "success", data);
    }

    private static JSONObject screenshotGet(JSONObject p) {
        Task t = SHOTS.get(key(p) + "|" + p.getString("type"));
        if (t == null) {
            return reply("7015", "no screenshot task", null);
        }
        String state = t.read();
        if ("2".equals(state)) {
            return reply("7016", "screenshot in progress", null);
        }
        if ("3".equals(state)) {
            return reply("7017", t.failure, null);
        }
        String label = ("2".equals(p.getString("type")) ? "debit " : "declare ") + p.getString("taxCode") + " "
                + p.getString("periodBegin") + "~" + p.getString("periodEnd");
        String name = "zwy-" + p.getString("taxCode") + "-" + p.getString("periodEnd") + "-" + p.getString("type") + ".png";
        JSONObject answer = reply("0", "success", null);
        answer.put("data", ProviderServer.putFile(name, ProviderServer.png(label)));
        return answer;
    }

    private static JSONObject searchResult(JSONObject p) {
        String kind = p.getString("type");
        Task t = SEARCH.get(key(p) + "|" + kind);
        if (t == null) {
            return reply("7015", "no " + kind + " task", null);
        }
        String state = t.read();
        if ("2".equals(state)) {
            return reply("7016", "search in progress", null);
        }
        if ("3".equals(state)) {
            return reply("7017", t.failure, null);
        }
        String name = "zwy-" + p.getString("taxCode") + "-" + p.getString("periodEnd") + "-" + kind + ".pdf";
        String text = kind + " " + p.getString("taxCode") + " " + p.getString("taxType") + " " + p.getString("periodBegin")
                + "~" + p.getString("periodEnd") + " month " + p.getString("submitMonth");
        JSONObject data = new JSONObject();
        data.put("data", ProviderServer.putFile(name, ProviderServer.pdf(text)));
        return reply("0", "success", data);
    }

    private static JSONObject approvedInfos(JSONObject p) {
        Task t = APPROVED.get(p.getString("taxCode"));
        if (t == null) {
            return reply("1004", "no approved infos task", null);
        }
        if ("2".equals(t.read())) {
            return reply("1003", "processing", null);
        }
        JSONArray list = new JSONArray();
        JSONObject company = COMPANIES.get(p.getString("taxCode"));
        for (Map.Entry<String, String[]> type : approved(p.getString("taxCode")).entrySet()) {
            JSONObject row = new JSONObject(true);
            row.put("zsxm", TAX_TYPES.get(type.getKey())[0]);
            row.put("nsqx", type.getValue()[0]);
            row.put("yxqq", type.getValue()[1]);
            row.put("yxqz", "9999-12-31");
            row.put("zgswjg", company == null ? "" : company.getString("region"));
            list.add(row);
        }
        JSONObject data = new JSONObject(true);
        data.put("nsrsbh", p.getString("taxCode"));
        data.put("sfzrdxxList", list);
        return reply("0", "success", data);
    }

    private static JSONObject startTaxList(JSONObject p) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        TAX_LISTS.put(taskId, new Task(p));
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        return reply("0", "tax list task accepted", data);
    }

    private static JSONObject taskStatus(JSONObject p) {
        Task t = TAX_LISTS.get(p.getString("taskId"));
        if (t == null) {
            return reply("1004", "no task " + p.getString("taskId"), null);
        }
        // getTaskStatus: "1" running, "2" done
        String s = t.read();
        JSONObject data = new JSONObject();
        data.put("status", "2".equals(s) ? "1" : "2");
        data.put("message", "2".equals(s) ? "running" : "done");
        return reply("0", "success", data);
    }

    private static JSONObject taxList(JSONObject p) {
        Task t = TAX_LISTS.get(p.getString("taskId"));
        if (t == null || t.reads < 2) {
            return reply("1004", "task " + p.getString("taskId") + " is not done", null);
        }
        String taxCode = t.params.getString("taxCode");
        String submitMonth = t.params.getString("submitMonth");
        JSONArray list = new JSONArray();
        for (JSONObject row : dueRows(taxCode, submitMonth)) {
            list.add(row);
        }
        JSONArray images = new JSONArray();
        images.add(ProviderServer.putFile("zwy-taxlist-" + taxCode + "-" + submitMonth + ".png",
                ProviderServer.png("tax list " + taxCode + " " + submitMonth)));
        JSONObject data = new JSONObject(true);
        data.put("taxStatusList", list);
        data.put("imagesList", images);
        return reply("0", "success", data);
    }

    private static JSONObject homeInformation(JSONObject p) {
        String month = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"));
        JSONArray items = new JSONArray();
        for (JSONObject row : dueRows(p.getString("taxCode"), month)) {
            JSONObject item = new JSONObject(true);
            item.put("zsxm", row.get("zsxm"));
            item.put("zspm", row.get("zspm"));
            item.put("sbzt", Boolean.TRUE.equals(row.get("declareStatus")) ? "1" : "0");
            item.put("sbqx", row.get("sbqx"));
            item.put("periodBegin", row.get("periodBegin"));
            item.put("periodEnd", row.get("periodEnd"));
            items.add(item);
        }
        JSONObject answer = reply("0", "success", null);
        answer.put("data", items);
        return answer;
    }

    /**
     * The tax types the company declared here: code -> {period code (06 month, 08 quarter, 10 year) of its latest
     * declaration, first period begin}.
     */
    private static Map<String, String[]> approved(String taxCode) {
        Map<String, String[]> types = new TreeMap<>();
        for (Map.Entry<String, Map<String, Task>> e : STATES.entrySet()) {
            String[] k = e.getKey().split("\\|");
            Task declare = e.getValue().get("declare");
            if (k[0].equals(taxCode) && declare != null) {
                long months = ChronoUnit.MONTHS.between(LocalDate.parse(k[1]), LocalDate.parse(k[2]).plusDays(1));
                String[] old = types.get(declare.params.getString("taxType"));
                String first = old == null || k[1].compareTo(old[1]) < 0 ? k[1] : old[1];
                types.put(declare.params.getString("taxType"), new String[] {months == 1 ? "06" : months == 3 ? "08" : "10", first});
            }
        }
        return types;
    }

    /** What the company must declare in the month: for each approved tax type, the period that ended before it. */
    private static List<JSONObject> dueRows(String taxCode, String submitMonth) {
        List<JSONObject> rows = new ArrayList<>();
        LocalDate first = LocalDate.parse(submitMonth + "-01");
        for (Map.Entry<String, String[]> type : approved(taxCode).entrySet()) {
            int months = "06".equals(type.getValue()[0]) ? 1 : "08".equals(type.getValue()[0]) ? 3 : 12;
            if ((first.getMonthValue() - 1) % months != 0) {
                continue;
            }
            String begin = first.minusMonths(months).toString();
            String end = first.minusDays(1).toString();
            Map<String, Task> tasks = STATES.getOrDefault(taxCode + "|" + begin + "|" + end, Map.of());
            Task declare = tasks.get("declare");
            Task debit = tasks.get("debit");
            boolean declared = done(declare);
            boolean paid = done(debit);
            String[] names = TAX_TYPES.get(type.getKey());
            JSONObject row = new JSONObject(true);
            row.put("submitMonth", submitMonth);
            row.put("type", type.getKey());
            row.put("taxTypeName", names[3]);
            row.put("zsxm", names[1]);
            row.put("zspm", names[2]);
            row.put("periodBegin", begin);
            row.put("periodEnd", end);
            row.put("declareStatus", declared);
            row.put("debitStatus", paid);
            row.put("ybtse", declare == null ? "0.00" : declare.params.getString("amount"));
            row.put("sbqx", first.withDayOfMonth(15).toString());
            row.put("sbrq", declared ? declare.date : "");
            row.put("jkrq", paid ? debit.date : "");
            row.put("jkqx", first.withDayOfMonth(15).toString());
            rows.add(row);
        }
        return rows;
    }

    /** Whether the task ran to success. */
    private static boolean done(Task t) {
        return t != null && t.reads >= 2 && t.failure == null;
    }

    /** Null when the period's declaration ("declare") or payment ("debit") is held here, else why a task resting on it fails. */
    private static String notHeld(JSONObject p, String kind) {
        return done(STATES.getOrDefault(key(p), Map.of()).get(kind)) ? null
                : "no " + ("debit".equals(kind) ? "paid" : "declared") + " return for " + key(p);
    }

    private static Map<String, Task> states(JSONObject p) {
        return STATES.computeIfAbsent(key(p), k -> new ConcurrentHashMap<>());
    }

    private static String key(JSONObject p) {
        return p.getString("taxCode") + "|" + p.getString("periodBegin") + "|" + p.getString("periodEnd");
    }

    private static String stateMessage(String val) {
        switch (val) {
            case "2":
                return "processing";
            case "3":
                return "failed";
            case "4":
                return "success";
            default:
                return "no task";
        }
    }

    private static JSONObject reply(String code, String message, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("message", message);
        r.put("success", "0".equals(code));
        r.put("data", data);
        return r;
    }

    /** Whether the app is the settings' and its sign, opened with the public key of the settings' private key, is the MD5 hex of the text. */
    private static boolean signed(String appId, JSONObject body, String text) {
        Map<String, String> settings = CommonInfoUtil.getCommonConfigInfo();
        String key = settings.get("zwy_private_key");
        String sign = body.getString("sign");
        if (!appId.equals(settings.get("zwy_app_id")) || key == null || sign == null) {
            return false;
        }
        try {
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey own = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.getDecoder().decode(key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""))));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.generatePublic(new RSAPublicKeySpec(own.getModulus(), own.getPublicExponent())));
            return DigestUtils.md5Hex(text).equals(new String(cipher.doFinal(Base64.getDecoder().decode(sign)), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            return false;
        }
    }
}
