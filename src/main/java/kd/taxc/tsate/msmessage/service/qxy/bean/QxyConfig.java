/*
 * Holds the connection settings for the remote service: host, application key and secret, plus two
 * feature switches. It has only accessors, so reading and applying the settings happen elsewhere.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 企享云接口配置
 */
public class QxyConfig {

    private String apiHost;

    private String appKey;

    private String appSecret;

    /**
     * Primitive booleans, so both switches read false until a setter is called.
     */
    private boolean directDeclare;

    /**
     * Read through isCbzldmConfig; like directDeclare, it has no effect inside this class.
     */
    private boolean cbzldmConfig;

    public String getApiHost() {
        return apiHost;
    }

    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public boolean isDirectDeclare() {
        return directDeclare;
    }

    public void setDirectDeclare(boolean directDeclare) {
        this.directDeclare = directDeclare;
    }

    public boolean isCbzldmConfig() {
        return cbzldmConfig;
    }

    public void setCbzldmConfig(boolean cbzldmConfig) {
        this.cbzldmConfig = cbzldmConfig;
    }
}
