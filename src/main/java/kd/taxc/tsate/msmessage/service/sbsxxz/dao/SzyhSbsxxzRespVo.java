/*
 * Bean for one SZYH or YZF result row, adding nineteen text fields to the shared base fields.
 * Every field is a String, including those that look like dates, periods or amounts, and nothing
 * is parsed, trimmed or validated here. Conversions, blank handling and null checks therefore fall
 * to the code that reads the rows. The base getters are not overridden, so zsxm and zspm come back
 * exactly as set, with no fallback to a name field as in the ZWY row.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.dao;

/**
 * One row of a declaration or payment result reply (SZYH and YZF).
 */
public class SzyhSbsxxzRespVo extends SbsxxzBaseRespVo {
    /**
     * Each field starts as null; a reply that leaves a key out leaves the matching getter
     * returning null rather than an empty string.
     */
    private String sbbmc;
    private String ssqs;
    private String ssqz;
    private String sbjzrq;
    private String sbztbm;
    private String sbqx;
    private String sbrq;
    private String ynsr;
    /**
     * Kept as text, so a value such as "12.50" is not turned into a number here; summing or
     * comparing it needs an explicit conversion by the reader.
     */
    private String ybtse;
    private String yzpzxh;
    private String skzt;
    private String ssqx;
    /**
     * Like the other value-like fields, it stays a String, so leading zeros and any format the
     * supplier sends are preserved as received.
     */
    private String sjje;
    private String skzl;
    private String jkrq;
    private String skjnfs;
    private String pzzl;
    private String pzhm;
    /**
     * The last field; like the rest, it has a plain getter and setter with no side effects.
     */
    private String dzsphm;

    public String getSbbmc() {
        return sbbmc;
    }

    public void setSbbmc(String sbbmc) {
        this.sbbmc = sbbmc;
    }

    public String getSsqs() {
        return ssqs;
    }

    public void setSsqs(String ssqs) {
        this.ssqs = ssqs;
    }

    public String getSsqz() {
        return ssqz;
    }

    public void setSsqz(String ssqz) {
        this.ssqz = ssqz;
    }

    public String getSbjzrq() {
        return sbjzrq;
    }

    public void setSbjzrq(String sbjzrq) {
        this.sbjzrq = sbjzrq;
    }

    public String getSbztbm() {
        return sbztbm;
    }

    public void setSbztbm(String sbztbm) {
        this.sbztbm = sbztbm;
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

    public String getYnsr() {
        return ynsr;
    }

    public void setYnsr(String ynsr) {
        this.ynsr = ynsr;
    }

    public String getYbtse() {
        return ybtse;
    }

    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }

    public String getYzpzxh() {
        return yzpzxh;
    }

    public void setYzpzxh(String yzpzxh) {
        this.yzpzxh = yzpzxh;
    }

    public String getSkzt() {
        return skzt;
    }

    public void setSkzt(String skzt) {
        this.skzt = skzt;
    }

    public String getSsqx() {
        return ssqx;
    }

    public void setSsqx(String ssqx) {
        this.ssqx = ssqx;
    }

    public String getSjje() {
        return sjje;
    }

    public void setSjje(String sjje) {
        this.sjje = sjje;
    }

    public String getSkzl() {
        return skzl;
    }

    public void setSkzl(String skzl) {
        this.skzl = skzl;
    }

    public String getJkrq() {
        return jkrq;
    }

    public void setJkrq(String jkrq) {
        this.jkrq = jkrq;
    }

    public String getSkjnfs() {
        return skjnfs;
    }

    public void setSkjnfs(String skjnfs) {
        this.skjnfs = skjnfs;
    }

    public String getPzzl() {
        return pzzl;
    }

    public void setPzzl(String pzzl) {
        this.pzzl = pzzl;
    }

    public String getPzhm() {
        return pzhm;
    }

    public void setPzhm(String pzhm) {
        this.pzhm = pzhm;
    }

    public String getDzsphm() {
        return dzsphm;
    }

    public void setDzsphm(String dzsphm) {
        this.dzsphm = dzsphm;
    }
}
