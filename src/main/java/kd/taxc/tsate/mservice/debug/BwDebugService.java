/*
 * Renders a caller-supplied template against JSON data for debugging. debugVm first writes the
 * template text to a fixed file under the user's home directory. It then passes the fixed template
 * path and the parsed data to VmTemplateUtils, so the write must finish before rendering starts.
 */
package kd.taxc.tsate.mservice.debug;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.msmessage.util.VmTemplateUtils;

import org.apache.commons.io.FilenameUtils;

public class BwDebugService {
    /**
     * Upper bound on template length in characters: 200 * 1024 = 204800.
     */
    public static final int MaxSize = 200 * 1024;

    private static String BASE_PATH = null;

    static {
        // Computed once at class load, so every call writes the same file and replaces what the
        // previous call wrote.
        BASE_PATH = System.getProperty("user.home") + File.separator;
    }


    public String debugVm(String data, String bwvm) {
        String templatePath = "/message/debugbw.vm";
        try {
            if (bwvm == null) {
                return "";
            }
            // A template of exactly MaxSize characters passes; one more character is rejected.
            if (bwvm.length() > MaxSize) {
                throw new KDBizException(String.format("报文长度大于%d，请修改。", MaxSize));
            }
            // getPath drops the leading slash, so the file ends up at the home directory plus
            // "message/debugbw.vm".
            String fileNamePath = FilenameUtils.getPath(templatePath) + FilenameUtils.getName(templatePath);
            String fileName = BASE_PATH + fileNamePath;
            File file = new File(FilenameUtils.normalize(fileName));
            // Creates any missing directories, since FileWriter cannot create them.
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw e;
                }
            }
            // FileWriter truncates existing content, so the file holds only this call's template.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                //将报文模板写入调试模板文件
                writer.write(bwvm);
            } catch (IOException e) {
                throw e;
            }

            JSONObject jsonObject = JSONObject.parseObject(data);
            // Receives the fixed template path, not the bwvm text itself.
            String fromTemplate = VmTemplateUtils.generateFromTemplate(templatePath, jsonObject);
            return fromTemplate;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
