package kd.taxc.tsate.mservice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.dataentity.entity.DynamicObject;

import host.EntityStore;
import host.Run;
import host.Sql;

/** Runs a gxsj run file and reads back what it wrote. */
final class GxsjRuns {

    private GxsjRuns() {
    }

    static ApiResult run(String name) throws Exception {
        return (ApiResult) Run.run(Files.readString(Path.of("runs/" + name + ".json"))).result;
    }

    static DynamicObject declaration() {
        return EntityStore.byId("tctb_declare_main", 5001L);
    }

    static String recordStatus() {
        return EntityStore.byId("tsate_declare_record", 9001L).getString("executestatus");
    }

    /** "service:state" of each task the bureau holds, in insert order. */
    static List<String> bureauTasks() throws Exception {
        List<String> out = new ArrayList<>();
        try (Statement st = Sql.connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT fservice, fstate FROM gxsj_task")) {
            while (rs.next()) {
                out.add(rs.getString(1) + ":" + rs.getString(2));
            }
        }
        return out;
    }
}
