/*
 * Bean for one ZWY declaration-items row. Besides its own text fields, it overrides the base
 * getters for zsxm and zspm so that a missing code falls back to the matching name field. Because
 * the overrides are chosen at run time, any code that reads rows through the base type also sees
 * the fallback. paystate is a nullable Integer, and period is a list held by reference.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

import java.util.List;

/**
 * One row of a ZWY declaration-items reply.
 */
public class ZwySbsxxzRespVo extends SbsxxzBaseRespVo {
    private String zsxmMc;
    private String zspmMc;
    private String periodBegin;
    private String periodEnd;
    private String taxType;
    private String sbqx;
    private String sbzlMc;
    private String debitEnd;
    private String sbrq;
    private String amount;
    private String jkrq;
    private String sb;
    /**
     * Nullable, unlike the int in the QXY row, so an absent value reads as null rather than 0;
     * unboxing it without a check would throw.
     */
    private Integer paystate;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through
     * getPeriod.
     */
    private List<String> period;

    public String getZsxmMc() {
        return zsxmMc;
    }

    public void setZsxmMc(String zsxmMc) {
        this.zsxmMc = zsxmMc;
    }

    public String getZspmMc() {
        return zspmMc;
    }

    public void setZspmMc(String zspmMc) {
        this.zspmMc = zspmMc;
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

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getSbqx() {
        return sbqx;
    }

    public void setSbqx(String sbqx) {
        this.sbqx = sbqx;
    }

    public String getSbzlMc() {
        return sbzlMc;
    }

    public void setSbzlMc(String sbzlMc) {
        this.sbzlMc = sbzlMc;
    }

    public String getDebitEnd() {
        return debitEnd;
    }

    public void setDebitEnd(String debitEnd) {
        this.debitEnd = debitEnd;
    }

    public String getSbrq() {
        return sbrq;
    }

    public void setSbrq(String sbrq) {
        this.sbrq = sbrq;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getJkrq() {
        return jkrq;
    }

    public void setJkrq(String jkrq) {
        this.jkrq = jkrq;
    }

    public String isSb() {
        return sb;
    }

    public void setSb(String sb) {
        this.sb = sb;
    }

    public Integer getPaystate() {
        return paystate;
    }

    public void setPaystate(Integer paystate) {
        this.paystate = paystate;
    }

    public List<String> getPeriod() {
        return period;
    }

    public void setPeriod(List<String> period) {
        this.period = period;
    }

    /**
     * The tax item, or its name when only the name was given.
     */
    @Override
    public String getZsxm() {
        // Both null and empty count as missing. For example, zsxm "" with zsxmMc "A" gives "A",
        // while zsxm "01" gives "01"; if both are unset, the result is null.
        String zsxm = super.getZsxm();
        return zsxm != null && !zsxm.isEmpty() ? zsxm : zsxmMc;
    }

    /**
     * The tax sub-item, or its name when only the name was given.
     */
    @Override
    public String getZspm() {
        // Same rule as getZsxm: an empty or null base value yields zspmMc, which may itself be
        // null.
        String zspm = super.getZspm();
        return zspm != null && !zspm.isEmpty() ? zspm : zspmMc;
    }
}
