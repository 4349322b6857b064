/*
 * Turns a remote task status into a local execution state.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * 企享云任务状态与系统执行状态的映射
 */
public enum QyxToKdStatusMappingEnum {

    /**
     * A task that has not started yet and a running task both count as still in progress, so the
     * local record stays open for polling.
     */
    NOTSTART(QxyBusinessStatusEnum.NOTSTART, ExecuteStatusEnum.PROCESSING),
    RUNNING(QxyBusinessStatusEnum.RUNNING, ExecuteStatusEnum.PROCESSING),
    FAILD(QxyBusinessStatusEnum.FAILD, ExecuteStatusEnum.FAIL),
    SUCCESS(QxyBusinessStatusEnum.SUCCESS, ExecuteStatusEnum.SUCCESS),
    /**
     * A cancelled task is reported locally as a failure.
     */
    CANCELSUCCESS(QxyBusinessStatusEnum.CANCELSUCCESS, ExecuteStatusEnum.FAIL);

    private final QxyBusinessStatusEnum qxyStatus;

    private final ExecuteStatusEnum kdStatus;

    QyxToKdStatusMappingEnum(QxyBusinessStatusEnum qxyStatus, ExecuteStatusEnum kdStatus) {
        this.qxyStatus = qxyStatus;
        this.kdStatus = kdStatus;
    }

    public QxyBusinessStatusEnum getQxyStatus() {
        return qxyStatus;
    }

    public ExecuteStatusEnum getKdStatus() {
        return kdStatus;
    }

    /**
     * 未知状态（null）按失败处理，返回值不为 null
     */
    public static ExecuteStatusEnum getKdTaskStatus(QxyBusinessStatusEnum qxyStatus) {
        // Identity comparison works because both sides are enum constants; a null status matches
        // no entry.
        for (QyxToKdStatusMappingEnum mapping : QyxToKdStatusMappingEnum.values()) {
            if (mapping.getQxyStatus() == qxyStatus) {
                return mapping.getKdStatus();
            }
        }
        // A null or unmapped status falls back to FAIL, so the method never returns null.
        return ExecuteStatusEnum.FAIL;
    }
}
