/*
 * Holds the five common query parameters of a signed cloudcc request. HttpUtils.buildUrlParams
 * reads them and skips any that are still null, so the signature must be set before the final
 * query string is built.
 */
package kd.taxc.tsate.common.ext.cloudcc.beans;

/**
 * Common query parameters of a signed cloudcc request.
 */
public class UrlParams {
    private String version;
    private String timeStamp;
    private String signatureNonce;
    private String accessKeyID;
    /**
     * Null until set, and while null it is left out of the built query string.
     */
    private String signature;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getAccessKeyID() {
        return accessKeyID;
    }

    public void setAccessKeyID(String accessKeyID) {
        this.accessKeyID = accessKeyID;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
