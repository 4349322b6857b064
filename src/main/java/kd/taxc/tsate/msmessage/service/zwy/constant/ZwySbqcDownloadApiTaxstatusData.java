/*
 * Holds one entry of the tax status list from the download response: fourteen values, twelve kept
 * as strings exactly as the JSON gave them and two as Boolean flags. An instance is filled either
 * all at once through the full constructor, which ZwySbqcDownloadApiData.parse uses, or step by
 * step through the empty constructor and the setters. No value is checked, trimmed or converted
 * anywhere in the class.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

import java.io.Serializable;

public class ZwySbqcDownloadApiTaxstatusData implements Serializable {
    /**
     * Stored as the raw response string; no month or date format is enforced here.
     */
    private String submitMonth;
    private String type;
    private String taxTypeName;
    private String zsxm;
    private String zspm;
    /**
     * The period bounds stay strings, so comparing or ordering them is left to callers.
     */
    private String periodBegin;
    private String periodEnd;
    /**
     * Boxed rather than primitive, so a response entry without this key leaves it null instead of
     * false.
     */
    private Boolean declareStatus;
    private Boolean debitStatus;
    /**
     * Kept as text, so whatever the response holds is stored without any numeric parsing or
     * rounding.
     */
    private String ybtse;
    private String sbqx;
    private String sbrq;
    private String jkrq;
    private String jkqx;

    public String getSubmitMonth() {
        return submitMonth;
    }

    public void setSubmitMonth(String submitMonth) {
        this.submitMonth = submitMonth;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaxTypeName() {
        return taxTypeName;
    }

    public void setTaxTypeName(String taxTypeName) {
        this.taxTypeName = taxTypeName;
    }

    public String getZsxm() {
        return zsxm;
    }

    public void setZsxm(String zsxm) {
        this.zsxm = zsxm;
    }

    public String getZspm() {
        return zspm;
    }

    public void setZspm(String zspm) {
        this.zspm = zspm;
    }

    public String getPeriodBegin() {
        return periodBegin;
    }

    public void setPeriodBegin(String periodBegin) {
        this.periodBegin = periodBegin;
    }

    public String getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }

    public Boolean getDeclareStatus() {
        return declareStatus;
    }

    public void setDeclareStatus(Boolean declareStatus) {
        this.declareStatus = declareStatus;
    }

    public Boolean getDebitStatus() {
        return debitStatus;
    }

    public void setDebitStatus(Boolean debitStatus) {
        this.debitStatus = debitStatus;
    }

    public String getYbtse() {
        return ybtse;
    }

    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }

    public String getSbqx() {
        return sbqx;
    }

    public void setSbqx(String sbqx) {
        this.sbqx = sbqx;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

    public String getJkrq() {
        return jkrq;
    }

    public void setJkrq(String jkrq) {
        this.jkrq = jkrq;
    }

    public String getJkqx() {
        return jkqx;
    }

    public void setJkqx(String jkqx) {
        this.jkqx = jkqx;
    }

    /**
     * Lets an instance be created empty and then filled through the setters.
     */
    public ZwySbqcDownloadApiTaxstatusData () {

    }

    /**
     * Parameter order must match the call in ZwySbqcDownloadApiData.parse; most parameters share
     * the String type, so a swapped pair would compile but put values into the wrong fields.
     */
    public ZwySbqcDownloadApiTaxstatusData(String submitMonth, String type, String taxTypeName, String zsxm, String zspm,
                                           String periodBegin, String periodEnd, Boolean declareStatus, Boolean debitStatus,
                                           String ybtse, String sbqx, String sbrq, String jkrq, String jkqx) {
        this.submitMonth = submitMonth;
        this.type = type;
        this.taxTypeName = taxTypeName;
        this.zsxm = zsxm;
        this.zspm = zspm;
        this.periodBegin = periodBegin;
        this.periodEnd = periodEnd;
        this.declareStatus = declareStatus;
        this.debitStatus = debitStatus;
        this.ybtse = ybtse;
        this.sbqx = sbqx;
        this.sbrq = sbrq;
        this.jkrq = jkrq;
        this.jkqx = jkqx;
    }
}
