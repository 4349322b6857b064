// Stand-in for the Singapore tax authority's (IRAS) API gateway, reached through host.dispatch.IscApicService:
// CorpPass login (/Authentication/CorpPassAuth and the login page it hands out), the token exchange
// (/Authentication/CorpPassToken: only a code the login page issued gets a token, once) and the
// return submissions (/gst/submitF5F8ReturnCorpPass, /gst/submitF7ReturnCorpPass, /gst/submitformcs_UA). A GST
// submission needs a token whose scope (names joined by '+') names it: GSTF5F8SubCP or GSTF7SubCP; the Form C-S
// submission takes any token this server issued. Answers are computed from the requests; issued codes and tokens are
// kept in static maps.
package host.providers;

import static host.ProviderServer.isBlank;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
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

/**
 * Every answer goes out with HTTP status 200, and a gateway error (httpCode 401, 403 or 404)
 * appears only in the body, whereas the IRAS API gateway sends such an error with the matching
 * HTTP status.
 */
public class IrasHandler implements HttpHandler {

    /** Corporate income tax rate of Form C-S. */
    private static final BigDecimal CIT_RATE = new BigDecimal("0.17");

    private static final AtomicLong SEQ = new AtomicLong(1000);

    /** Issued login codes not yet exchanged. */
    private static final Set<String> CODES = ProviderServer.state(ConcurrentHashMap.newKeySet());

