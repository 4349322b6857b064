/*
 * Replays the recorded callback with an expired or tampered state and checks the refusal message.
 * It then checks that nothing moved: no redirect status, no declare-status change and no outgoing
 * API call. The forged states start from a genuinely signed one that the openWeb run produces.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;

class SgCallbackRefusedTest {

    /**
     * With a null state the recorded, expired state is kept. Otherwise the callback's second
     * argument is replaced before the run. Returns the CustomApiResult message.
     */
    private static String message(String state) throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/sg-callback-expired.json")));
        if (state != null) {
            run.getJSONObject("entry").getJSONArray("args").set(1, state);
        }
        return ((CustomApiResult<?>) Run.run(run.toJSONString()).result).getMessage();
    }

    @Test
    void refusesAnExpiredState() throws Exception {
        // The message ends with a space.
        assertEquals("Information has expired. ", message(null));
        // The status stays 0, unlike the 302 of an accepted callback.
        assertEquals(0, ServiceApiContext.getResponse().getHttpStatus());
        assertEquals("declaring", EntityStore.byId("tctb_declare_main", 5001L).getString("declarestatus"));
        assertEquals("1", EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus"));
        // The refused callback made no outgoing API call.
        assertTrue(EntityStore.rows("host_isc_api_call").isEmpty());
    }

    @Test
    void refusesAForgedOrMalformedState() throws Exception {
        // a fresh state of record 9001, as openWeb signs it
        String url = (String) Run.run(Files.readString(Path.of("runs/sg-openweb.json"))).result;
        // Takes the state query parameter, URL-decodes it and splits it on '#'. Part 1 is the
        // record id, so a valid state has four parts.
        String[] parts = URLDecoder.decode(url.replaceAll(".*[?&]state=([^&]*).*", "$1"), StandardCharsets.UTF_8).split("#");
        // the signature of record 9001 put on record 9002
        assertEquals("Incorrect signature", message(parts[0] + "#9002#" + parts[2] + "#" + parts[3]));
        // Dropping the last part gives a malformed state, which is refused with a different
        // message than a bad signature.
        assertEquals("Invalid data. ", message(parts[0] + "#9001#" + parts[2]));
        assertTrue(EntityStore.rows("host_isc_api_call").isEmpty());
    }
}
