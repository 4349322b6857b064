/*
 * Replays recorded gxsj jobs and checks the XML each one returns. The run helper fails the test on
 * any unsuccessful ApiResult first, so the content checks only ever see successful data.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.Run;
import kd.bos.entity.api.ApiResult;

/** The gxsj queries other modules call, against the ledger the gxsj stand-in holds (runs/gxsj-*.json). */
class GxsjDeclareServiceTest {

    /**
     * Reads runs/gxsj-<job>.json, runs it and casts the result to ApiResult. The result's message
     * becomes the failure text, and the data goes through String.valueOf, so null data would
     * arrive as the text "null".
     */
    private static String run(String job) throws Exception {
        ApiResult r = (ApiResult) Run.run(Files.readString(Path.of("runs/gxsj-" + job + ".json"))).result;
        assertTrue(r.getSuccess(), r.getMessage());
        return String.valueOf(r.getData());
    }

    @Test
    void yearEvaluationOf2021() throws Exception {
        // the server's evaluation of the year handed back: three filed, two paid, one cancelled
        String xml = run("yearevaluation");
        // The three counts must be adjacent, in this order and with no whitespace between the
        // tags, so reordering or reformatting the XML fails the match.
        assertTrue(xml.contains("<sbcs>3</sbcs><jkcs>2</jkcs><zfcs>1</zfcs>"), xml);
    }

    @Test
    void creditUpToDecember2021() throws Exception {
        String xml = run("credit");
        assertTrue(xml.contains("<zzrq>2021-12-31</zzrq><sbcs>4</sbcs>") && xml.contains("<yjse>4300.00</yjse>"), xml);
    }

    @Test
    void declareInitOfMarch2022() throws Exception {
        String xml = run("declareinit");
        // The period is not yet filed (sbbz N) and 1020.00 is still owed; a second sqybtse of
        // 3000.00 must also appear.
        assertTrue(xml.contains("<zsxmDm>10101</zsxmDm>") && xml.contains("<sbbz>N</sbbz><sqybtse>1020.00</sqybtse>"), xml);
        assertTrue(xml.contains("<sqybtse>3000.00</sqybtse>"), xml);
    }
}
