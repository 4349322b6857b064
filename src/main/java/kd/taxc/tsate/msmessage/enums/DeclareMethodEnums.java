/*
 * Several keys share one method: fastpay and yyjk both go to paymentRequest, and sbsxxz, sbqc and
 * jkjgxx all go to downloadSbsx. The target method must therefore tell them apart from the request
 * itself. getMethodNameByKey returns null for an unknown key.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * Operation key of a request (params.key) to the MessageSendService method that serves it.
 */
public enum DeclareMethodEnums {
    /** 直连申报 */
    DIRECTDECLARE("directdeclare", "sendMessage"),
    /** 快捷缴款 */
    FASTPAY("fastpay", "paymentRequest"),
    /** 预约缴款 */
    YYJK("yyjk", "paymentRequest"),
    /** 税局登录验证 */
    VERIFY("verify", "verify"),
    /** 申报截图 */
    SBJT("sbjt", "screenshot"),
    /** 扣款截图 */
    KKJT("kkjt", "screenshot"),
    /** 完税凭证 */
    WSPZ("wspz", "downloadVoucher"),
    /** 申报表文件 */
    SBBFILE("sbbfile", "downloadVoucher"),
    /** 期初下载 */
    QCXZ("qcxz", "downloadQcData"),
    /** 历史申报数据下载 */
    LSXZ("lsxz", "downloadHistoryData"),
    /** 申报事项下载 */
    SBSXXZ("sbsxxz", "downloadSbsx"),
    /** 申报清册 */
    SBQC("sbqc", "downloadSbsx"),
    /** 缴款结果信息 */
    JKJGXX("jkjgxx", "downloadSbsx"),
    /** 同步税局状态 */
    TBZT("tbzt", "getStatus"),
    /** 税费种核定信息 */
    SFZHDXX("sfzhdxx", "downloadVerification"),
    /** 申报作废 */
    UNDO("undo", "undo"),
    /** 强制申报 */
    QZSB("qzsb", "addSbQzsbBean");

    private final String key;
    /**
     * Must equal a MessageSendService method name exactly, because the method is invoked by this
     * string; renaming an interface method without changing this value breaks the routing.
     */
    private final String methodName;

    DeclareMethodEnums(String key, String methodName) {
        this.key = key;
        this.methodName = methodName;
    }

    public String getKey() {
        return key;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * @return the method name, or null for an unknown key
     */
    public static String getMethodNameByKey(String key) {
        for (DeclareMethodEnums value : values()) {
            // Case-sensitive; a null key gives null rather than throwing.
            if (value.key.equals(key)) {
                return value.methodName;
            }
        }
        return null;
    }
}
