/*
 * State of one running task, shared between the process template and its channel method. The
 * template fills action, supplier, execute type and record id. The channel reports back through
 * the fail flag, the message and the requested record status, which the template reads in
 * afterTask. Tax main data is loaded lazily from orgId, and a free property map carries extension
 * values in both directions.
 */
package kd.taxc.tsate.business.process.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * What a task process knows about the running task, and what its channel method reports back:
 * failure flag, message, record status to apply afterwards, and free properties.
 */
public abstract class TaskContext {

    private String action;

    private SupplierEnum supplier;

    private ExecuteTypeEnums executeType;

    private Long orgId;

    /**
     * Null when no monitoring record exists; record updates are then skipped.
     */
    private Long taskRecordId;

    /**
     * Once true, afterTask writes FAIL whatever status was requested.
     */
    private boolean taskFail;

    /**
     * Written to the record with any status, or only appended to the detail log when no status
     * applies.
     */
    private String taskMsg;

    /**
     * Null keeps the record status unless the subclass default supplies one.
     */
    private ExecuteStatusEnum recordStatusAfterTask;

    /**
     * Cached after the first getTaxmainData call and never reloaded, even if orgId changes later.
     */
    private TaxmainDomain taxmainData;

    /**
     * Final and insertion-ordered. Subclasses and builders fill it through the live map returned
     * by getCustomExtProps.
     */
    private final Map<String, Object> customExtProps = new LinkedHashMap<>(8);

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    public ExecuteTypeEnums getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteTypeEnums executeType) {
        this.executeType = executeType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public boolean isTaskFail() {
        return taskFail;
    }

    public void setTaskFail(boolean taskFail) {
        this.taskFail = taskFail;
    }

    public String getTaskMsg() {
        return taskMsg;
    }

    public void setTaskMsg(String taskMsg) {
        this.taskMsg = taskMsg;
    }

    /**
     * Record status the channel asked for, or null when it asked for none.
     */
    public ExecuteStatusEnum getRecordStatusAfterTask() {
        return recordStatusAfterTask;
    }

    /**
     * Protected so each subclass exposes its own named setter for its channels.
     */
    protected void setRecordStatusAfterTask(ExecuteStatusEnum status) {
        this.recordStatusAfterTask = status;
    }

    /**
     * Tax main data of the task's org, loaded on first use.
     */
    public TaxmainDomain getTaxmainData() {
        if (taxmainData == null) {
            taxmainData = new TaxmainDomain();
            // Without an org, the empty domain is still cached, so orgId must be set before the
            // first call.
            if (orgId != null) {
                taxmainData.loadByOrgIds(Collections.singletonList(orgId));
            }
        }
        return taxmainData;
    }

    public Object getCustomExtProp(String key) {
        return customExtProps.get(key);
    }

    /**
     * Returns the live map, not a copy; buildContext methods putAll message params into it.
     */
    public Map<String, Object> getCustomExtProps() {
        return customExtProps;
    }

    public void addCustomExtProp(String key, Object value) {
        customExtProps.put(key, value);
    }
}
