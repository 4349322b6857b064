/*
 * Writes the archive flag back onto tsate_sbpz_admin vouchers through the service call in
 * runs/ms-sbpz-writeback.json. It checks both the JSON answer and the fisarchive column, read by
 * plain SQL from t_tsate_sbpz_admin. The success run marks the first two vouchers and leaves the
 * third. Pointing argument 1 at an entity with no table makes the service answer code "-1000",
 * list ids 701 and 702 as errors, and change no flag.
 */
package kd.taxc.tsate.mservice.sbpz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Run;
import host.Sql;

class SbpzArchiveWriteBackMServiceImplTest {

    private static List<String> archiveFlags() throws Exception {
        List<String> flags = new ArrayList<>();
        // Ordering by fid lets the flag list be compared position by position with the voucher
        // order.
        try (Statement st = Sql.connection().createStatement();
             ResultSet rs = st.executeQuery("select fisarchive from t_tsate_sbpz_admin order by fid")) {
            while (rs.next()) {
                flags.add(rs.getString(1));
            }
        }
        return flags;
    }

    @Test
    void writeBack() throws Exception {
        Object result = Run.run(Files.readString(Path.of("runs/ms-sbpz-writeback.json"))).result;
        JSONObject answer = JSONObject.parseObject((String) result);
        assertEquals("0000", answer.getString("code"));
        assertEquals(0, answer.getJSONArray("errIds").size());
        assertEquals(List.of("1", "1", "0"), archiveFlags());
    }

    @Test
    void anEntityWithoutTableReturnsTheIdsAsErrors() throws Exception {
        JSONObject run = JSONObject.parseObject(Files.readString(Path.of("runs/ms-sbpz-writeback.json")));
        // Argument index 1 names the entity to write to; nothing else in the run changes.
        run.getJSONObject("entry").getJSONArray("args").set(1, "tsate_no_such_bill");
        JSONObject answer = JSONObject.parseObject((String) Run.run(run.toJSONString()).result);
        assertEquals("-1000", answer.getString("code"));
        assertEquals(List.of(701L, 702L), answer.getJSONArray("errIds").toJavaList(Long.class));
        assertEquals(List.of("0", "0", "0"), archiveFlags());
    }
}
