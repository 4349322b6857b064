/*
 * Carries the result of a declaration-list download as two lists, per-tax status records and image
 * address strings, with plain getters and setters and no checks; a list stays null until it is
 * set.
 */
package kd.taxc.tsate.msmessage.service.zwy.constant;

import java.io.Serializable;
import java.util.List;

/**
 * 申报清册下载结果：税种申报缴款状态列表与截图地址列表
 */
public class ZwySbqcDownloadApiDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ZwySbqcDownloadApiTaxstatusData> taxStatusList;

    private List<String> imagesList;

    public List<ZwySbqcDownloadApiTaxstatusData> getTaxStatusList() {
        return taxStatusList;
    }

    public void setTaxStatusList(List<ZwySbqcDownloadApiTaxstatusData> taxStatusList) {
        this.taxStatusList = taxStatusList;
    }

    public List<String> getImagesList() {
        return imagesList;
    }

    public void setImagesList(List<String> imagesList) {
        this.imagesList = imagesList;
    }
}
