/*
 * Two-string holder for a payment deduction result; kkfhDm is kept as a String, so codes keep
 * their leading zeros.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 缴款结果：扣款返回代码（000 成功，001 执行中，002 作废，999 超时）与名称
 */
public class PayStatusInfo {

    private String kkfhDm;

    private String kkfhmc;

    public String getKkfhDm() {
        return kkfhDm;
    }

    public void setKkfhDm(String kkfhDm) {
        this.kkfhDm = kkfhDm;
    }

    public String getKkfhmc() {
        return kkfhmc;
    }

    public void setKkfhmc(String kkfhmc) {
        this.kkfhmc = kkfhmc;
    }
}
