// Stand-in for the e-tax bureau's direct-connection gateway (gxsj): POST /gxsj/{service} with the JSON envelope
// {appid, service, tranSeq, timestamp, identification, params, bizContent, sign}; answers {code, errorCode, message,
// bizContent} with taxML bodies. The bureau's ledger (declarations, payments, vouchers) is the H2 table gxsj_task, so a
// run file can seed what the bureau already holds ("tables": {"gxsj_task": [...]}) and every run starts from its own data.
// The year evaluation and the credit are read from that ledger: the filed declarations (of the year, or up to the end of
// the month), how many were paid, the tax due, paid and owed, and a score of 100 less 10 per filed declaration left
// unpaid and 5 per cancelled one (grade A from 90, B from 70, C from 40, else D; M with no filed declaration). The
// declare-init answer lists the tax items the taxpayer files, whether the period is filed and the tax of its last filing.
package host.providers;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;
import host.Sql;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.GxdzsjResponseHelper;

public class GxsjHandler implements HttpHandler {

    /** One row per task the bureau holds: fservice declare | pay | voucher; fstate accepted | done | failed | cancelled. */
    private static final String TABLE = "CREATE TABLE IF NOT EXISTS gxsj_task (fseq VARCHAR(64), fservice VARCHAR(20),"
            + " fnsrsbh VARCHAR(50), fskssqq VARCHAR(10), fskssqz VARCHAR(10), fstate VARCHAR(20), fpzxh VARCHAR(64),"
            + " fzsxmdm VARCHAR(10), fyzpzzldm VARCHAR(20), fybtse VARCHAR(30), fref VARCHAR(64))";

    private static final String[] COLS = {"fseq", "fservice", "fnsrsbh", "fskssqq", "fskssqz", "fstate", "fpzxh",
            "fzsxmdm", "fyzpzzldm", "fybtse", "fref"};

