/*
 * Carries one taxpayer's login identity as a plain mutable bean. Every field starts null and is
 * filled through its setter, getters return the stored references as they are, and nothing is
 * validated or derived. paramMap is held by reference, so a caller that changes the map after
 * setParamMap also changes what this object returns.
 */
package kd.taxc.tsate.common.ext.aisino.beans;

import java.util.Map;

/**
 * Tax bureau login identity of a taxpayer (from the declaration config).
 */
public class IdentityData {

    /**
     * Boxed id, so an identity that is not yet tied to a stored row reports null rather than zero.
     */
    private Long id;
    private String username;
    /**
     * Held exactly as set; no getter transforms this field, taxmanPwd or capassword.
     */
    private String password;
    private String nsrmc;
    private String nsrsbh;
    private String taxmanName;
    private String taxmanPwd;
    private String capassword;
    private String telephoneNum;
    private String tgzh;
    private String jghm;
    private String jgport;
    /**
     * Stored as free text; nothing here restricts it to any set of codes.
     */
    private String loginType;
    private String validatestatus;
    private String dlsf;
    private String taxmanSfz;
    private String dldq;
    private String qyid;
    /**
     * Extra channel parameters, kept as the given map itself rather than a copy; null until
     * setParamMap is called.
     */
    private Map<String, String> paramMap;

    /**
     * Leaves every field null, including paramMap, so readers must treat each getter as possibly
     * null.
     */
    public IdentityData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNsrmc() {
        return nsrmc;
    }

    public void setNsrmc(String nsrmc) {
        this.nsrmc = nsrmc;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getTaxmanName() {
        return taxmanName;
    }

    public void setTaxmanName(String taxmanName) {
        this.taxmanName = taxmanName;
    }

    public String getTaxmanPwd() {
        return taxmanPwd;
    }

    public void setTaxmanPwd(String taxmanPwd) {
        this.taxmanPwd = taxmanPwd;
    }

    public String getCapassword() {
        return capassword;
    }

    public void setCapassword(String capassword) {
        this.capassword = capassword;
    }

    public String getTelephoneNum() {
        return telephoneNum;
    }

    public void setTelephoneNum(String telephoneNum) {
        this.telephoneNum = telephoneNum;
    }

    public String getTgzh() {
        return tgzh;
    }

    public void setTgzh(String tgzh) {
        this.tgzh = tgzh;
    }

    public String getJghm() {
        return jghm;
    }

    public void setJghm(String jghm) {
        this.jghm = jghm;
    }

    public String getJgport() {
        return jgport;
    }

    public void setJgport(String jgport) {
        this.jgport = jgport;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getValidatestatus() {
        return validatestatus;
    }

    public void setValidatestatus(String validatestatus) {
        this.validatestatus = validatestatus;
    }

    public String getDlsf() {
        return dlsf;
    }

    public void setDlsf(String dlsf) {
        this.dlsf = dlsf;
    }

    public String getTaxmanSfz() {
        return taxmanSfz;
    }

    public void setTaxmanSfz(String taxmanSfz) {
        this.taxmanSfz = taxmanSfz;
    }

    public String getDldq() {
        return dldq;
    }

    public void setDldq(String dldq) {
        this.dldq = dldq;
    }

    public String getQyid() {
        return qyid;
    }

    public void setQyid(String qyid) {
        this.qyid = qyid;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * Keeps the caller's map instance; passing null clears the parameters.
     */
    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
