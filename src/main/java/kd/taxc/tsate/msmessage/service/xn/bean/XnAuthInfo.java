/*
 * Carries one org's public key, app key and secret, which req passes to EncryptClient and also
 * sends as app_key.
 */
package kd.taxc.tsate.msmessage.service.xn.bean;

public class XnAuthInfo {
    private String pk;
    private String appk;
    private String seck;

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getAppk() {
        return appk;
    }

    public void setAppk(String appk) {
        this.appk = appk;
    }

    public String getSeck() {
        return seck;
    }

    public void setSeck(String seck) {
        this.seck = seck;
    }
}