    public GxsjHandler() {
        try (Statement st = Sql.connection().createStatement()) {
            st.execute(TABLE);
        } catch (SQLException e) {
            throw new IllegalStateException("gxsj_task: " + e.getMessage(), e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            String service = path.substring(path.lastIndexOf('/') + 1);
            JSONObject req = ProviderServer.jsonBody(ex);
            JSONObject p = req.getJSONObject("params");
            if (p == null) {
                p = new JSONObject();
            }
            synchronized (GxsjHandler.class) {
                answer = answer(service, req, p);
            }
        } catch (Exception e) {
            answer = reply("1", null, String.valueOf(e.getMessage()), null);
        }
        ProviderServer.send(ex, 200, answer.toJSONString());
    }

    private JSONObject answer(String service, JSONObject req, JSONObject p) throws Exception {
        String nsrsbh = p.getString("nsrsbh");
        switch (service) {
            case "declare":
                return declare(req.getString("tranSeq"), nsrsbh, req.getString("bizContent"));
            case "queryDeclareStatusByRequestId":
                return statusByRequest(p.getString("requestId"));
            case "queryDeclareStatusByPeriod":
                return statusByPeriod(nsrsbh, p.getString("skssqq"), p.getString("skssqz"));
            case "cancellation":
                return cancel(p.getString("sbuuid"));
            case "queryPayInfo":
                return payInfo(nsrsbh, p.getString("skssqq"), p.getString("skssqz"), p.getString("zsxmDm"));
            case "pay":
                return pay(req.getString("tranSeq"), nsrsbh, p.getString("sfxyh"), p.getJSONArray("yjsfxx"));
            case "issueVoucher":
                return issueVoucher(req.getString("tranSeq"), nsrsbh, p.getString("dzsphm"));
            case "queryVoucher":
                return queryVoucher(nsrsbh, p.getString("wszmuuid"));
            case "queryTodo":
                return todo(nsrsbh);
            case "queryYearEvaluation":
                return evaluation(nsrsbh, p.getString("year") + "-01-01", p.getString("year") + "-12-31");
            case "queryCredit":
                return evaluation(nsrsbh, "", YearMonth.of(p.getIntValue("year"), p.getIntValue("month"))
                        .atEndOfMonth().toString());
            case "queryDeclareInit":
                return declareInit(nsrsbh, p.getString("skssqq"), p.getString("skssqz"));
            default:
                return reply("1", null, "unknown service " + service, null);
        }
    }

    /** Accepts the declaration; its period, tax item and amount are read from the taxML sent. */
    private JSONObject declare(String tranSeq, String nsrsbh, String xml) throws Exception {
        Element root = GxdzsjResponseHelper.parseRoot(xml);
        String qq = root == null ? null : GxdzsjResponseHelper.findText(root, "skssqq");
        String qz = root == null ? null : GxdzsjResponseHelper.findText(root, "skssqz");
        if (qq == null || qz == null) {
            return reply("0", "1", "申报报文缺少所属期", null);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("fseq", tranSeq);
        row.put("fservice", "declare");
        row.put("fnsrsbh", nsrsbh);
        row.put("fskssqq", qq);
        row.put("fskssqz", qz);
        row.put("fstate", "accepted");
        row.put("fpzxh", "PZ" + tranSeq.substring(0, Math.min(16, tranSeq.length())));
        row.put("fzsxmdm", GxdzsjResponseHelper.findText(root, "zsxmDm"));
        row.put("fyzpzzldm", GxdzsjResponseHelper.findText(root, "yzpzzlDm"));
        row.put("fybtse", GxdzsjResponseHelper.findText(root, "ybtse"));
        insert(row);
        return reply("0", "2", "申报已受理", "<taxML><returnBz>1</returnBz><tranSeq>" + tranSeq + "</tranSeq></taxML>");
    }

    /** The first status query of an accepted declaration finishes it. */
    private JSONObject statusByRequest(String requestId) throws SQLException {
        List<Map<String, String>> rows = select("fservice = 'declare' and fseq = ?", requestId);
        if (rows.isEmpty()) {
            return reply("0", null, null, "无申报记录");
        }
        Map<String, String> row = rows.get(0);
        if ("accepted".equals(row.get("fstate"))) {
            update("fstate = 'done'", "fseq = ?", requestId);
            row.put("fstate", "done");
        }
        String code;
        String name;
        switch (row.get("fstate")) {
            case "done":
                code = "2";
                name = "申报成功";
                break;
            case "cancelled":
                code = "4";
                name = "申报已作废";
                break;
            default:
                code = "3";
                name = "申报失败";
                break;
        }
        return reply("0", null, null, "<taxML><code>" + code + "</code><codeName>" + name + "</codeName><message>"
                + "应征凭证序号" + row.get("fpzxh") + "</message></taxML>");
    }

    private JSONObject statusByPeriod(String nsrsbh, String qq, String qz) throws SQLException {
        List<Map<String, String>> rows = select("fservice = 'declare' and fnsrsbh = ? and fskssqq = ? and fskssqz = ?",
                nsrsbh, qq, qz);
        StringBuilder grid = new StringBuilder();
        for (Map<String, String> row : rows) {
            if ("accepted".equals(row.get("fstate"))) {
                return reply("0", null, null, "<taxML><message>申报处理中</message></taxML>");
            }
            if ("done".equals(row.get("fstate"))) {
                grid.append("<sbxxGridlb><pzxh>").append(row.get("fpzxh")).append("</pzxh><sbuuid>").append(row.get("fseq"))
                        .append("</sbuuid><yzpzzlDm>").append(nz(row.get("fyzpzzldm"))).append("</yzpzzlDm><zsxmDm>")
                        .append(nz(row.get("fzsxmdm"))).append("</zsxmDm><skssqq>").append(qq).append("</skssqq><skssqz>")
                        .append(qz).append("</skssqz><ybtse>").append(nz(row.get("fybtse"))).append("</ybtse></sbxxGridlb>");
            }
        }
        if (grid.length() == 0) {
            return reply("0", null, null, "<taxML><message>无申报记录</message></taxML>");
        }
        return reply("0", null, null, "<taxML><sbxxGrid>" + grid + "</sbxxGrid></taxML>");
    }

    private JSONObject cancel(String sbuuid) throws SQLException {
        List<Map<String, String>> rows = select("fservice = 'declare' and fstate = 'done' and fseq = ?", sbuuid);
        if (rows.isEmpty()) {
            return reply("0", null, null, "<taxML><SBSaveReturnVO><returnBz>0</returnBz><mesg>未找到可作废的申报记录</mesg>"
                    + "</SBSaveReturnVO></taxML>");
        }
        if (!select("fservice = 'pay' and fstate = 'done' and fpzxh = ?", rows.get(0).get("fpzxh")).isEmpty()) {
            return reply("0", null, null, "<taxML><SBSaveReturnVO><returnBz>0</returnBz><mesg>已缴款的申报不能作废</mesg>"
                    + "</SBSaveReturnVO></taxML>");
        }
        update("fstate = 'cancelled'", "fseq = ?", sbuuid);
        return reply("0", null, null, "<taxML><SBSaveReturnVO><returnBz>1</returnBz><mesg>作废成功</mesg></SBSaveReturnVO></taxML>");
    }

    /** Tax due of the period's filed declarations, with the state of their payment. */
    private JSONObject payInfo(String nsrsbh, String qq, String qz, String zsxmDm) throws SQLException {
        StringBuilder grid = new StringBuilder();
        for (Map<String, String> row : select("fservice = 'declare' and fstate = 'done' and fnsrsbh = ? and fskssqq = ?"
                + " and fskssqz = ?", nsrsbh, qq, qz)) {
            if (zsxmDm != null && row.get("fzsxmdm") != null && !zsxmDm.equals(row.get("fzsxmdm"))) {
                continue;
            }
            List<Map<String, String>> pays = select("fservice = 'pay' and fpzxh = ?", row.get("fpzxh"));
            Map<String, String> pay = pays.isEmpty() ? null : pays.get(pays.size() - 1);
            String status = pay == null ? "0" : "done".equals(pay.get("fstate")) ? "2" : "failed".equals(pay.get("fstate")) ? "3" : "1";
            grid.append("<yjsfxxGridlb><yzpzxh>").append(row.get("fpzxh")).append("</yzpzxh><yzpzmxxh>1</yzpzmxxh><zsxmDm>")
                    .append(nz(row.get("fzsxmdm"))).append("</zsxmDm><zsxmmc>").append(nz(row.get("fzsxmdm")))
                    .append("</zsxmmc><zspmDm></zspmDm><zspmmc></zspmmc><skssqq>").append(qq).append("</skssqq><skssqz>").append(qz)
                    .append("</skssqz><ybtse>").append(nz(row.get("fybtse"))).append("</ybtse><kkje>")
                    .append("2".equals(status) ? nz(row.get("fybtse")) : "0").append("</kkje><jkzt>").append("2".equals(status) ? "1" : "0")
                    .append("</jkzt><status>").append(status).append("</status><message></message><dzsphm>")
                    .append(pay == null ? "" : pay.get("fseq")).append("</dzsphm></yjsfxxGridlb>");
        }
        if (grid.length() == 0) {
            return reply("0", null, null, "当前纳税人无缴款信息");
        }
        return reply("0", null, null, "<taxML><yjsfxxGrid>" + grid + "</yjsfxxGrid></taxML>");
    }

    /** Debits every item sent, against the filed declaration of its voucher number and for its amount due. */
    private JSONObject pay(String tranSeq, String nsrsbh, String sfxyh, JSONArray items) throws SQLException {
        if (sfxyh == null || sfxyh.isEmpty()) {
            return reply("0", null, null, "<taxML><kkfhDm>003</kkfhDm><kkfhmc>三方协议不存在</kkfhmc></taxML>");
        }
        List<Map<String, String>> due = new ArrayList<>();
        for (Object o : items == null ? new JSONArray() : items) {
            JSONObject item = (JSONObject) o;
            List<Map<String, String>> rows = select("fservice = 'declare' and fstate = 'done' and fnsrsbh = ? and fpzxh = ?",
                    nsrsbh, item.getString("yzpzxh"));
            if (rows.isEmpty() || !same(rows.get(0).get("fybtse"), item.getString("ybtse"))) {
                return reply("0", null, null, "<taxML><kkfhDm>004</kkfhDm><kkfhmc>应征凭证" + item.getString("yzpzxh")
                        + "不存在或金额不符</kkfhmc></taxML>");
            }
            due.add(rows.get(0));
        }
        for (Map<String, String> d : due) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("fseq", tranSeq);
            row.put("fservice", "pay");
            row.put("fnsrsbh", nsrsbh);
            row.put("fskssqq", d.get("fskssqq"));
            row.put("fskssqz", d.get("fskssqz"));
            row.put("fstate", "done");
            row.put("fpzxh", d.get("fpzxh"));
            row.put("fzsxmdm", d.get("fzsxmdm"));
            row.put("fybtse", d.get("fybtse"));
            insert(row);
        }
        return reply("0", null, null, "<taxML><kkfhDm>000</kkfhDm><kkfhmc>扣款成功</kkfhmc></taxML>");
    }

    /** Issues the e-voucher of a payment once; a payment already issued (or unknown) has nothing left to issue. */
    private JSONObject issueVoucher(String uuid, String nsrsbh, String dzsphm) throws SQLException {
        List<Map<String, String>> pays = select("fservice = 'pay' and fstate = 'done' and fnsrsbh = ? and fseq = ?", nsrsbh, dzsphm);
        if (pays.isEmpty() || !select("fservice = 'voucher' and fref = ?", dzsphm).isEmpty()) {
            return reply("1", null, "查询不到未转开的税款信息。", null);
        }
        Map<String, String> pay = pays.get(0);
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> p : pays) {
            total = total.add(new BigDecimal(p.get("fybtse") == null || p.get("fybtse").isEmpty() ? "0" : p.get("fybtse")));
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("fseq", uuid);
        row.put("fservice", "voucher");
        row.put("fnsrsbh", nsrsbh);
        row.put("fskssqq", pay.get("fskssqq"));
        row.put("fskssqz", pay.get("fskssqz"));
        row.put("fstate", "done");
        row.put("fpzxh", pay.get("fpzxh"));
        row.put("fybtse", total.toPlainString());
        row.put("fref", dzsphm);
        insert(row);
        return reply("0", null, null, voucher(row));
    }

    private JSONObject queryVoucher(String nsrsbh, String wszmuuid) throws SQLException {
        List<Map<String, String>> rows = select("fservice = 'voucher' and fnsrsbh = ? and fseq = ?", nsrsbh, wszmuuid);
        if (rows.isEmpty()) {
            return reply("0", null, null, "<taxML><message>未查询到电子凭证</message></taxML>");
        }
        return reply("0", null, null, voucher(rows.get(0)));
    }

    private static String voucher(Map<String, String> row) {
        String fileName = "wszm-" + row.get("fseq") + ".pdf";
        String content = "taxpayer " + row.get("fnsrsbh") + " period " + row.get("fskssqq") + "~" + row.get("fskssqz")
                + " paid " + row.get("fybtse") + " payment " + row.get("fref");
        String url = ProviderServer.putFile(fileName, ProviderServer.pdf(content));
        return "<taxML><wszmuuid>" + row.get("fseq") + "</wszmuuid><fileuuid>" + row.get("fseq") + "</fileuuid><dzsphm>"
                + row.get("fref") + "</dzsphm><fileName>" + fileName + "</fileName><fileUrl>" + url.replace("&", "&amp;")
                + "</fileUrl></taxML>";
    }

    /** The taxpayer's open items: declarations still processing and filed declarations not paid. */
    private JSONObject todo(String nsrsbh) throws SQLException {
        StringBuilder grid = new StringBuilder();
        for (Map<String, String> row : select("fservice = 'declare' and fnsrsbh = ?", nsrsbh)) {
            String item = null;
            if ("accepted".equals(row.get("fstate"))) {
                item = "申报处理中";
            } else if ("done".equals(row.get("fstate")) && select("fservice = 'pay' and fstate = 'done' and fpzxh = ?",
                    row.get("fpzxh")).isEmpty()) {
                item = "待缴款";
            }
            if (item != null) {
                grid.append("<dbsxGridlb><sxmc>").append(item).append("</sxmc><zsxmDm>").append(nz(row.get("fzsxmdm")))
                        .append("</zsxmDm><skssqq>").append(row.get("fskssqq")).append("</skssqq><skssqz>")
                        .append(row.get("fskssqz")).append("</skssqz><ybtse>").append(nz(row.get("fybtse")))
                        .append("</ybtse></dbsxGridlb>");
            }
        }
        return reply("0", null, null, "<taxML><nsrsbh>" + nsrsbh + "</nsrsbh><dbsxGrid>" + grid + "</dbsxGrid></taxML>");
    }

    /** The taxpayer's filed declarations of the periods ending from..to, their payment, and the score they give. */
    private JSONObject evaluation(String nsrsbh, String from, String to) throws SQLException {
        int filed = 0;
        int paid = 0;
        int cancelled = 0;
        BigDecimal due = BigDecimal.ZERO;
        BigDecimal paidTax = BigDecimal.ZERO;
        for (Map<String, String> row : select("fservice = 'declare' and fnsrsbh = ? and fskssqz >= ? and fskssqz <= ?",
                nsrsbh, from, to)) {
            if ("cancelled".equals(row.get("fstate"))) {
                cancelled++;
            } else if ("done".equals(row.get("fstate"))) {
                filed++;
                BigDecimal tax = new BigDecimal(row.get("fybtse") == null || row.get("fybtse").isEmpty() ? "0" : row.get("fybtse"));
                due = due.add(tax);
                if (!select("fservice = 'pay' and fstate = 'done' and fpzxh = ?", row.get("fpzxh")).isEmpty()) {
                    paid++;
                    paidTax = paidTax.add(tax);
                }
            }
        }
        int score = Math.max(0, 100 - 10 * (filed - paid) - 5 * cancelled);
        String grade = filed == 0 ? "M" : score >= 90 ? "A" : score >= 70 ? "B" : score >= 40 ? "C" : "D";
        return reply("0", null, null, "<taxML><nsrsbh>" + nsrsbh + "</nsrsbh><qsrq>" + from + "</qsrq><zzrq>" + to
                + "</zzrq><sbcs>" + filed + "</sbcs><jkcs>" + paid + "</jkcs><zfcs>" + cancelled + "</zfcs><ybtse>"
                + due.toPlainString() + "</ybtse><yjse>" + paidTax.toPlainString() + "</yjse><qsje>"
                + due.subtract(paidTax).toPlainString() + "</qsje><pjfs>" + score + "</pjfs><xydj>" + grade + "</xydj></taxML>");
    }

    /** For each tax item the taxpayer files: whether the period is filed, and the tax of its last filing before it. */
    private JSONObject declareInit(String nsrsbh, String qq, String qz) throws SQLException {
        Map<String, String[]> items = new LinkedHashMap<>();
        for (Map<String, String> row : select("fservice = 'declare' and fstate = 'done' and fnsrsbh = ? order by fskssqz", nsrsbh)) {
            String[] item = items.computeIfAbsent(nz(row.get("fzsxmdm")), k -> new String[] {row.get("fyzpzzldm"), "N", ""});
            if (row.get("fskssqq").equals(qq) && row.get("fskssqz").equals(qz)) {
                item[1] = "Y";
            } else if (row.get("fskssqz").compareTo(qq) < 0) {
                item[2] = nz(row.get("fybtse"));
            }
        }
        StringBuilder grid = new StringBuilder();
        for (Map.Entry<String, String[]> e : items.entrySet()) {
            grid.append("<sbxxGridlb><zsxmDm>").append(e.getKey()).append("</zsxmDm><yzpzzlDm>").append(nz(e.getValue()[0]))
                    .append("</yzpzzlDm><skssqq>").append(qq).append("</skssqq><skssqz>").append(qz).append("</skssqz><sbbz>")
                    .append(e.getValue()[1]).append("</sbbz><sqybtse>").append(e.getValue()[2]).append("</sqybtse></sbxxGridlb>");
        }
        return reply("0", null, null, "<taxML><nsrsbh>" + nsrsbh + "</nsrsbh><sbxxGrid>" + grid + "</sbxxGrid></taxML>");
    }

    // ---- helpers ------------------------------------------------------------------------------------------

    private static JSONObject reply(String code, String errorCode, String message, String bizContent) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("errorCode", errorCode);
        r.put("message", message);
        r.put("bizContent", bizContent);
        return r;
    }

    private static boolean same(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static void insert(Map<String, String> row) throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String c : row.keySet()) {
            cols.append(cols.length() == 0 ? "" : ",").append(c);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = Sql.connection().prepareStatement("INSERT INTO gxsj_task (" + cols + ") VALUES (" + marks + ")")) {
            int i = 1;
            for (String v : row.values()) {
                ps.setString(i++, v);
            }
            ps.executeUpdate();
        }
    }

    private static void update(String set, String where, String arg) throws SQLException {
        try (PreparedStatement ps = Sql.connection().prepareStatement("UPDATE gxsj_task SET " + set + " WHERE " + where)) {
            ps.setString(1, arg);
            ps.executeUpdate();
        }
    }

    private static List<Map<String, String>> select(String where, String... args) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        Connection c = Sql.connection();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + String.join(",", COLS) + " FROM gxsj_task WHERE " + where)) {
            for (int i = 0; i < args.length; i++) {
                ps.setString(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (String col : COLS) {
                        row.put(col, rs.getString(col));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
