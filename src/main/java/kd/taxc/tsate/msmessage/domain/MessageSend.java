/*
 * Mutable bean describing one message to build and the outcome of sending it. msgtype,
 * businesstype, supplier and nodetype match the arguments that MessageConstant takes, while
 * dealtimes, errormsg, reqcontent and status record the sending. Every field is plain state, read
 * and written through its getter and setter with no checks.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * One message to build: which declaration, which template, which supplier; and how its sending went.
 */
public class MessageSend {
    /**
     * The id, like the business id and version, is carried as text.
     */
    private String id;
    private String msgtype;
    private String businessid;
    private String businesstype;
    private String subBusinesstype;
    private String nsrType;
    private String supplier;
    private String nodetype;
    private String taxtype;
    private String version;
    /**
     * Being a primitive, an unset flag reads false, while the other fields read null.
     */
    private boolean isspecial;
    /**
     * The boxed count is null until set, so arithmetic on it must handle null before unboxing.
     */
    private Integer dealtimes;
    private String errormsg;
    private String reqcontent;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getBusinessid() {
        return businessid;
    }

    public void setBusinessid(String businessid) {
        this.businessid = businessid;
    }

    public String getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(String businesstype) {
        this.businesstype = businesstype;
    }

    public String getSubBusinesstype() {
        return subBusinesstype;
    }

    public void setSubBusinesstype(String subBusinesstype) {
        this.subBusinesstype = subBusinesstype;
    }

    public String getNsrType() {
        return nsrType;
    }

    public void setNsrType(String nsrType) {
        this.nsrType = nsrType;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getNodetype() {
        return nodetype;
    }

    public void setNodetype(String nodetype) {
        this.nodetype = nodetype;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Bean introspection reads this getter as a property named isspecial.
     */
    public boolean isIsspecial() {
        return isspecial;
    }

    public void setIsspecial(boolean isspecial) {
        this.isspecial = isspecial;
    }

    public Integer getDealtimes() {
        return dealtimes;
    }

    public void setDealtimes(Integer dealtimes) {
        this.dealtimes = dealtimes;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getReqcontent() {
        return reqcontent;
    }

    public void setReqcontent(String reqcontent) {
        this.reqcontent = reqcontent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
