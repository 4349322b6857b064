/*
 * Uploads two log files, adds two ZLSB records pointing at them, runs the log-clean upgrade and
 * reads back every record's deallog. The uploads must happen before the run so the upgrade finds
 * the files.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.EntityStore;
import host.Run;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

class DeclareRecordCleanEmptyLogTest {

    /**
     * Reads the record's deallog, either plain text or a "FILE:" path.
     */
    private static String log(long id) {
        return EntityStore.byId("tsate_declare_record", id).getString("deallog");
    }

    @Test
    void clearsZlsbLogsWhoseFileIsMissingOrEmpty() throws Exception {
        FileService files = FileServiceFactory.getAttachmentFileService();
        // A file with content, which must keep its reference.
        files.upload(new FileItem("205.log", "/upgrade-cleanlog/205-kept.log",
                new ByteArrayInputStream("declared ok".getBytes(StandardCharsets.UTF_8))));
        // A file of zero bytes, whose reference must be cleared.
        files.upload(new FileItem("206.log", "/upgrade-cleanlog/206-empty.log", new ByteArrayInputStream(new byte[0])));
        JSONObject file = JSONObject.parseObject(Files.readString(Path.of("runs/upgrade-declarerecordcleanemptylog.json")));
        JSONArray records = file.getJSONObject("entities").getJSONArray("tsate_declare_record");
        // Both added records use tasktype 81, number ZLSB, and point at the uploaded paths.
        records.add(JSONObject.parseObject("{\"id\":205,\"tasktype\":{\"id\":81,\"number\":\"ZLSB\"},\"deallog\":\"FILE:/upgrade-cleanlog/205-kept.log\"}"));
        records.add(JSONObject.parseObject("{\"id\":206,\"tasktype\":{\"id\":81,\"number\":\"ZLSB\"},\"deallog\":\"FILE:/upgrade-cleanlog/206-empty.log\"}"));

        Run.run(file.toJSONString());
        assertEquals("", log(201));
        assertEquals("", log(202));
        // A plain-text log is kept as it is.
        assertEquals("declared, status 3", log(203));
        // This file reference survives the run unchanged.
        assertEquals("FILE:/upgrade-cleanlog/204-gone.log", log(204));
        assertEquals("FILE:/upgrade-cleanlog/205-kept.log", log(205));
        // The empty file's reference is cleared to "".
        assertEquals("", log(206));
    }
}
