// Stand-in for the sibling tax module's declaration model versions kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ModelVersionEnum {
    MODEL1("model1", "1.0"),
    MODEL2("model2", "2.0"),
    MODEL3("model3", "3.0");

    private final String key;
    private final String version;

    ModelVersionEnum(String key, String version) {
        this.key = key;
        this.version = version;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    /** The constant with this key (or version, or name); null when none. */
    public static ModelVersionEnum getEnumByKey(String key) {
        for (ModelVersionEnum e : values()) {
            if (e.key.equalsIgnoreCase(String.valueOf(key)) || e.version.equals(key) || e.name().equalsIgnoreCase(String.valueOf(key))) {
                return e;
            }
        }
        return null;
    }
}
