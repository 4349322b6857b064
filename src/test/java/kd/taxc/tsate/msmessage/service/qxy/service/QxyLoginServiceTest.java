package kd.taxc.tsate.msmessage.service.qxy.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.ProviderServer;
import host.Run;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The qxy login and phone-number services: number bindings (runs/qxy-sjhm-bind.json) and the SMS steps of a login
 * and of adding a number to an account (runs/qxy-login.json); the code is read from the phone's inbox.
 */
class QxyLoginServiceTest {

    private static Object run(String name) throws Exception {
        return Run.run(Files.readString(Path.of("runs/" + name + ".json"))).result;
    }

    /** The last SMS the phone got: {taskId, smsCode}. */
    private static JSONObject sms(String phone) throws Exception {
        HttpRequest get = HttpRequest.newBuilder(URI.create(ProviderServer.baseUrl() + "/files/sms-" + phone + ".json")).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Bound, moved, unbound; a number is unbound or moved only from the number it is bound to. */
    @Test
    void bindings() throws Exception {
        assertTrue(((TaxResult<?>) run("qxy-sjhm-bind")).isSuccess());
        assertFalse(QxyLoginService.unbindXh("17000000001", "13800000002").isSuccess());
        assertTrue(QxyLoginService.bindXh("17000000001", "13800000003").isSuccess());
        assertFalse(QxyLoginService.bindXh("17000000001", "13800000004").isSuccess());
        assertFalse(QxyLoginService.updateXh("13800000001", "13800000004", "17000000001").isSuccess());
        assertTrue(QxyLoginService.unbindXh("17000000001", "13800000003").isSuccess());
    }

    /** The login's cookie and the number added; a wrong code, a used or unknown task, an unknown account or company fail. */
    @Test
    void login() throws Exception {
        TaxResult<?> login = (TaxResult<?>) run("qxy-login");
        assertTrue(login.isSuccess());
        JSONObject done = (JSONObject) JSON.toJSON(login.getData());
        String taskId = done.getString("taskId");
        assertTrue(done.getJSONObject("originData").getString("cookie").length() > 0);
        assertFalse(QxyLoginService.pushsms(taskId, sms("13800000001").getString("smsCode")).isSuccess());
        assertFalse(QxyLoginService.pushsms("etaxcookie-1", "000000").isSuccess());

        String account = EntityStore.rows("tsate_qxy_account").get(1).getString("accountid");
        assertTrue(QxyLoginService.addSjhmApply("1301", account, "13900000004").isSuccess());
        JSONObject code = sms("13900000004");
        String wrong = "000000".equals(code.getString("smsCode")) ? "000001" : "000000";
        assertFalse(QxyLoginService.addSjhmDo(code.getString("taskId"), wrong, "13900000004").isSuccess());
        assertFalse(QxyLoginService.addSjhmDo(code.getString("taskId"), code.getString("smsCode"), "13900000005").isSuccess());
        assertTrue(QxyLoginService.addSjhmDo(code.getString("taskId"), code.getString("smsCode"), "13900000004").isSuccess());
        assertFalse(QxyLoginService.addSjhmApply("1302", account, "13900000004").isSuccess());
        assertFalse(QxyLoginService.etaxcookie(1302L, null).isSuccess());
    }
}
