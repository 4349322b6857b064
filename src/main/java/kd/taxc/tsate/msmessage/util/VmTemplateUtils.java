/*
 * Renders Velocity templates into a string. getConfigFile copies a template from the classpath to
 * the same relative path under the user home directory, normally once per path per JVM.
 * generateFromTemplate then points a Velocity engine at that copy's folder, exposes contentMap as
 * "data" together with registered tools and custom directives, and merges the template. Any error
 * during rendering is logged, and the caller receives whatever text was written before it, often
 * an empty string.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.velocity.tools.VelocityToolsRegister;

import org.apache.commons.io.FilenameUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * 生成VM文件至系统文件夹下
 */
public class VmTemplateUtils {

    private static Log logger  = LogFactory.getLog(VmTemplateUtils.class);

    /**
     * Holds the on-disk paths already handled. A path is added even when its copy failed.
     */
    private static final Set<String> TEMPLATE_LIST = new HashSet<>(16);
    private static String BASE_PATH = System.getProperty("user.home") + File.separator;
    /**
     * Comma-separated directive classes passed to the engine's userdirective setting.
     */
    private static String USERDIRECTIVE = "kd.taxc.tsate.velocity.Calculate,"
            + "kd.taxc.tsate.velocity.Mapping,"
            + "kd.taxc.tsate.velocity.Query,"
            + "kd.taxc.tsate.velocity.CalculateSavaValue";

    public static String generateFromTemplate(String templatePath, Map<?,?> contentMap) {
        StringWriter stringWriter = new StringWriter();
        try {
            logger.info("获取配置模板"+templatePath);
            File templateFile = getConfigFile(templatePath);
            // This exception is caught below and only logged, so a missing template yields an
            // empty string.
            if (templateFile == null || !templateFile.exists()) {
                String msg = ResManager.loadKDString("消息模板[%s]不存在。", "VmTemplateUtils_5", "taxc-tsate-mservice", templatePath);
                logger.info(msg);
                //如果为空
                throw new MessageException(msg);
            }
            Properties properties = new Properties();
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("data", contentMap);
            VelocityToolsRegister.toolsInject(velocityContext,templatePath);
            // 获取模板的路径
            String filePath = templateFile.getParentFile().getAbsolutePath();
            logger.info("根据模板生成内容"+filePath);
            // The loader path is set to the template's folder, which is why getTemplate needs only
            // the bare file name.
            properties.put("file.resource.loader.class","kd.taxc.tsate.velocity.resourceloader.KdResourceLoader");
            properties.setProperty("file.resource.loader.path", filePath);
            properties.setProperty("UTF-8","UTF-8");
            properties.setProperty("resource.default_encoding", "UTF-8");
            properties.setProperty("userdirective", USERDIRECTIVE);
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.init(properties);
            String fileName = templateFile.getName();
            Template template = velocityEngine.getTemplate(fileName);
            template.merge(velocityContext, stringWriter);
        } catch (Exception e) {
            logger.error("VmTemplateUtils generateFromTemplate", e);
        }
        return stringWriter.toString();
    }


    public static File getConfigFile(String template) throws IOException {
        // getPath plus getName drops any prefix such as a leading separator, keeping the path
        // relative to BASE_PATH.
        String templatePath = FilenameUtils.getPath(template) + FilenameUtils.getName(template);
        String fileName = BASE_PATH + templatePath;
        File file = new File(FilenameUtils.normalize(fileName));
        file.getParentFile().mkdirs();
        // The copy runs the first time a path is seen in this JVM, overwriting any existing file,
        // or again whenever the file has been deleted.
        if (!TEMPLATE_LIST.contains(fileName) || !file.exists()) {
            try {
                try (InputStream inStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(FilenameUtils.normalize(templatePath))) {
                    if (inStream == null) {
                        // A missing classpath resource leaves a file already on disk (such as the
                        // debug template) untouched; with no file either, the caller reports a
                        // missing template.
                        return file.exists() ? file : null;
                    }
                    try (FileOutputStream fos = new FileOutputStream(FilenameUtils.normalize(fileName))) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }catch (Exception e) {
                // A copy failure is only logged. The finally block still records the path and the
                // file is returned, whether or not it exists.
                logger.error("VmTemplateUtils getConfigFile", e.getMessage());
            }finally {
                TEMPLATE_LIST.add(fileName);
            }
        }
        return file;
    }

}
