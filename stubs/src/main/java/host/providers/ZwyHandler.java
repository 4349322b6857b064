// Stand-in for the zwy tax-service server (paths under /taxopenservice), the provider of the "KD" channel.
// It keeps per-task state in static maps: a dispatched task (submit, debit, obtain_qc, verify, screenshot, pdf,
// history, approvedInfos, tax-list) answers "running" on its first read and "done" on the reads after.
// Answers are computed from the requests; files it hands out are served through ProviderServer.putFile.
// Envelope {code, message, success, data}; code "0" ok. No signature checks (sign, extraInfo, taxData are opaque).
package host.providers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;

public class ZwyHandler implements HttpHandler {

    private static final String PREFIX = "/taxopenservice";

    /** stateType values of get/state stateList. */
    private static final String[] STATE_TYPES = {"declare", "debit", "appointDebit", "taxData", "declareScreenshot",
            "debitScreenshot"};

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** taxCode -> company params of company/save. */
    private static final Map<String, JSONObject> COMPANIES = new ConcurrentHashMap<>();
    /** taxCode|periodBegin|periodEnd -> stateType -> task. */
    private static final Map<String, Map<String, Task>> STATES = new ConcurrentHashMap<>();
    /** taxCode|periodBegin|periodEnd -> declaration data saved by save/with-data (opaque text). */
    private static final Map<String, JSONObject> SAVED = new ConcurrentHashMap<>();
    /** taxCode -> verify task. */
    private static final Map<String, Task> VERIFY = new ConcurrentHashMap<>();
    /** taxCode|periodBegin|periodEnd|type -> screenshot task. */
    private static final Map<String, Task> SHOTS = new ConcurrentHashMap<>();
    /** taxCode|periodBegin|periodEnd|kind -> search task (pdf, prove, history). */
    private static final Map<String, Task> SEARCH = new ConcurrentHashMap<>();
    /** taxCode|periodBegin|periodEnd|qc or history -> data task. */
    private static final Map<String, Task> DATA = new ConcurrentHashMap<>();
    /** taxCode -> approved-infos task. */
    private static final Map<String, Task> APPROVED = new ConcurrentHashMap<>();
    /** taskId -> tax-list task. */
    private static final Map<String, Task> TAX_LISTS = new ConcurrentHashMap<>();

    /** A task on the server: accepted, running at its first read, done after. */
    static final class Task {
        final JSONObject params;
        final String date = LocalDate.now().toString();
        int reads;

        Task(JSONObject params) {
            this.params = params;
        }

        /** Reads the state and lets time pass: "2" running on the first read, "4" done after. */
        synchronized String read() {
            reads++;
            return reads == 1 ? "2" : "4";
        }
    }

