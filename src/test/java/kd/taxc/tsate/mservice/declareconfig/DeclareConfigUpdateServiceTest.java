/*
 * Checks the declaration-config upgrade, which fills the officer login fields of
 * tsate_declare_config. The names helper joins one field over all rows in EntityStore order, with
 * ';' after each value, so two rows give "login1;login2;". The second test runs the keep
 * description twice. Run as shipped, the officers stay; with the first tsate_param_setting row's
 * value set to "1", the logins are copied.
 */
package kd.taxc.tsate.mservice.declareconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;

class DeclareConfigUpdateServiceTest {

    private static String names(String field) {
        // Every value, the last included, is followed by ';', so the expected strings end with a
        // separator.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : EntityStore.rows("tsate_declare_config")) {
            sb.append(row.getString(field)).append(';');
        }
        return sb.toString();
    }

    @Test
    void copiesLoginWhenEveryEnabledChannelIsZwy() throws Exception {
        UpgradeResult r = (UpgradeResult) Run.run(Files.readString(Path.of("runs/upgrade-declareconfigupdate.json"))).result;
        assertTrue(r.isSuccess());
        assertEquals("login1;login2;", names("taxmanname"));
        assertEquals("pw1;pw2;", names("taxmanpassword"));
    }

    @Test
    void leavesOfficersAloneWithAnotherChannelUnlessTheSettingIsOn() throws Exception {
        String keep = Files.readString(Path.of("runs/upgrade-declareconfigupdate-keep.json"));
        Run.run(keep);
        assertEquals("man1;man2;", names("taxmanname"));
        assertEquals("manpw1;manpw2;", names("taxmanpassword"));

        JSONObject file = JSONObject.parseObject(keep);
        // Only the first setting row changes, so any difference from the first run comes from that
        // setting alone.
        file.getJSONObject("entities").getJSONArray("tsate_param_setting").getJSONObject(0).put("value", "1");
        Run.run(file.toJSONString());
        assertEquals("login1;login2;", names("taxmanname"));
    }
}
