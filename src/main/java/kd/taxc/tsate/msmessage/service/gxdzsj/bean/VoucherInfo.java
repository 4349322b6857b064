/*
 * Mutable holder for one voucher record. wszmuuid, fileuuid and dzsphm share their names with the
 * queryVoucher and issueVoucher parameters, which take them as separate strings. fileName and
 * fileUrl have no counterpart in the request methods.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj.bean;

/**
 * 电子完税凭证信息：请求流水号、凭证编号、税票号码、文件名与文件地址
 */
public class VoucherInfo {

    private String wszmuuid;

    private String fileuuid;

    private String dzsphm;

    private String fileName;

    private String fileUrl;

    public String getWszmuuid() {
        return wszmuuid;
    }

    public void setWszmuuid(String wszmuuid) {
        this.wszmuuid = wszmuuid;
    }

    public String getFileuuid() {
        return fileuuid;
    }

    public void setFileuuid(String fileuuid) {
        this.fileuuid = fileuuid;
    }

    public String getDzsphm() {
        return dzsphm;
    }

    public void setDzsphm(String dzsphm) {
        this.dzsphm = dzsphm;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
