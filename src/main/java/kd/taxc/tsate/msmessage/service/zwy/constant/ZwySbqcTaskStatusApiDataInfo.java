/*
 * Holds a declaration-list task's status as a raw String code with a message; nothing here checks
 * the code, so callers compare it to the codes themselves.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

import java.io.Serializable;

/**
 * 申报清册任务状态：0 未开始，1 执行中，2 完成，3 失败
 */
public class ZwySbqcTaskStatusApiDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;

    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
