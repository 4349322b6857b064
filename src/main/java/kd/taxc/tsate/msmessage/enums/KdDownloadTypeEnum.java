/*
 * Chooses the download method by voucher type, without regard to case. Types not listed, and null,
 * fall back to searchResult instead of failing. For example, "PDF" resolves to obtainPdf and
 * "other" to searchResult.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * Voucher type of a ZWY download to the KdDirectDeclareService method (SBMessageBaseVo, IdentityData)
 * that starts it.
 */
public enum KdDownloadTypeEnum {
    /** 申报表PDF */
    PDF("pdf", "obtainPdf"),
    /** 完税证明 */
    PROVE("prove", "obtainpRrove"),
    /** 历史申报数据 */
    HISTORY("history", "obtainHistory");

    /** 其他类型直接查询任务结果 */
    private static final String DEFAULT_METHOD = "searchResult";

    private final String type;
    /**
     * Looked up by this exact string, so each value must keep the target method's spelling as it
     * stands.
     */
    private final String methodName;

    KdDownloadTypeEnum(String type, String methodName) {
        this.type = type;
        this.methodName = methodName;
    }

    public String getType() {
        return type;
    }

    public String getMethodName() {
        return methodName;
    }

    public static String getMethodNameByType(String type) {
        for (KdDownloadTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value.methodName;
            }
        }
        return DEFAULT_METHOD;
    }
}
