/*
 * Holds the code of a declaration dialog option and its memo, with plain accessors and no logic.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

/**
 * 企享云申报弹窗选项
 */
public class DiaologOption {

    private String optionCode;

    /**
     * The memo is kept as a raw JSON string and is not parsed in this class.
     */
    private String memoJson;

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getMemoJson() {
        return memoJson;
    }

    public void setMemoJson(String memoJson) {
        this.memoJson = memoJson;
    }
}
