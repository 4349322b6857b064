// Stand-in for the XN customs open-API server (export customs declarations, 报关单), under /xn.
// Wire shape: see com.xunoi.openapi.sdk.client.EncryptClient. POST /xn/<api name>, body {"app_key", "data"} where data
// is the URL-encoded JSON of the business request; answer {"code":"0","msg","data":{"code":"1000","msg","data":...}}.
//
// The app_key is the company's account; a request without one is refused. Declarations are computed, not stored: the
// company K has one export declaration per calendar day D, with cusCiqNo "XN" + K + "-" + yyyyMMdd(D), entryId "E" + K
// + "-" + yyyyMMdd(D), ddate (declared) D, iedate (exported) D + 1, updatetime D + 2, cusDecStatus "10" (concluded)
// when the day of month is odd, else "7", and goods named after K and D.
// queryBgdDyCkPageList lists those whose date picked by the request (updatetimeks/js, ddateks/js or iedateks/js,
// yyyy-MM-dd, both ends included) is in range, filtered by cusdecstatus and entryid when given, ordered by day,
// cut into pages by pageNum (1-based) and pageSize. Without a date range only an entryid request lists anything.
// queryBgdDyCk answers the detail of one of the company's cusciqno as a one-element array; any other gives "1001".
package host.providers;

import static host.ProviderServer.isBlank;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;

public class XnHandler implements HttpHandler {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter NO = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String PREFIX = "XN";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            String api = path.substring(path.lastIndexOf('/') + 1);
            JSONObject params = ProviderServer.jsonBody(ex);
            String data = params.getString("data");
            JSONObject req = data == null ? new JSONObject()
                    : JSON.parseObject(URLDecoder.decode(data, StandardCharsets.UTF_8));
            String company = params.getString("app_key");
            JSONObject business;
            if (isBlank(company)) {
                business = result("1001", "app_key is required", null);
            } else if ("queryBgdDyCkPageList".equals(api)) {
                business = pageList(company, req);
            } else if ("queryBgdDyCk".equals(api)) {
                business = detail(company, req.getString("cusciqno"));
            } else {
                business = result("1002", "unknown api " + api, null);
            }
            answer = new JSONObject();
            answer.put("code", "0");
            answer.put("msg", "ok");
            answer.put("data", business.toJSONString());
        } catch (RuntimeException e) {
            answer = new JSONObject();
            answer.put("code", "-1");
            answer.put("msg", String.valueOf(e.getMessage()));
        }
        ProviderServer.send(ex, 200, answer.toJSONString());
    }

    private static JSONObject pageList(String company, JSONObject req) {
        int pageNum = req.getIntValue("pageNum");
        int pageSize = req.getIntValue("pageSize");
        if (pageNum < 1 || pageSize < 1) {
            return result("1001", "pageNum and pageSize must be positive", null);
        }
        String dateField = null;
        LocalDate from = null;
        LocalDate to = null;
        for (String field : new String[] {"updatetime", "ddate", "iedate"}) {
            if (req.containsKey(field + "ks") || req.containsKey(field + "js")) {
                dateField = field;
                from = day(req.getString(field + "ks"));
                to = day(req.getString(field + "js"));
            }
        }
        String status = req.getString("cusdecstatus");
        String entryId = req.getString("entryid");
        JSONArray all = new JSONArray();
        if (dateField != null) {
            if (from == null || to == null) {
                return result("1001", "date range incomplete", null);
            }
            // the declaration day D whose chosen date falls on d is d minus the field's shift
            int shift = "iedate".equals(dateField) ? 1 : "updatetime".equals(dateField) ? 2 : 0;
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                addIfMatches(all, company, d.minusDays(shift), status, entryId);
            }
        } else if (entryId != null) {
            LocalDate d = day(company, "E", entryId);
            if (d != null) {
                addIfMatches(all, company, d, status, entryId);
            }
        }
        JSONArray page = new JSONArray();
        long start = (long) (pageNum - 1) * pageSize;
        for (long i = start; i < all.size() && i < start + pageSize; i++) {
            page.add(all.get((int) i));
        }
        JSONObject data = new JSONObject();
        data.put("total", all.size());
        data.put("pageNum", pageNum);
        data.put("pageSize", pageSize);
        data.put("list", page);
        return result("1000", "success", data);
    }

    private static void addIfMatches(JSONArray list, String company, LocalDate d, String status, String entryId) {
        JSONObject item = item(company, d);
        if (status != null && !status.equals(item.getString("cusDecStatus"))) {
            return;
        }
        if (entryId != null && !entryId.equals(item.getString("entryId"))) {
            return;
        }
        list.add(item);
    }

    private static JSONObject detail(String company, String cusCiqNo) {
        LocalDate d = day(company, PREFIX, cusCiqNo);
        if (d == null) {
            return result("1001", "no declaration " + cusCiqNo, null);
        }
        JSONObject head = item(company, d);
        head.put("updatetime", DAY.format(d.plusDays(2)));
        JSONObject goods = new JSONObject();
        goods.put("gNo", 1);
        goods.put("gName", "goods of " + company + " " + NO.format(d));
        goods.put("gQty", d.getDayOfMonth());
        goods.put("declPrice", 100);
        goods.put("declTotal", d.getDayOfMonth() * 100);
        goods.put("tradeCurr", "USD");
        JSONArray list = new JSONArray();
        list.add(goods);
        head.put("goodsList", list);
        JSONArray data = new JSONArray();
        data.add(head);
        return result("1000", "success", data);
    }

    private static JSONObject item(String company, LocalDate d) {
        String no = company + "-" + NO.format(d);
        JSONObject item = new JSONObject(true);
        item.put("id", no);
        item.put("cusCiqNo", PREFIX + no);
        item.put("entryId", "E" + no);
        item.put("ddate", DAY.format(d));
        item.put("iedate", DAY.format(d.plusDays(1)));
        item.put("cusDecStatus", d.getDayOfMonth() % 2 == 1 ? "10" : "7");
        return item;
    }

    private static LocalDate day(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text, DAY);
    }

    /** The day of the company's number prefix + company + "-" + yyyyMMdd, or null for a number not of the company. */
    private static LocalDate day(String company, String prefix, String no) {
        String own = prefix + company + "-";
        try {
            return no != null && no.startsWith(own) ? LocalDate.parse(no.substring(own.length()), NO) : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static JSONObject result(String code, String msg, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data);
        return r;
    }
}
