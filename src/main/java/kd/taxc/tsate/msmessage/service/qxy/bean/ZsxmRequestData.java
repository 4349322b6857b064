/*
 * Holds one line of a levy item request: period start and end, form type code and item code, all
 * serialised with fastjson.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 征收项目请求明细
 */
public class ZsxmRequestData {

    /**
     * The annotation is repeated on the field, getter and setter so that the key is always ssqQ,
     * whatever fastjson would derive from the accessor names.
     */
    @JSONField(name = "ssqQ")
    private String ssqQ;

    @JSONField(name = "ssqZ")
    private String ssqZ;

    @JSONField(name = "yzpzzlDm")
    private String yzpzzlDm;

    @JSONField(name = "zspmDm")
    private String zspmDm;

    @JSONField(name = "ssqQ")
    public String getSsqQ() {
        return ssqQ;
    }

    @JSONField(name = "ssqQ")
    public void setSsqQ(String ssqQ) {
        this.ssqQ = ssqQ;
    }

    @JSONField(name = "ssqZ")
    public String getSsqZ() {
        return ssqZ;
    }

    @JSONField(name = "ssqZ")
    public void setSsqZ(String ssqZ) {
        this.ssqZ = ssqZ;
    }

    /**
     * These two properties carry no annotation, so fastjson derives their keys from the accessor
     * names.
     */
    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    public void setYzpzzlDm(String yzpzzlDm) {
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getZspmDm() {
        return zspmDm;
    }

    public void setZspmDm(String zspmDm) {
        this.zspmDm = zspmDm;
    }
}
