/*
 * One answered option. When built from stored pop-up rows, optionCode is never empty, since rows
 * without a code are skipped; optionValue may be null.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

/**
 * One answered option of a tax bureau pop-up dialog.
 */
public class SelectOptionVo {
    private String optionCode;
    private String optionValue;

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }
}
