/*
 * Maps provincial and separately planned city tax bureaus to their administrative area codes, and
 * recognises a bureau from a tax office id by rebuilding each constant's tax office number and
 * comparing it with the number stored on bastax_taxorgan.
 */
package kd.taxc.tsate.business.config.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Maps a provincial (or separately planned city) tax bureau to its six-digit administrative area
 * code. The bureau is recognised by its tax office code: "1" + the first four digits of the area
 * code + "000000" (e.g. 11100000000 for 110000, 14403000000 for 440300).
 */
public enum TaxOfficeAreaMapEnum {

    BEIJING("110000"),
    TIANJIN("120000"),
    HEBEI("130000"),
    SHANXI("140000"),
    NEIMENGGU("150000"),
    LIAONING("210000"),
    /**
     * Separately planned cities such as this one keep their city digits, so their codes do not end
     * in "0000".
     */
    DALIAN("210200"),
    JILIN("220000"),
    HEILONGJIANG("230000"),
    SHANGHAI("310000"),
    JIANGSU("320000"),
    ZHEJIANG("330000"),
    NINGBO("330200"),
    ANHUI("340000"),
    FUJIAN("350000"),
    XIAMEN("350200"),
    JIANGXI("360000"),
    SHANDONG("370000"),
    QINGDAO("370200"),
    HENAN("410000"),
    HUBEI("420000"),
    HUNAN("430000"),
    GUANGDONG("440000"),
    SHENZHEN("440300"),
    GUANGXI("450000"),
    HAINAN("460000"),
    CHONGQING("500000"),
    SICHUAN("510000"),
    GUIZHOU("520000"),
    YUNNAN("530000"),
    TIBET("540000"),
    SHAANXI("610000"),
    GANSU("620000"),
    QINGHAI("630000"),
    NINGXIA("640000"),
    XINJIANG("650000");

    private final String areaCode;

    TaxOfficeAreaMapEnum(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getTaxOfficeNumber() {
        // Example: "210200" gives "1" + "2102" + "000000" = "12102000000"; only the first four
        // digits of the area code are used.
        return "1" + areaCode.substring(0, 4) + "000000";
    }

    /**
     * The bureau whose tax office (bastax_taxorgan, by id) carries the bureau code; null when the
     * id is not a number, unknown or not a mapped bureau.
     */
    public static TaxOfficeAreaMapEnum valueOfTaxofficeId(String taxOfficeId) {
        // The digits-only check keeps Long.valueOf from receiving signs, spaces or letters.
        if (taxOfficeId == null || !taxOfficeId.matches("\\d+")) {
            return null;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("bastax_taxorgan", "id,number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(taxOfficeId))});
        if (dyn == null) {
            return null;
        }
        String number = dyn.getString("number");
        // A linear scan over the constants; an office whose number matches none of them, such as a
        // district office, gives null.
        for (TaxOfficeAreaMapEnum value : values()) {
            if (value.getTaxOfficeNumber().equals(number)) {
                return value;
            }
        }
        return null;
    }
}
