/*
 * Picks which entry of the status list to read for a status key. tbzt reuses the declare entry, so
 * a status sync reads the same stateType as a declaration. Keys compare case-sensitively, which
 * matters for the camel-case getData; an unknown key gives null.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * Status key of a KD (ZWY) query to the stateType of the matching entry in the get/state stateList.
 */
public enum KdStateTypeEnum {
    /** 申报 */
    DIRECTDECLARE("directdeclare", "declare"),
    /** 同步状态，按申报状态 */
    TBZT("tbzt", "declare"),
    /** 缴款 */
    FASTPAY("fastpay", "debit"),
    /** 预约缴款 */
    YYJK("yyjk", "appointDebit"),
    /** 取数 */
    GETDATA("getData", "taxData"),
    /** 申报截图 */
    SBJT("sbjt", "declareScreenshot"),
    /** 扣款截图 */
    KKJT("kkjt", "debitScreenshot");

    private final String key;
    private final String type;

    KdStateTypeEnum(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the stateType, or null for an unknown key
     */
    public static String getTypeByKey(String key) {
        for (KdStateTypeEnum value : values()) {
            // A null or unknown key returns null, leaving the caller no entry to look for.
            if (value.key.equals(key)) {
                return value.type;
            }
        }
        return null;
    }
}
