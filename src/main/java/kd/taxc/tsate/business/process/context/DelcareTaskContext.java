/*
 * Context of a direct declaration. It holds the declaration id, its template type, and a separate
 * extension-param map. The channel can request either a declaration status, which afterTask writes
 * together with a derived record status, or only a record status. When both are set, the
 * declaration status decides.
 */
package kd.taxc.tsate.business.process.context;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Context of a direct declaration task for one declaration.
 */
public class DelcareTaskContext extends TaskContext {

    private Long sbbid;

    private String declareType;

    /**
     * Kept apart from the inherited customExtProps. buildContext copies message params here, while
     * the declaration dates go into customExtProps.
     */
    private Map<String, Object> customExtParams = new HashMap<>(8);

    /**
     * Null means the declaration is not touched and afterTask updates the record only.
     */
    private DeclareStatusEnum declareStatusAfterTask;

    public Long getSbbid() {
        return sbbid;
    }

    public void setSbbid(Long sbbid) {
        this.sbbid = sbbid;
    }

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public Map<String, Object> getCustomExtParams() {
        return customExtParams;
    }

    public void setCustomExtParams(Map<String, Object> customExtParams) {
        // A null map is replaced by a new empty one, so callers can putAll without a null check.
        this.customExtParams = customExtParams == null ? new HashMap<>(8) : customExtParams;
    }

    public DeclareStatusEnum getDeclareStatusAfterTask() {
        return declareStatusAfterTask;
    }

    /**
     * Declaration status to write after the task; the record status follows it.
     */
    public void setDeclareStatusDirectAfterTask(DeclareStatusEnum status) {
        this.declareStatusAfterTask = status;
    }

    /**
     * Record status to write after the task, leaving the declaration status as it is.
     */
    public void setTaskRecordtatusOnlyAfterTask(ExecuteStatusEnum status) {
        // Has no effect on the record when a declaration status is also set, because afterTask
        // then derives the record status from it.
        setRecordStatusAfterTask(status);
    }
}
