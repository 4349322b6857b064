/*
 * Context of a personnel information submission, carrying the gathered personnel ids and letting
 * the channel request the record status.
 */
package kd.taxc.tsate.business.process.context;

import java.util.List;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Context of a personnel information submission task.
 */
public class PersonalGatherTaskContext extends TaskContext {

    private List<Long> gatherIds;

    public List<Long> getGatherIds() {
        return gatherIds;
    }

    public void setGatherIds(List<Long> gatherIds) {
        this.gatherIds = gatherIds;
    }

    /**
     * A failed task writes FAIL regardless of this value.
     */
    public void setUpdateTaskStatusByAfterTask(ExecuteStatusEnum status) {
        setRecordStatusAfterTask(status);
    }
}