    /** Forgets every task (tests that need a clean server call it). */
    public static void reset() {
        TOKENS.clear();
        COMPANIES.clear();
        STATES.clear();
        SAVED.clear();
        VERIFY.clear();
        SHOTS.clear();
        SEARCH.clear();
        DATA.clear();
        APPROVED.clear();
        TAX_LISTS.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            path = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
            JSONObject body = readBody(ex);
            answer = answer(path, body);
        } catch (RuntimeException e) {
            answer = reply("9999", "bad request: " + e.getMessage(), null);
        }
        byte[] out = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        try (HttpExchange e = ex) {
            e.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            e.sendResponseHeaders(200, out.length);
            try (OutputStream os = e.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JSONObject();
            }
            return JSON.parseObject(text);
        }
    }

    private static JSONObject answer(String path, JSONObject body) {
        if ("/auth/token/get".equals(path)) {
            if (isBlank(body.getString("appId")) || isBlank(body.getString("groupId"))) {
                return reply("1001", "appId and groupId are required", null);
            }
            String token = "zwy-" + UUID.randomUUID();
            TOKENS.add(token);
            JSONObject data = new JSONObject();
            data.put("token", token);
            return reply("0", "success", data);
        }
        if (!TOKENS.contains(body.getString("token"))) {
            return reply("1002", "token is invalid", null);
        }
        JSONObject p = body.getJSONObject("params");
        if (p == null) {
            p = new JSONObject();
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
                SHOTS.put(key(p) + "|" + p.getString("type"), new Task(p));
                return reply("0", "screenshot task accepted", null);
            case "/auto-tax/tax-company/screenshot/get":
                return screenshotGet(p);
            case "/auto-tax/tax-info/get/data/pdf":
                SEARCH.put(key(p) + "|pdf", new Task(p));
                return reply("0", "pdf task accepted", null);
            case "/auto-tax/tax-info/get/tax/prove":
                SEARCH.put(key(p) + "|prove", new Task(p));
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
            s.put("stateMsg", stateMessage(val));
            list.add(s);
        }
        data.put("stateList", list);
        return reply("0", "success", data);
    }

    private static JSONObject submit(JSONObject p) {
        if (!SAVED.containsKey(key(p))) {
            return reply("2002", "no declaration data saved for " + key(p), null);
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
        states(p).put("debit", new Task(p));
        return reply("0", "debit task accepted", null);
    }

    private static JSONObject taxData(JSONObject p, String kind) {
        Task t = DATA.get(key(p) + "|" + kind);
        if (t == null) {
            return reply("1004", "no " + kind + " task for " + key(p), null);
        }
        if ("2".equals(t.read())) {
            return reply("1003", "processing", null);
        }
        JSONObject row = new JSONObject(true);
        row.put("nsrsbh", p.getString("taxCode"));
        row.put("skssqq", p.getString("periodBegin"));
        row.put("skssqz", p.getString("periodEnd"));
        Task declared = states(p).get("declare");
        if ("history".equals(kind) && declared != null) {
            row.put("sbrq", declared.date);
            row.put("taxAmount", declared.params.getString("amount"));
        } else if ("history".equals(kind)) {
            // declared before this server knew the company: the 15th of the month after the period
            row.put("sbrq", LocalDate.parse(p.getString("periodEnd")).plusMonths(1).withDayOfMonth(15).toString());
            row.put("taxAmount", "0.00");
        } else {
            row.put("sbrq", "");
            row.put("taxAmount", "0.00");
        }
        JSONObject tables = new JSONObject(true);
        JSONArray rows = new JSONArray();
        rows.add(row);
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
        if ("2".equals(t.read())) {
            return reply("7016", "screenshot in progress", null);
        }
        String label = ("2".equals(p.getString("type")) ? "debit " : "declare ") + p.getString("taxCode") + " "
                + p.getString("periodBegin") + "~" + p.getString("periodEnd");
        String name = "zwy-" + p.getString("taxCode") + "-" + p.getString("periodEnd") + "-" + p.getString("type") + ".png";
        JSONObject answer = reply("0", "success", null);
        answer.put("data", ProviderServer.putFile(name, png(label)));
        return answer;
    }

    private static JSONObject searchResult(JSONObject p) {
        String kind = p.getString("type");
        Task t = SEARCH.get(key(p) + "|" + kind);
        if (t == null) {
            return reply("7015", "no " + kind + " task", null);
        }
        if ("2".equals(t.read())) {
            return reply("7016", "search in progress", null);
        }
        String name = "zwy-" + p.getString("taxCode") + "-" + p.getString("periodEnd") + "-" + kind + ".pdf";
        String text = kind + " " + p.getString("taxCode") + " " + p.getString("taxType") + " " + p.getString("periodBegin")
                + "~" + p.getString("periodEnd") + " month " + p.getString("submitMonth");
        JSONObject data = new JSONObject();
        data.put("data", ProviderServer.putFile(name, pdf(text)));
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
        // the approved tax types: one per tax type this company used, VAT when none
        JSONArray list = new JSONArray();
        Set<String> types = ConcurrentHashMap.newKeySet();
        for (Map.Entry<String, Map<String, Task>> e : STATES.entrySet()) {
            if (e.getKey().startsWith(p.getString("taxCode") + "|")) {
                for (Task task : e.getValue().values()) {
                    if (!isBlank(task.params.getString("taxType"))) {
                        types.add(task.params.getString("taxType"));
                    }
                }
            }
        }
        if (types.isEmpty()) {
            types.add("10101");
        }
        JSONObject company = COMPANIES.get(p.getString("taxCode"));
        int year = LocalDate.now().getYear();
        for (String type : types) {
            JSONObject row = new JSONObject(true);
            row.put("zsxm", type);
            row.put("nsqx", "06");
            row.put("yxqq", year + "-01-01");
            row.put("yxqz", year + "-12-31");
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
                png("tax list " + taxCode + " " + submitMonth)));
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
     * What the company must declare in the month: the VAT of the month before, plus every declaration this server
     * received for the company, with its declare and debit state.
     */
    private static List<JSONObject> dueRows(String taxCode, String submitMonth) {
        List<JSONObject> rows = new ArrayList<>();
        LocalDate first = LocalDate.parse(submitMonth + "-01");
        String begin = first.minusMonths(1).toString();
        String end = first.minusDays(1).toString();
        Map<String, JSONObject> byKey = new LinkedHashMap<>();
        byKey.put(taxCode + "|" + begin + "|" + end, row(submitMonth, "10101", begin, end, null, null, first));
        for (Map.Entry<String, Map<String, Task>> e : STATES.entrySet()) {
            String[] k = e.getKey().split("\\|");
            if (k.length == 3 && k[0].equals(taxCode) && e.getValue().containsKey("declare")) {
                Task declare = e.getValue().get("declare");
                String type = declare.params.getString("taxType");
                byKey.put(e.getKey(), row(submitMonth, isBlank(type) ? "10101" : type, k[1], k[2], declare,
                        e.getValue().get("debit"), first));
            }
        }
        rows.addAll(byKey.values());
        return rows;
    }

    private static JSONObject row(String submitMonth, String type, String begin, String end, Task declare, Task debit,
            LocalDate first) {
        boolean declared = declare != null && declare.reads >= 2;
        boolean paid = debit != null && debit.reads >= 2;
        JSONObject row = new JSONObject(true);
        row.put("submitMonth", submitMonth);
        row.put("type", type);
        row.put("taxTypeName", type);
        row.put("zsxm", type);
        row.put("zspm", type + "001");
        row.put("periodBegin", begin);
        row.put("periodEnd", end);
        row.put("declareStatus", declared);
        row.put("debitStatus", paid);
        row.put("ybtse", declare == null ? "0.00" : declare.params.getString("amount"));
        row.put("sbqx", first.withDayOfMonth(15).toString());
        row.put("sbrq", declared ? declare.date : "");
        row.put("jkrq", paid ? debit.date : "");
        row.put("jkqx", first.withDayOfMonth(15).toString());
        return row;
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

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static byte[] png(String text) {
        BufferedImage img = new BufferedImage(480, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 40);
        g.setColor(Color.BLACK);
        g.drawString(text, 8, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF showing the text. */
    private static byte[] pdf(String text) {
        String safe = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 40 780 Td (" + safe + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
