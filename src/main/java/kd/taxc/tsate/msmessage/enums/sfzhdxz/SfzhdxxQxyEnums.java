/*
 * Maps each tax-type verification field between two naming schemes: every constant pairs a system
 * field key with the key used for the same value on the channel side, and the two getters read
 * them back.
 */
package kd.taxc.tsate.msmessage.enums.sfzhdxz;

/**
 * 核定信息字段映射
 *
 */
public enum SfzhdxxQxyEnums {

    /**
     * 征收品目
     */
    ZSPM("zspm", "sbpmName"),
    /**
     * 征收子目
     */
    ZSZM("zszm", "zszm"),
    /**
     * 征收子目代码
     */
    ZSZMDM("zszmdm", "zszmdm"),
    /**
     * 税率
     */
    TAX_RATE("taxrate", "slhdwse"),
    /**
     * 征收方式
     */
    LEVE_TYPE("levytype", "zsfs"),
    /**
     * 纳税期限
     */
    TAX_LIMIT("taxlimit", "nsqxdm"),
    /**
     * 有效期起
     */
    EFFECTIVE_DATE("effectivedate", "yxqq"),
    /**
     * 有效期止
     */
    EXPIRY_DATE("expirydate", "yxqz"),
    /**
     * 征收项目
     */
    ZSXM("zsxm", "sbxmName");


    /**
     * Key on the system side, such as taxrate; channelField holds the matching channel key, such
     * as slhdwse.
     */
    private String sysField;
    private String channelField;

    SfzhdxxQxyEnums(String sysField, String channelField) {
        this.sysField = sysField;
        this.channelField = channelField;
    }

    public String getSysField() {
        return this.sysField;
    }

    public String getChannelField() {
        return this.channelField;
    }
}
