/*
 * Replays two recorded qxy login runs and checks the TaxResult each returns.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Run;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The qxy login and phone-number services: number bindings (runs/qxy-sjhm-bind.json) and the SMS steps of a login
 * and of adding a number to an account (runs/qxy-login.json); the code is read from the phone's inbox.
 */
class QxyLoginServiceTest {

    /**
     * Returns the raw result, and each test casts it to what it expects.
     */
    private static Object run(String name) throws Exception {
        return Run.run(Files.readString(Path.of("runs/" + name + ".json"))).result;
    }

    /** Bound, moved, unbound. */
    @Test
    void bindings() throws Exception {
        // Only overall success is checked, so the binding steps inside the run must all succeed
        // for this to pass.
        assertTrue(((TaxResult<?>) run("qxy-sjhm-bind")).isSuccess());
    }

    /** The number added, then the login with the code the phone got: its cookie. */
    @Test
    void login() throws Exception {
        TaxResult<?> login = (TaxResult<?>) run("qxy-login");
        assertTrue(login.isSuccess());
        // JSON.toJSON turns whatever bean the data is into a JSONObject, so the nested originData
        // can be read without knowing its class.
        JSONObject done = (JSONObject) JSON.toJSON(login.getData());
        // A missing cookie makes this throw instead of failing the assertion.
        assertTrue(done.getJSONObject("originData").getString("cookie").length() > 0);
    }
}
