/*
 * Message for a tax source download: an org, one tax type id, and the tax source type ids to fetch
 * under that type. The same two ids appear on TaxsourceDownloadTaskContext for the channel to
 * read.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.List;

import kd.taxc.tsate.business.msg.TsateTaskMsg;

/**
 * Tax source download task for one tax category and its tax source types.
 */
public class TsateTaxsourceDownloadTaskMsg extends TsateTaskMsg {

    private Long orgId;

    private Long taxTypeId;

    /**
     * Stored by reference. A null list and an empty list are not told apart at this level.
     */
    private List<Long> taxsourceTypeIds;

    public TsateTaxsourceDownloadTaskMsg() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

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
}
