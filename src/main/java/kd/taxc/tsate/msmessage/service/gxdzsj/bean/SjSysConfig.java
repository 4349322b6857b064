/*
 * Supplies appid and key to send. A null config or an empty key produces a request whose sign
 * field is an empty string.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 税局接口应用配置：应用id与密钥
 */
public class SjSysConfig {

    private String appid;

    private String key;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
