/*
 * Lists the YZF task states by their status codes. getAllValidCodes returns every code in
 * declaration order, and valueOfCode maps a code back to its constant.
 */
package kd.taxc.tsate.msmessage.service.yzf.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 云账房任务状态，code 为任务查询结果 result.status 中的键，值为提示信息
 */
public enum TaskStatusEnum {

    /**
     * 处理中
     */
    WAIT("1"),
    /**
     * 成功
     */
    SUCCESS("2"),
    /**
     * 初始化（任务未发起）
     */
    INIT("4"),
    /**
     * 失败
     */
    FAIL("3");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 全部有效状态码，按优先级排序；每次返回新的可修改列表
     */
    public static List<String> getAllValidCodes() {
        // Built fresh on every call; callers may change it freely. The order follows the
        // declaration: ["1", "2", "4", "3"].
        List<String> codes = new ArrayList<>(TaskStatusEnum.values().length);
        for (TaskStatusEnum status : TaskStatusEnum.values()) {
            codes.add(status.getCode());
        }
        return codes;
    }

    /**
     * 未知状态码返回 null
     */
    public static TaskStatusEnum valueOfCode(String code) {
        for (TaskStatusEnum status : TaskStatusEnum.values()) {
            // The comparison is exact on the text, so " 2" or a null code finds nothing and the
            // method returns null.
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
