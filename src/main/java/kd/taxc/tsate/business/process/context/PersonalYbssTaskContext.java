/*
 * Context of a personal tax calculation. It holds businessId and the skssqq and skssqz bounds as
 * strings, and lets the channel request the record status.
 */
package kd.taxc.tsate.business.process.context;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Context of a personal tax asynchronous calculation task.
 */
public class PersonalYbssTaskContext extends TaskContext {

    private String businessId;

    /**
     * skssqq and skssqz are plain strings, as on the message.
     */
    private String skssqq;

    private String skssqz;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    /**
     * A failed task writes FAIL regardless of this value.
     */
    public void setUpdateTaskStatusByAfterTask(ExecuteStatusEnum status) {
        setRecordStatusAfterTask(status);
    }
}