    /** Issued tokens: token -> scope. */
    private static final Map<String, String> TOKENS = ProviderServer.state(new ConcurrentHashMap<>());

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (HttpExchange e = ex) {
            String path = e.getRequestURI().getPath();
            String sub = path.startsWith("/iras") ? path.substring("/iras".length()) : path;
            if (sub.endsWith("/") && sub.length() > 1) {
                sub = sub.substring(0, sub.length() - 1);
            }
            Map<String, String> query = ProviderServer.query(e.getRequestURI().getRawQuery());
            String body = ProviderServer.body(e);
            if ("/corppass/login".equals(sub)) {
                login(e, query);
                return;
            }
            JSONObject answer;
            // Any non-blank client id and secret pass here, unlike the IRAS gateway, which accepts
            // only the id and secret of an app registered with it.
            if (isBlank(e.getRequestHeaders().getFirst("X-IBM-Client-Id"))
                    || isBlank(e.getRequestHeaders().getFirst("X-IBM-Client-Secret"))) {
                answer = httpError("401", "Unauthorized", "Client id or secret missing");
            } else if ("/Authentication/CorpPassAuth".equals(sub)) {
                answer = auth(query);
            } else if ("/Authentication/CorpPassToken".equals(sub)) {
                answer = token(JSON.parseObject(body));
            } else if ("/gst/submitF5F8ReturnCorpPass".equals(sub)) {
                answer = gst(e, JSON.parseObject(body), "F5");
            } else if ("/gst/submitF7ReturnCorpPass".equals(sub)) {
                answer = gst(e, JSON.parseObject(body), "F7");
            } else if ("/gst/submitformcs_UA".equals(sub)) {
                answer = cit(e, JSON.parseObject(body));
            } else {
                answer = httpError("404", "Not Found", "No resource " + sub);
            }
            ProviderServer.send(e, 200, answer.toJSONString());
        }
    }

    /** Login URL: a page of this server that plays the user's CorpPass login. */
    private static JSONObject auth(Map<String, String> q) {
        JSONObject err = required(q, "scope", "callback_url", "state");
        if (err != null) {
            return err;
        }
        String url = ProviderServer.baseUrl() + "/iras/corppass/login?callback_url="
                + URLEncoder.encode(q.get("callback_url"), StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(q.get("scope"), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject();
        data.put("url", url);
        return ok(data);
    }

    /** The login page: issues a code and sends the browser back to the callback with code and state. */
    private static void login(HttpExchange e, Map<String, String> q) throws IOException {
        String callback = q.get("callback_url");
        String state = q.get("state");
        if (isBlank(callback) || isBlank(state)) {
            ProviderServer.send(e, 400, "callback_url and state are required");
            return;
        }
        String code = "code-" + SEQ.incrementAndGet();
        CODES.add(code);
        // The callback URL is used exactly as sent, whereas the IRAS CorpPass login returns only
        // to the callback URL registered for the app.
        String location = callback + (callback.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Location", location);
        e.sendResponseHeaders(302, -1);
    }

    private static JSONObject token(JSONObject req) {
        JSONObject err = required(req == null ? new JSONObject() : req, "scope", "callback_url", "code", "state");
        if (err != null) {
            return err;
        }
        if (!CODES.remove(req.getString("code"))) {
            return httpError("401", "Unauthorized", "Invalid authorization code");
        }
        String token = "token-" + SEQ.incrementAndGet() + "-" + Integer.toHexString(req.getString("code").hashCode());
        TOKENS.put(token, req.getString("scope"));
        JSONObject data = new JSONObject();
        data.put("token", token);
        return ok(data);
    }

    /** GST return: the net GST is the output tax due less the input tax to refund. */
    private static JSONObject gst(HttpExchange e, JSONObject req, String formType) {
        JSONObject err = checkToken(e, "F7".equals(formType) ? "GSTF7SubCP" : "GSTF5F8SubCP");
        if (err != null) {
            return err;
        }
        JSONObject filing = req == null ? null : req.getJSONObject("filingInfo");
        err = required(filing == null ? new JSONObject() : filing, "taxRefNo", "dtPeriodStart", "dtPeriodEnd");
        if (err != null) {
            return err;
        }
        JSONObject taxes = req.getJSONObject("taxes");
        BigDecimal output = amount(taxes, "outputTaxDue");
        BigDecimal input = amount(taxes, "inputTaxRefund");
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        JSONObject info = new JSONObject(new LinkedHashMap<>());
        info.put("taxRefNo", filing.getString("taxRefNo"));
        info.put("formType", formType);
        info.put("dtPeriodStart", filing.getString("dtPeriodStart"));
        info.put("dtPeriodEnd", filing.getString("dtPeriodEnd"));
        data.put("filingInfo", info);
        String ackNo = "ACK" + SEQ.incrementAndGet();
        data.put("ackNo", ackNo);
        data.put("netGSTPaid", output.subtract(input).toPlainString());
        return ok(data);
    }

    /** Form C-S: chargeable income is revenue less deductible expenses (not below 0), taxed at 17%. */
    private static JSONObject cit(HttpExchange e, JSONObject req) {
        JSONObject err = checkToken(e, null);
        if (err != null) {
            return err;
        }
        JSONObject filing = req == null ? null : req.getJSONObject("filingInfo");
        err = required(filing == null ? new JSONObject() : filing, "taxRefNo", "ya");
        if (err != null) {
            return err;
        }
        JSONObject form = req.getJSONObject("dataFormCS");
        BigDecimal income = amount(form, "totalRevenue").subtract(amount(form, "totalDeductibleExpenses")).max(BigDecimal.ZERO);
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("taxRefNo", filing.getString("taxRefNo"));
        data.put("ya", filing.getString("ya"));
        String ackNo = "ACK" + SEQ.incrementAndGet();
        data.put("ackNo", ackNo);
        data.put("chargeableIncome", income.toPlainString());
        // Tax payable is a flat 17% of chargeable income, whereas Singapore's Form C-S computation
        // first takes off the partial or start-up tax exemption on the first part of chargeable
        // income.
        data.put("taxPayable", income.multiply(CIT_RATE).setScale(2, RoundingMode.HALF_UP).toPlainString());
        return ok(data);
    }

    private static JSONObject checkToken(HttpExchange e, String scope) {
        String token = e.getRequestHeaders().getFirst("access_token");
        if (isBlank(token) || !TOKENS.containsKey(token)) {
            return httpError("401", "Unauthorized", "Invalid access token");
        }
        if (scope != null && !Arrays.asList(TOKENS.get(token).split("[+ ]")).contains(scope)) {
            return httpError("403", "Forbidden", "The access token's scope " + TOKENS.get(token) + " does not include " + scope);
        }
        return null;
    }

    private static BigDecimal amount(JSONObject obj, String key) {
        String v = obj == null ? null : obj.getString(key);
        return isBlank(v) ? BigDecimal.ZERO : new BigDecimal(v.trim());
    }

    /** Error answer (returnCode 30) naming each missing field, or null when all are given. */
    private static JSONObject required(Map<String, ?> values, String... keys) {
        JSONArray fields = new JSONArray();
        for (String k : keys) {
            Object v = values.get(k);
            if (v == null || v.toString().trim().isEmpty()) {
                JSONObject f = new JSONObject();
                f.put("field", k);
                f.put("message", "is required");
                fields.add(f);
            }
        }
        if (fields.isEmpty()) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("messageCode", "850301");
        info.put("message", "Arguments Error");
        info.put("fieldInfoList", fields);
        JSONObject r = new JSONObject();
        r.put("returnCode", "30");
        r.put("info", info);
        return r;
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject r = new JSONObject();
        r.put("returnCode", "10");
        r.put("data", data);
        return r;
    }

    private static JSONObject httpError(String code, String message, String more) {
        JSONObject r = new JSONObject();
        r.put("httpCode", code);
        r.put("httpMessage", message);
        r.put("moreInformation", more);
        return r;
    }
}
