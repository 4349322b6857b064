/*
 * Carries the single task id returned when a declaration-list task is started, as a settable
 * String.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

import java.io.Serializable;

/**
 * 申报清册任务发起结果
 */
public class ZwySbqcTaskApiDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
