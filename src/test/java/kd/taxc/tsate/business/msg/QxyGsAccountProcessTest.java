package kd.taxc.tsate.business.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import host.providers.QxyHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;

/**
 * Personal-tax account sync of the personal-tax config handed to the consumer (runs/qxy-process-gsaccount.json), with
 * the product bought by the test: the company is created at the provider, the registration number and the checked
 * account are stored.
 */
class QxyGsAccountProcessTest {

    private static final String RUN = "runs/qxy-process-gsaccount.json";

    private static String gsSyncStatus() {
        return EntityStore.rows("tsate_declare_record").stream()
                .filter(r -> "TGZHGL".equals(r.getString("executetype"))).findFirst().get().getString("executestatus");
    }

    @Test
    void gsAccountSync() throws Exception {
        QxyHandler.purchaseForTest("0025");
        Run.run(Files.readString(Path.of(RUN)));
        String qyId = EntityStore.rows("tsate_declare_register").get(0).getString("authorizationcode");
        assertEquals("QY91110000TEST00001", qyId);
        DynamicObject gs = EntityStore.rows("tsate_qxy_gsaccount").get(0);
        assertEquals(qyId, gs.getString("aggorgid"));
        assertEquals("11", gs.getString("dq"));
        assertEquals("DJ91110000TEST00001", gs.getString("djxh"));
        assertTrue(gs.getString("accountid").matches("\\d+"));
        assertTrue(EntityStore.rows("tsate_declare_status_info").get(0).getString("requestid").startsWith("createInfo-"));
        assertEquals("2", gsSyncStatus());

        // the personal-tax login names the real-name account and keeps its password as the password
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setNsrsbh("91110000TEST00001");
        IdentityData identity = ConnectConfigService.queryIdentityDataByIndividualIncomeTax(vo);
        assertEquals("13800000003", identity.getTaxmanName());
        assertEquals("rp451", identity.getTaxmanPwd());
    }
}
