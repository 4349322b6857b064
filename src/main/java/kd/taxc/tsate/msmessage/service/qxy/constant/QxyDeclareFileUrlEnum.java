/*
 * Names the field in a download task's detail entries that holds the file address, chosen by
 * operation type.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 下载任务结果明细（detail）中文件地址所在的字段，按操作类型区分
 */
public enum QxyDeclareFileUrlEnum {

    /**
     * 完税证明
     */
    WSPZ(ExecuteTypeEnums.WSPZ, "wszmOssUrl"),
    /**
     * 申报表文件
     */
    SBBFILE(ExecuteTypeEnums.SBBFILE, "pdfOssUrl");

    private final ExecuteTypeEnums executeType;

    private final String fileUrlKey;

    QxyDeclareFileUrlEnum(ExecuteTypeEnums executeType, String fileUrlKey) {
        this.executeType = executeType;
        this.fileUrlKey = fileUrlKey;
    }

    /**
     * The key comes from ExecuteTypeEnums, so it stays in step with the operation types used
     * elsewhere.
     */
    public String getTaskKey() {
        return executeType.getKey();
    }

    public String getFileUrlKey() {
        return fileUrlKey;
    }

    /**
     * 未知的操作类型返回 null
     */
    public static String getFileUrlKeyByTaskKey(String taskKey) {
        // A null or unknown task key returns null, so callers must check the result before reading
        // a detail field.
        for (QxyDeclareFileUrlEnum urlEnum : QxyDeclareFileUrlEnum.values()) {
            if (urlEnum.getTaskKey().equals(taskKey)) {
                return urlEnum.getFileUrlKey();
            }
        }
        return null;
    }
}
