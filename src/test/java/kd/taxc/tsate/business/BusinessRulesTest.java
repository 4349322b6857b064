/*
 * Tests channel choice and setting reads against an in-memory entity store that Run.run fills from
 * JSON. channelChoice checks that a declare main gets the channel configured on the parent of its
 * org's tax office, and that disabled configs, configs on unrelated offices and orgs without a tax
 * main are passed over. settingReads checks that a plain setting comes back as stored and an
 * encoded type "1" setting comes back decoded.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

class BusinessRulesTest {

    /**
     * A context with user id 1, put at the start of every run JSON.
     */
    private static final String CTX = "\"context\":{\"userId\":1}";

    @Test
    void channelChoice() {
        // org 101's tax office 302 lies under 301; 301 has an enabled qxy and a disabled yzf config,
        // office 399 an enabled zwy config; org 102 has no tax main
        Run.run("{" + CTX + ",\"entities\":{"
                + "\"tctb_declare_main\":[{\"id\":1001,\"org\":101},{\"id\":1002,\"org\":102}],"
                + "\"tctb_tax_main\":[{\"id\":201,\"orgid\":101,\"taxoffice\":{\"id\":302}}],"
                + "\"bastax_taxorgan\":[{\"id\":301,\"number\":\"1\"},{\"id\":302,\"number\":\"2\",\"parent\":{\"id\":301}},{\"id\":399,\"number\":\"9\"}],"
                + "\"tsate_declare_channel\":["
                + "{\"id\":401,\"enable\":\"1\",\"declarechannel\":{\"id\":3,\"number\":\"qxy\"},\"taxorgancopy\":[{\"fbasedataid\":301}]},"
                + "{\"id\":402,\"enable\":\"0\",\"declarechannel\":{\"id\":2,\"number\":\"yzf\"},\"taxorgancopy\":[{\"fbasedataid\":301}]},"
                + "{\"id\":403,\"enable\":\"1\",\"declarechannel\":{\"id\":1,\"number\":\"zwy\"},\"taxorgancopy\":[{\"fbasedataid\":399}]}]}}");
        // Only 1001 appears in the map, because 1002's org has no tax main; the disabled yzf
        // config on office 301 and the zwy config on office 399 are not chosen.
        assertEquals(Collections.singletonMap(1001L, SupplierEnum.QXY), TsateChannelBusiness.getDeclareChannelByData(
                Arrays.asList(EntityStore.byId("tctb_declare_main", 1001L), EntityStore.byId("tctb_declare_main", 1002L))));
        // getAllSupplier for org 101 agrees with the per-record choice and holds QXY alone.
        assertEquals(Collections.singleton(SupplierEnum.QXY), TsateCommonConfig.getInstance().getAllSupplier(101L));
    }

    /** a type "1" setting is decrypted on read, any other type is read as stored */
    @Test
    void settingReads() {
        Run.run("{" + CTX + ",\"entities\":{\"tsate_param_setting\":["
                + "{\"id\":1,\"key\":\"tsate_param_secret\",\"value\":\"" + UUID.randomUUID() + "\",\"type\":\"0\"},"
                + "{\"id\":2,\"key\":\"qxy_base_url\",\"value\":\"http://x/v2\",\"type\":\"0\"}]}}");
        // The encoded row is put by hand after Run.run because its value comes from getEncodeValue
        // at run time and cannot sit in the JSON literal.
        DynamicObject row = new DynamicObject("tsate_param_setting");
        row.set("key", "qxy_app_secret");
        row.set("value", TsateParamSettingUtil.getEncodeValue("s3"));
        row.set("type", "1");
        EntityStore.put("tsate_param_setting", row);

        TsateCommonConfig config = TsateCommonConfig.getInstance();
        assertEquals("http://x/v2", config.getPramSettingValue("qxy_base_url"));
        // The stored value is the encoded form of "s3"; reading it back gives "s3" because the
        // row's type is "1".
        assertEquals("s3", config.getPramSettingValue("qxy_app_secret"));
    }
}
