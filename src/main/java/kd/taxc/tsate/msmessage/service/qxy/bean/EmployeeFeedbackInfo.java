package kd.taxc.tsate.msmessage.service.qxy.bean;

import kd.bos.util.StringUtils;

/**
 * Holds one employee's feedback fields as strings and, through getFailMsg, builds a short failure
 * line for employees whose declare status sbzt is "3", with the ID number partly masked.
 */
public class EmployeeFeedbackInfo {

    /**
     * 姓名
     */
    private String xm;

    /**
     * 纳税人识别号
     */
    private String nsrsbh;

    /**
     * 证件种类
     */
    private String zzlx;

    /**
     * 证件号码
     */
    private String zzhm;

    /**
     * 申报状态
     */
    private String sbzt;

    /**
     * 认证状态
     */
    private String rzzt;

    /**
     * 银行卡账户状态
     */
    private String yhkzhzt;

    /**
     * Reason text, which getFailMsg appends after the bracketed ID.
     */
    private String sbyy;

    public String getXm() {
        return xm;
    }

    public void setXm(String xm) {
        this.xm = xm;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getZzlx() {
        return zzlx;
    }

    public void setZzlx(String zzlx) {
        this.zzlx = zzlx;
    }

    public String getZzhm() {
        return zzhm;
    }

    public void setZzhm(String zzhm) {
        this.zzhm = zzhm;
    }

    public String getSbzt() {
        return sbzt;
    }

    public void setSbzt(String sbzt) {
        this.sbzt = sbzt;
    }

    public String getRzzt() {
        return rzzt;
    }

    public void setRzzt(String rzzt) {
        this.rzzt = rzzt;
    }

    public String getYhkzhzt() {
        return yhkzhzt;
    }

    public void setYhkzhzt(String yhkzhzt) {
        this.yhkzhzt = yhkzhzt;
    }

    public String getSbyy() {
        return sbyy;
    }

    public void setSbyy(String sbyy) {
        this.sbyy = sbyy;
    }

    /**
     * Returns null for any sbzt other than "3", including null; otherwise builds xm(zzlx + masked
     * zzhm) + sbyy + "。", where string concatenation prints any null field as "null".
     */
    public String getFailMsg() {

        if (!"3".equals(this.sbzt)) {
            return null;
        }
        // 证件号码只保留首尾各3位
        String encodeZzhm = this.zzhm;
        // Numbers longer than three characters keep their first and last three: "ABCDEFGH" becomes
        // "ABC***FGH", and a four-character "ABCD" becomes "ABC***BCD" because the two parts
        // overlap; shorter or empty numbers are kept unmasked.
        if (StringUtils.isNotEmpty(zzhm) && zzhm.length() > 3) {
            String h3 = zzhm.substring(0, 3);
            String t3 = zzhm.substring(zzhm.length() - 3, zzhm.length());
            encodeZzhm = h3 + "***" + t3;
        }
        return this.xm + "(" + this.zzlx + encodeZzhm + ")" + this.sbyy + "。";
    }
}
