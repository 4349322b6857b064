/*
 * Lists the task status codes returned by the remote service, each with a description. valueOfCode
 * turns a raw code into a constant, and QyxToKdStatusMappingEnum maps the constants to local
 * execution states.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

/**
 * 企享云任务业务状态（businessStatus / taskStatus）
 */
public enum QxyBusinessStatusEnum {

    /**
     * 未找到任务 / 未开始
     */
    NOTSTART("0", "未开始"),
    /**
     * 执行中
     */
    RUNNING("1", "执行中"),
    /**
     * 执行失败
     */
    FAILD("2", "执行失败"),
    /**
     * 执行成功
     */
    SUCCESS("3", "执行成功"),
    /**
     * 撤销成功
     */
    CANCELSUCCESS("4", "撤销成功");

    private final String code;

    private final String descr;

    QxyBusinessStatusEnum(String code, String descr) {
        this.code = code;
        this.descr = descr;
    }

    public String getCode() {
        return code;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * 未知或空的状态码返回 null
     */
    public static QxyBusinessStatusEnum valueOfCode(String code) {
        // The stored code is the receiver of equals, so a null argument returns null instead of
        // throwing.
        for (QxyBusinessStatusEnum status : QxyBusinessStatusEnum.values()) {
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
