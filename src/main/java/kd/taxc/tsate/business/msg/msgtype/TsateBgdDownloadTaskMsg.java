/*
 * Carries the org, date range and filters of a customs declaration download; TsateTaskMsgConsumer
 * hands every message of this type to XnGbdProcess, whatever its supplier.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.Date;
import java.util.List;

import kd.taxc.tsate.business.msg.TsateTaskMsg;

/**
 * Customs declaration download task.
 */
public class TsateBgdDownloadTaskMsg extends TsateTaskMsg {

    private Long orgId;

    private String dateType;

    private Date ssqq;

    private Date ssqz;

    private String jgZt;

    /**
     * Declaration numbers to fetch; there is no default, so the list is null until set.
     */
    private List<String> bgdNos;

    public TsateBgdDownloadTaskMsg() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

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

    public String getJgZt() {
        return jgZt;
    }

    public void setJgZt(String jgZt) {
        this.jgZt = jgZt;
    }

    public List<String> getBgdNos() {
        return bgdNos;
    }

    public void setBgdNos(List<String> bgdNos) {
        this.bgdNos = bgdNos;
    }
}
