/*
 * Carries the answered options of a pop-up dialog; TasteDeclarePopupBusiness.buildPopupFromData
 * fills it and never returns one with an empty list.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * Data of a tax bureau pop-up dialog with the options the user picked.
 */
public class PopupFromDataVo {
    private List<SelectOptionVo> selectOptions;

    public List<SelectOptionVo> getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(List<SelectOptionVo> selectOptions) {
        this.selectOptions = selectOptions;
    }
}
