/*
 * Getter and setter bean that send places whole into the request envelope under identification.
 * Because of that, every field with a getter, pd included, is serialized into the posted JSON.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 税局登录身份：角色、证件类型、用户类型、姓名、证件号码、密码
 */
public class Identification {

    private String role;

    private String sfzjlxDm;

    private String yhlx;

    private String xm;

    private String sfzjhm;

    /**
     * Serialized like the other fields; send's info logs record only the URL, tranSeq and
     * response, not the request envelope.
     */
    private String pd;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSfzjlxDm() {
        return sfzjlxDm;
    }

    public void setSfzjlxDm(String sfzjlxDm) {
        this.sfzjlxDm = sfzjlxDm;
    }

    public String getYhlx() {
        return yhlx;
    }

    public void setYhlx(String yhlx) {
        this.yhlx = yhlx;
    }

    public String getXm() {
        return xm;
    }

    public void setXm(String xm) {
        this.xm = xm;
    }

    public String getSfzjhm() {
        return sfzjhm;
    }

    public void setSfzjhm(String sfzjhm) {
        this.sfzjhm = sfzjhm;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }
}
