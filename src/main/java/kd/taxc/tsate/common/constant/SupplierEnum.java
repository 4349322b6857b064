/*
 * Lists the declaration channels, each with a fixed id, code and name. valueOfCode and valueOfId
 * scan all constants and return the first exact match, or null when none matches. In every
 * constant the code and name are the same string.
 */
package kd.taxc.tsate.common.constant;

/**
 * Declaration channels (service providers). id is the preset tsate_channel id, code the channel
 * number (tsate_channel.number, the "supplier" request parameter), name the template folder
 * under message/.
 */
public enum SupplierEnum {
    ZWY(1L, "zwy", "zwy"),
    YZF(2L, "yzf", "yzf"),
    QXY(3L, "qxy", "qxy"),
    GXSJ(4L, "gxsj", "gxsj"),
    SZYH(5L, "szyh", "szyh"),
    CLOUDCC(6L, "cloudcc", "cloudcc"),
    SINGPORE(7L, "singpore", "singpore"),
    XN(8L, "xn", "xn");

    private final Long id;
    private final String code;
    private final String name;

    SupplierEnum(Long id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum e : values()) {
            // Exact, case-sensitive compare with the constant on the left: "QXY" or null both end
            // in null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static SupplierEnum valueOfId(Long id) {
        for (SupplierEnum e : values()) {
            // Boxed equals compares values, so new Long(3) finds QXY; a null id matches nothing
            // and gives null.
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
