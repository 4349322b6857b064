/*
 * Holds one row of a declaration list page, filled field by field by BgdCkListRep from the
 * matching JSON keys of each list entry.
 */
package kd.taxc.tsate.msmessage.service.xn.bean;

public class BgdCkListItem {

    private String id;
    private String entryid;
    /**
     * This value, not id or entryid, is what the download loop passes to the detail query for each
     * row.
     */
    private String cusCiqNo;
    private String ddate; //申报日期
    private String iedate; //出口日期
    private String cusDecStatus; //报关单状态

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntryid() {
        return entryid;
    }

    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }

    public String getDdate() {
        return ddate;
    }

    public void setDdate(String ddate) {
        this.ddate = ddate;
    }

    public String getIedate() {
        return iedate;
    }

    public void setIedate(String iedate) {
        this.iedate = iedate;
    }

    public String getCusCiqNo() {
        return cusCiqNo;
    }

    public void setCusCiqNo(String cusCiqNo) {
        this.cusCiqNo = cusCiqNo;
    }

    public String getCusDecStatus() {
        return cusDecStatus;
    }

    public void setCusDecStatus(String cusDecStatus) {
        this.cusDecStatus = cusDecStatus;
    }
}
