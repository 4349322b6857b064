// Stand-in for the platform's upgrade result bean (kd.bos.service.upgrade.UpgradeResult).
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;
    private String log;
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
