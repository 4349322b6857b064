/*
 * Plain holder of one API call log, built by ApiLogService.genLog, saved by writeLog and rebuilt
 * by queryOneLogBySbbid.
 */
package kd.taxc.tsate.business.log;

import java.util.Date;

/**
 * One logged provider API call.
 */
public class ApiLog {

    /**
     * Null until writeLog saves the row and copies back the generated id.
     */
    private Long id;
    /**
     * Name of the LogCfgEnum constant, matched as text when logs are queried.
     */
    private String logCfg;
    private String businessKey;
    private String url;
    /**
     * Raw request body, stored in the req_tag column.
     */
    private String req;
    /**
     * Raw response body, stored in the rep_tag column.
     */
    private String rep;
    /**
     * Id of the task record the call belongs to; queryOneLogBySbbid finds logs only through it.
     */
    private Long taskRecordId;
    /**
     * genLog sets this to the build time, and writeLog uses the current time when it is null.
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLogCfg() {
        return logCfg;
    }

    public void setLogCfg(String logCfg) {
        this.logCfg = logCfg;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReq() {
        return req;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public String getRep() {
        return rep;
    }

    public void setRep(String rep) {
        this.rep = rep;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
