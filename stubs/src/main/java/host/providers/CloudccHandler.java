// Stand-in for the cloudcc (servyou) server: org and user init under /servyou.
// Every request carries the signed query AccessKeyID, SignatureNonce, TimeStamp, Version, Signature: the server checks
// Signature (Base64 HMAC-MD5 of the other parameters, name-sorted and URL-encoded, keyed with the MD5 hex of the access
// password) against the access id and password the settings hold (cloudcc_access_id, cloudcc_access_password), and
// refuses (Code 401) another id or a wrong signature. An OrgId or UserId a request names must be one this server issued.
package host.providers;

import static host.ProviderServer.isBlank;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import host.ProviderServer;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class CloudccHandler implements HttpHandler {

    /** cloudcc org id -> tax number of the org it stands for. */
    private static final Map<String, String> ORGS = ProviderServer.state(new ConcurrentHashMap<>());
    /** cloudcc user id -> user name. */
    private static final Map<String, String> USERS = ProviderServer.state(new ConcurrentHashMap<>());

    @Override
    public void handle(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath();
        JSONObject body = ProviderServer.jsonBody(e);
        Map<String, Object> answer;
        if (!signed(e.getRequestURI().getRawQuery())) {
            answer = answer(401, "AccessKeyID unknown or Signature invalid");
        } else if ("/servyou/orgService/orgInit".equals(path)) {
            answer = orgInit(body);
        } else if ("/servyou/userService/userInit".equals(path)) {
            answer = userInit(body);
        } else {
            ProviderServer.send(e, 404, "");
            return;
        }
        ProviderServer.send(e, 200, JSON.toJSONString(answer));
    }

    private static boolean signed(String rawQuery) {
        Map<String, String> q = new TreeMap<>(ProviderServer.query(rawQuery));
        String signature = q.remove("Signature");
        Map<String, String> settings = CommonInfoUtil.getCommonConfigInfo();
        String password = settings.get("cloudcc_access_password");
        if (signature == null || password == null || !Objects.equals(q.get("AccessKeyID"), settings.get("cloudcc_access_id"))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> p : q.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        try {
            StringBuilder secret = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                secret.append(String.format("%02x", b & 0xff));
            }
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(secret.toString().getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return signature.equals(Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the org (or updates the one named by OrgId) and answers its cloudcc org id. */
    private static Map<String, Object> orgInit(JSONObject body) {
        String groupId = body.getString("GroupId");
        String name = body.getString("OrgName");
        String taxNum = body.getString("OrgTaxNum");
        if (isBlank(groupId)) {
            return answer(400, "GroupId is empty");
        }
        if (isBlank(name) || isBlank(taxNum)) {
            return answer(400, "org '" + (name == null ? "" : name) + "' refused: OrgName and OrgTaxNum are required");
        }
        String orgId = body.getString("OrgId");
        boolean update = !isBlank(orgId);
        if (!update) {
            orgId = groupId + "-" + taxNum;
        } else if (!ORGS.containsKey(orgId)) {
            return answer(400, "org '" + name + "' refused: OrgId " + orgId + " was never issued");
        }
        ORGS.put(orgId, taxNum);
        Map<String, Object> out = answer(200, "org " + name + " (" + taxNum + ") " + (update ? "updated" : "initialised") + " as " + orgId);
        out.put("orgId", orgId);
        return out;
    }

    /** Registers the user (or updates the one named by UserId) and answers its cloudcc user id. */
    private static Map<String, Object> userInit(JSONObject body) {
        String groupId = body.getString("GroupId");
        String userName = body.getString("UserName");
        if (isBlank(groupId)) {
            return answer(400, "GroupId is empty");
        }
        if (isBlank(userName)) {
            return answer(400, "user refused: UserName is required");
        }
        String userId = body.getString("UserId");
        boolean update = !isBlank(userId);
        if (!update) {
            userId = groupId + "-" + userName;
        } else if (!USERS.containsKey(userId)) {
            return answer(400, "user " + userName + " refused: UserId " + userId + " was never issued");
        }
        USERS.put(userId, userName);
        Map<String, Object> out = answer(200, "user " + userName + " " + (update ? "updated" : "initialised") + " as " + userId);
        out.put("userId", userId);
        return out;
    }

    private static Map<String, Object> answer(int code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Code", code);
        out.put("Message", message);
        return out;
    }
}
