/*
 * Replays a Singapore GST callback. It checks the redirect the response carries, the declare
 * status, the request logged for the submit call and the figures kept on the history.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.service.context.ServiceApiContext;

class SgCallbackGstTest {

    @Test
    void callbackDeclaresTheGstReturnAndRedirectsToTheRecord() throws Exception {
        Run.run(Files.readString(Path.of("runs/sg-callback-gst.json")));
        // The callback answers with an HTTP 302 redirect.
        assertEquals(302, ServiceApiContext.getResponse().getHttpStatus());
        assertTrue(ServiceApiContext.getResponse().getResponseHeaders().get("location")
                .endsWith("/tenant/index.html?formId=tsate_declare_record_view&pkId=9001"));
        assertEquals("declared", EntityStore.byId("tctb_declare_main", 5001L).getString("declarestatus"));
        assertEquals("2", EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus"));
        // The first API log row is the submit call, and its req_tag holds the JSON body that was
        // sent.
        DynamicObject log = EntityStore.rows("tsate_api_log").get(0);
        assertTrue(log.getString("url").endsWith("/iras/gst/submitF5F8ReturnCorpPass"));
        JSONObject sent = JSON.parseObject(log.getString("req_tag"));
        assertEquals("201912345K", sent.getJSONObject("filingInfo").getString("taxRefNo"));
        // The output tax of 900 is sent as given, and 900 - 270 = 630 is what the history keeps.
        assertEquals("900", sent.getJSONObject("taxes").getString("outputTaxDue"));
        // net GST 900 - 270, kept on the declaration history
        JSONObject tag = JSON.parseObject(EntityStore.byId("tsate_declare_history", 5001L).getString("declaredata_tag"));
        assertEquals("630", tag.getString("gst#netGSTPaid"));
        // The return is kept as form type F5.
        assertEquals("F5", tag.getString("gst#formType"));
    }
}
