/*
 * Context of a customs declaration download. It carries the date type, the ssqq and ssqz bounds,
 * jgzt and the declaration numbers from the message, and lets the channel request the record
 * status.
 */
package kd.taxc.tsate.business.process.context;

import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Context of a customs declaration download task.
 */
public class BgdDownloadTaskContext extends TaskContext {

    private String dateType;

    /**
     * ssqq and ssqz are Date values copied from the message; this class does not check their
     * order.
     */
    private Date ssqq;

    private Date ssqz;

    private String jgzt;

    /**
     * Passed on by reference. The channel decides what a null or empty list means.
     */
    private List<String> bgdNos;

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public Date getSsqq() {
        return ssqq;
    }

    public void setSsqq(Date ssqq) {
        this.ssqq = ssqq;
    }

    public Date getSsqz() {
        return ssqz;
    }

    public void setSsqz(Date ssqz) {
        this.ssqz = ssqz;
    }

    public String getJgzt() {
        return jgzt;
    }

    public void setJgzt(String jgzt) {
        this.jgzt = jgzt;
    }

    public List<String> getBgdNos() {
        return bgdNos;
    }

    public void setBgdNos(List<String> bgdNos) {
        this.bgdNos = bgdNos;
    }

    /**
     * The public way for a customs channel to request a record status, since
     * setRecordStatusAfterTask is protected. A failed task writes FAIL regardless of this value.
     */
    public void setExecuteStatusByAction(ExecuteStatusEnum status) {
        setRecordStatusAfterTask(status);
    }
}
