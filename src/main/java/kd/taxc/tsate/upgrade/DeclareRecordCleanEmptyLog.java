package kd.taxc.tsate.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;

/**
 * @description 清理所有ZLSB类型监控任务的空日志
 */
public class DeclareRecordCleanEmptyLog implements ITsateUpgradService {

    Log logger = LogFactory.getLog(DeclareRecordCleanEmptyLog.class);

    private static final String META = "tsate_declare_record";

    @Override
    public String getName() {
        return ResManager.loadKDString("监控记录清除空日志", "DeclareRecordCleanEmptyLog_0",
                "taxc-tsate-mservice", new Object[0]);
    }

    /**
     * Each matching record is checked and cleared on its own. A failure partway leaves earlier
     * records cleared, and a rerun finds only the rest, since a blank deallog no longer matches
     * "FILE:%".
     */
    @Override
    public void upgrade(String id) {
        // 获取所有 ZLSB 类型 的 declare_record 的日志有文件存储id的数据
        DynamicObjectCollection dyns = getAllDeclareRecord();
        int querySize = dyns.size();
        int emptySize = 0;
        // 判断是否是空日志
        for (DynamicObject dyn : dyns) {
            if (checkLogEmpty(dyn)) {
                emptySize++;
                // 执行清理动作
                cleanEmptyLog(dyn);
            }
        }
        logger.info(getName() + "：任务执行完成");
        logger.info("查询总数：" + querySize);
        logger.info("空日志总数：" + emptySize);
    }

    /**
     * 获取所有 ZLSB 类型 的 declare_record 的日志有文件存储id的数据
     */
    private DynamicObjectCollection getAllDeclareRecord() {
        // The prefix here must match the one checkLogEmpty tests and the five characters
        // getFileText strips.
        QFilter q = new QFilter("deallog", "like", "FILE:%");
        q.and("tasktype.number", "=", "ZLSB");
        return QueryServiceHelper.query(META, "id,deallog", new QFilter[] {q});
    }

    /**
     * 检查日志是否是空日志
     * @param declareRecord 监控记录
     */
    private boolean checkLogEmpty(DynamicObject declareRecord) {
        String deallog = declareRecord.getString("deallog");
        if (deallog.startsWith("FILE:")) {
            String text = getFileText(deallog);
            // A missing file gives null and counts as empty too, so a record pointing at a deleted
            // file is also cleared.
            if (StringUtils.isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清理空日志 置空deallog
     * @param declareRecord 监控记录
     */
    public void cleanEmptyLog(DynamicObject declareRecord) {
        QFilter q = new QFilter("id", "=", declareRecord.getLong("id"));
        // Query rows are plain data; the update needs an entity loaded through
        // BusinessDataServiceHelper.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(META, "id,deallog", new QFilter[] {q});
        obj.set("deallog", "");
        SaveServiceHelper.update(obj);
    }

    /**
     * FILE流转字符串
     * @param fileUrl
     * @return
     */
    private String getFileText(String fileUrl) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Strips "FILE:" (5 characters): "FILE:/a/b.log" becomes the service path "/a/b.log".
        String path = fileUrl.substring(5);
        if (!fileService.exists(path)) {
            return null;
        }
        InputStream in = fileService.getInputStream(fileUrl.substring(5));
        String text = getStringByInputStream(in);
        return text;
    }

    /**
     * Read errors are logged and swallowed, so a partial read returns what was read so far. A
     * zero-byte file returns "".
     */
    private String getStringByInputStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // 创建一个Buffer
            byte[] b = new byte[1024];
            // 每次读取的长度，如果为-1，代表全部读取完毕
            int n;
            // 从输入流读取数据到buffer
            while ((n = inputStream.read(b)) != -1) {
                // 用输出流写入数据，中间参数代表从哪个位置开始，n代表写入的长度
                outputStream.write(b, 0, n);
            }
        } catch (Exception e) {
            // 捕获到所有异常情况统一处理
            logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toString below still returns the
            // collected bytes.
            try {
                // 关闭流
                inputStream.close();
                outputStream.close();
            } catch (Exception e1) {// 如果关闭流出现异常，统一处理
                logger.error(e1);
            }
        }
        return outputStream.toString();
    }

}
