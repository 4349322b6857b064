package kd.taxc.tsate.business.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import host.Run;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.msg.TsateTaskMsg;
import kd.taxc.tsate.business.msg.TsateTaskMsgConsumer;
import kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalYbssTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.business.process.context.PersonalGatherTaskContext;
import kd.taxc.tsate.business.process.context.TaxsourceDownloadTaskContext;
import kd.taxc.tsate.business.process.personalgatherprocess.AbstractPesonalGatherProcessService;
import kd.taxc.tsate.business.process.taxsourceprocess.AbstractTaxsourceDownloadProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

class TaskProcessRulesTest {

    private static final String SEED = "{\"context\":{\"userId\":1,\"userName\":\"u\",\"tenantId\":\"t\",\"accountId\":\"a\"},"
            + "\"entities\":{\"bos_org\":[{\"id\":101,\"name\":\"Org A\"}]}}";

    private static <M extends TsateTaskMsg> M msg(M msg, String action, SupplierEnum supplier) {
        msg.setAction(action);
        msg.setSupplierEnum(supplier);
        return msg;
    }

    private static DynamicObject onlyRecord() {
        List<DynamicObject> rows = EntityStore.rows("tsate_declare_record");
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** an action no process knows: the record shows which process took the message */
    @Test
    void consumerPicksProcessByTypeAndSupplier() {
        Run.run(SEED);
        TsatePersonalGatherTaskMsg gather = msg(new TsatePersonalGatherTaskMsg(), "nope", SupplierEnum.QXY);
        gather.setOrgId(101L);
        TsateTaskMsgConsumer.consume(gather);
        DynamicObject record = onlyRecord();
        assertEquals("RYXXBS", record.getString("executetype"));
        assertEquals("qxy", record.getString("channel"));
        assertEquals("3", record.getString("executestatus"));
        assertEquals("Unsupported action: nope", record.getString("detaillog"));

        Run.run(SEED);
        TsatePersonalYbssTaskMsg ybss = msg(new TsatePersonalYbssTaskMsg(), "nope", SupplierEnum.QXY);
        ybss.setOrgId(101L);
        TsateTaskMsgConsumer.consume(ybss);
        assertEquals("YBSS", onlyRecord().getString("executetype"));

        Run.run(SEED);
        TsateBgdDownloadTaskMsg bgd = msg(new TsateBgdDownloadTaskMsg(), "nope", null);
        bgd.setOrgId(101L);
        TsateTaskMsgConsumer.consume(bgd);
        assertEquals("CKBGDXZ", onlyRecord().getString("executetype"));
        assertEquals("xn", onlyRecord().getString("channel"));

        // no process for this supplier: nothing runs
        Run.run(SEED);
        gather.setSupplierEnum(SupplierEnum.ZWY);
        assertNull(TsateTaskMsgConsumer.consume(gather));
        assertTrue(EntityStore.rows("tsate_declare_record").isEmpty());
    }

    static class GatherChannel extends AbstractPesonalGatherProcessService {
        @Override
        public Object channelStartDelcare(PersonalGatherTaskContext ctx) {
            return "start";
        }

        @Override
        public Object channelRetriveDelcareStatus(PersonalGatherTaskContext ctx) {
            return "retrieve";
        }

        @Override
        public Object channelSyncPersonStatusAction(PersonalGatherTaskContext ctx) {
            return "sync";
        }
    }

    @Test
    void actionReachesChannelMethod() {
        Run.run(SEED);
        TsatePersonalGatherTaskMsg m = msg(new TsatePersonalGatherTaskMsg(), "declare", SupplierEnum.QXY);
        m.setOrgId(101L);
        GatherChannel process = new GatherChannel();
        assertEquals("start", process.action(m));
        m.setAction("verifyPerson");
        assertEquals("sync", process.action(m));
        m.setAction("refresh");
        assertEquals("retrieve", process.action(m));
    }

    static class TaxsourceChannel extends AbstractTaxsourceDownloadProcessService {
        @Override
        protected Object channelDownload(TaxsourceDownloadTaskContext ctx) {
            throw new IllegalStateException("provider down");
        }

        @Override
        protected Object channelRefresh(TaxsourceDownloadTaskContext ctx) {
            ctx.setStatusAfterTask(ExecuteStatusEnum.SUCCESS);
            ctx.setTaskMsg("stored");
            return null;
        }
    }

    @Test
    void statusAfterTask() {
        Run.run(SEED);
        TsateTaxsourceDownloadTaskMsg m = msg(new TsateTaxsourceDownloadTaskMsg(), "download", SupplierEnum.QXY);
        m.setOrgId(101L);
        new TaxsourceChannel().action(m);
        DynamicObject record = onlyRecord();
        assertEquals("3", record.getString("executestatus"));
        assertEquals("provider down", record.getString("detaillog"));

        // the message names a record: it is reused and takes the status the channel set
        Run.run("{\"context\":{\"userId\":1},\"entities\":{\"tsate_declare_record\":"
                + "[{\"id\":21,\"billno\":\"SB21\",\"executestatus\":\"1\",\"org\":101}]}}");
        m.setAction("refresh");
        m.setRecordId(21L);
        new TaxsourceChannel().action(m);
        record = onlyRecord();
        assertEquals(21L, record.getLong("id"));
        assertEquals("2", record.getString("executestatus"));
        assertEquals("stored", record.getString("detaillog"));
    }
}
