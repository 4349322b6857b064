/*
 * Gives the localized label put into a downloaded file's name for each file operation key. getName
 * loads the label through ResManager.loadKDString, using resKey as the lookup key, on every call.
 * valueOfType returns "" for operations that have no label.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operation key of a file download to the label put before the file extension.
 */
public enum DeclareFileSuffixNameEnum {
    WSPZ("wspz", "完税凭证", "DeclareFileSuffixNameEnum_0"),
    SBBFILE("sbbfile", "申报表", "DeclareFileSuffixNameEnum_1"),
    SBJT("sbjt", "申报截图", "DeclareFileSuffixNameEnum_2"),
    KKJT("kkjt", "扣款截图", "DeclareFileSuffixNameEnum_3");

    private final String type;
    private final String name;
    private final String resKey;

    DeclareFileSuffixNameEnum(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Not cached: each call performs a fresh resource lookup under taxc-tsate-mservice.
        return ResManager.loadKDString(name, resKey, "taxc-tsate-mservice", new Object[0]);
    }

    /**
     * @return the label, or "" for another operation
     */
    public static String valueOfType(String type) {
        for (DeclareFileSuffixNameEnum value : values()) {
            // Exact, case-sensitive match on the operation key.
            if (value.type.equals(type)) {
                return value.getName();
            }
        }
        return "";
    }
}
