/*
 * Mutable row for one tax item owed, used as pay's input. pay copies only yzpzxh, yzpzmxxh,
 * zsxmDm, zspmDm, skssqq, skssqz and ybtse into the request row. The name fields, kkje, jkzt,
 * status, message and dzsphm are never sent.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 应缴税费信息：jkzt 0 未缴款 1 已缴款；status 0 未发送 1 执行中 2 成功 3 失败
 */
public class YjsfInfo {

    private String yzpzxh;

    private String yzpzmxxh;

    private String zsxmDm;

    private String zsxmmc;

    private String zspmDm;

    private String zspmmc;

    private String skssqq;

    private String skssqz;

    /**
     * Sent exactly as this string, with no numeric parsing or rounding, so the amount's format is
     * whatever the caller set.
     */
    private String ybtse;

    /**
     * Held apart from ybtse and never placed in the pay request.
     */
    private String kkje;

    /**
     * jkzt and status are string codes, so any check must compare text values such as "0" rather
     * than numbers.
     */
    private String jkzt;

    private String status;

    /**
     * Free text kept with the item; pay neither sends it nor fills it in.
     */
    private String message;

    private String dzsphm;

    public String getYzpzxh() {
        return yzpzxh;
    }

    public void setYzpzxh(String yzpzxh) {
        this.yzpzxh = yzpzxh;
    }

    public String getYzpzmxxh() {
        return yzpzmxxh;
    }

    public void setYzpzmxxh(String yzpzmxxh) {
        this.yzpzmxxh = yzpzmxxh;
    }

    public String getZsxmDm() {
        return zsxmDm;
    }

    public void setZsxmDm(String zsxmDm) {
        this.zsxmDm = zsxmDm;
    }

    public String getZsxmmc() {
        return zsxmmc;
    }

    public void setZsxmmc(String zsxmmc) {
        this.zsxmmc = zsxmmc;
    }

    public String getZspmDm() {
        return zspmDm;
    }

    public void setZspmDm(String zspmDm) {
        this.zspmDm = zspmDm;
    }

    public String getZspmmc() {
        return zspmmc;
    }

    public void setZspmmc(String zspmmc) {
        this.zspmmc = zspmmc;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getYbtse() {
        return ybtse;
    }

    public void setYbtse(String ybtse) {
        this.ybtse = ybtse;
    }

    public String getKkje() {
        return kkje;
    }

    public void setKkje(String kkje) {
        this.kkje = kkje;
    }

    public String getJkzt() {
        return jkzt;
    }

    public void setJkzt(String jkzt) {
        this.jkzt = jkzt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDzsphm() {
        return dzsphm;
    }

    public void setDzsphm(String dzsphm) {
        this.dzsphm = dzsphm;
    }
}
