/*
 * Pairs each request operation key with the task type number stored on a record, with one reverse
 * lookup for each side. Both lookups scan the constants in declaration order, compare with exact,
 * case-sensitive String.equals and return null when nothing matches.
 */
package kd.taxc.tsate.common.enums;

/**
 * Task types. key is the operation key of a request (params.key / vo name / message type),
 * executeType the number stored in tsate_declare_record.executetype (tsate_tasktype.number).
 */
public enum ExecuteTypeEnums {
    ZLSB("directdeclare", "ZLSB"),
    ZLJK("fastpay", "ZLJK"),
    SJYZ("verify", "SJYZ"),
    SBZF("undo", "SBZF"),
    TBZT("tbzt", "TBZT"),
    QCXZ("qcxz", "QCXZ"),
    LSXZ("lsxz", "LSXZ"),
    WSPZ("wspz", "WSPZ"),
    SBBFILE("sbbfile", "SBBFILE"),
    /**
     * The key and the constant name differ here: the key is "sbsxxz" while the stored type is
     * "SBQC", so valuesOfKey("sbsxxz") yields SBQC.
     */
    SBQC("sbsxxz", "SBQC"),
    JKJGXX("jkjgxx", "JKJGXX"),
    SFZHDXX("sfzhdxx", "SFZHDXX"),
    /**
     * Unlike the other keys this one is upper case, so valuesOfKey("ckbgdxz") returns null.
     */
    CKBGDXZ("CKBGDXZ", "CKBGDXZ"),
    RYXXBS("ryxxbs", "RYXXBS"),
    YBSS("ybss", "YBSS"),
    YBSSFK("ybssfk", "YBSSFK"),
    TGZHGL("tgzhgl", "TGZHGL"),
    YYJK("yyjk", "YYJK"),
    TBSH("tbsh", "TBSH");

    private final String key;
    private final String executeType;

    ExecuteTypeEnums(String key, String executeType) {
        this.key = key;
        this.executeType = executeType;
    }

    public String getKey() {
        return key;
    }

    public String getExecuteType() {
        return executeType;
    }

    public static ExecuteTypeEnums valuesOfKey(String key) {
        for (ExecuteTypeEnums e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    public static ExecuteTypeEnums valuesOfExecuteType(String executeType) {
        for (ExecuteTypeEnums e : values()) {
            if (e.executeType.equals(executeType)) {
                return e;
            }
        }
        return null;
    }
}
