/*
 * Context of a tax source download. It carries the tax type id and the tax source type ids, and
 * lets the channel request the record status.
 */
package kd.taxc.tsate.business.process.context;

import java.util.List;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Context of a tax source download task.
 */
public class TaxsourceDownloadTaskContext extends TaskContext {

    private Long taxTypeId;

    /**
     * Passed on by reference; null and empty are not told apart here.
     */
    private List<Long> taxsourceTypeIds;

    public Long getTaxTypeId() {
        return taxTypeId;
    }

    public void setTaxTypeId(Long taxTypeId) {
        this.taxTypeId = taxTypeId;
    }

    public List<Long> getTaxsourceTypeIds() {
        return taxsourceTypeIds;
    }

    public void setTaxsourceTypeIds(List<Long> taxsourceTypeIds) {
        this.taxsourceTypeIds = taxsourceTypeIds;
    }

    /**
     * A failed task writes FAIL regardless of this value.
     */
    public void setStatusAfterTask(ExecuteStatusEnum status) {
        setRecordStatusAfterTask(status);
    }
}
