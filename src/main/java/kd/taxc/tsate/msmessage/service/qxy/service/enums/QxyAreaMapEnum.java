/*
 * Maps six-digit region codes to the two- or four-digit codes used on the qxy side, and resolves a
 * top tax office id to one of those mappings through the area code that TaxOfficeAreaMapEnum
 * returns.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.enums;

import java.util.Arrays;

import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;

public enum QxyAreaMapEnum {

    BEIJING("110000","11"),
    TIANJIN("120000","12"),
    HEBEI("130000","13"),
    SHANXI("140000","14"),
    NEIMENGGU("150000","15"),
    LIAONING("210000","21"),
    JILIN("220000","22"),
    HEILONGJIANG("230000","23"),
    SHANGHAI("310000","31"),
    JIANGSU("320000","32"),
    ZHEJIANG("330000","33"),
    ANHUI("340000","34"),
    FUJIAN("350000","35"),
    JIANGXI("360000","36"),
    SHANDONG("370000","37"),
    HENAN("410000","41"),
    HUBEI("420000","42"),
    HUNAN("430000","43"),
    GUANGDONG("440000","44"),
    GUANGXI("450000","45"),
    HAINAN("460000","46"),
    CHONGQING("500000", "50"),
    SHENZHEN("440300","4403"),
    XIAMEN("350200","3502"),
    Dalian("210200","2102"),
    TIBET("540000","54"),
    XINJIANG("650000","65"),
    NINGXIA("640000","64"),
    SHAANXI("610000","61"),
    GANSU("620000","62"),
    QINGHAI("630000","63"),
    GUIZHOU("520000","52"),
    NINGBO("330200","3302"),
    QINGDAO("370200","3702"),
    SICHUAN("510000","51"),
    YUNNAN("530000","53");

    private String kdCode;
    private String qxyCode;

    QxyAreaMapEnum(String kdCode, String qxyCode) {
        this.kdCode = kdCode;
        this.qxyCode = qxyCode;
    }

    /**
     * Scans every constant and returns the first one whose kdCode equals the argument. It returns
     * null when none matches, and a null argument also gives null. For example, "440300" gives
     * SHENZHEN (qxy "4403") and "440000" gives GUANGDONG.
     */
    public static QxyAreaMapEnum valueOfKdAraeCode(String kdAreaCode){
        return Arrays.stream(QxyAreaMapEnum.values()).filter(v -> v.kdCode.equals(kdAreaCode)).findFirst().orElse(null);

    }

    public String getKdCode() {
        return kdCode;
    }

    public String getQxyCode() {
        return qxyCode;
    }

    public static QxyAreaMapEnum valueOfTopTaxOfficeId(Long topTaxOfficeId){
        // The id is turned into text by string concatenation, so a null id becomes "null" instead
        // of throwing. An unknown office or an area code with no mapping both end in null.
        TaxOfficeAreaMapEnum taxOfficeAreaMapEnum = TaxOfficeAreaMapEnum.valueOfTaxofficeId(topTaxOfficeId+"");
        if(taxOfficeAreaMapEnum == null){
            return null;
        }
        return QxyAreaMapEnum.valueOfKdAraeCode(taxOfficeAreaMapEnum.getAreaCode());
    }
}
