/*
 * Base of all task messages. Subclasses add the ids and dates of their own task, and
 * TsateTaskMsgConsumer picks the process by subclass and supplier.
 */
package kd.taxc.tsate.business.msg;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Common part of the task messages: which action to run, for which supplier, where it came from,
 * the task type of its monitoring record, an existing record to reuse, and free parameters.
 */
public abstract class TsateTaskMsg {

    /**
     * The action the process runs; for QXY account tasks it also selects the process, because
     * TsateTaskMsgConsumer compares it with the login info sync action.
     */
    private String action;

    private SupplierEnum supplierEnum;

    private String actionSourceId;

    private ExecuteTypeEnums executeTypeEnum;

    private Long recordId;

    /**
     * Never null: it starts as an empty map and the setter replaces null with a new one.
     */
    private Map<String, Object> customExtParams = new HashMap<>(8);

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public SupplierEnum getSupplierEnum() {
        return supplierEnum;
    }

    public void setSupplierEnum(SupplierEnum supplierEnum) {
        this.supplierEnum = supplierEnum;
    }

    public String getActionSourceId() {
        return actionSourceId;
    }

    public void setActionSourceId(String actionSourceId) {
        this.actionSourceId = actionSourceId;
    }

    public ExecuteTypeEnums getExecuteTypeEnum() {
        return executeTypeEnum;
    }

    public void setExecuteTypeEnum(ExecuteTypeEnums executeTypeEnum) {
        this.executeTypeEnum = executeTypeEnum;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /**
     * The live map is returned, so entries a caller puts in travel with the message.
     */
    public Map<String, Object> getCustomExtParams() {
        return customExtParams;
    }

    public void setCustomExtParams(Map<String, Object> customExtParams) {
        this.customExtParams = customExtParams == null ? new HashMap<>(8) : customExtParams;
    }
}
