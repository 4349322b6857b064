/*
 * Links each financial-statement declare type to its filing subclass code and its template code.
 * QxyQcService looks up an entry by declare type code and sends both codes when it starts an
 * opening-balance task.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 财务报表资料报送小类代码（zlbsxlDm）与模板编码
 */
public enum QxyCbZlbsxlDmEnum {

    /**
     * 企业会计准则（一般企业）
     */
    FR0001(DeclareTypeEnum.FR0001, "ZL1001001", "CWBBQYKJZZYBQY"),
    /**
     * 小企业会计准则
     */
    FR0002(DeclareTypeEnum.FR0002, "ZL1001003", "CWBBXQYKJZZ"),
    /**
     * 企业会计准则（一般企业，已执行新金融准则、新收入准则和新租赁准则）
     */
    FR0003(DeclareTypeEnum.FR0003, "ZL1001050", "CWBBQYKJZZYBQYXJZ"),
    /**
     * 企业会计制度
     */
    FR0004(DeclareTypeEnum.FR0004, "ZL1001002", "CWBBQYKJZD"),
    /**
     * 民间非营利组织会计制度
     */
    FR0011(DeclareTypeEnum.FR0011, "ZL1001004", "CWBBMJFYLZZKJZD");

    /**
     * getDeclareType().getCode() is the key that valueOfDeclareType compares against.
     */
    private final DeclareTypeEnum declareType;

    private final String code;

    private final String templateCode;

    QxyCbZlbsxlDmEnum(DeclareTypeEnum declareType, String code, String templateCode) {
        this.declareType = declareType;
        this.code = code;
        this.templateCode = templateCode;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public String getCode() {
        return code;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    /**
     * 非财务报表申报类型返回 null
     */
    public static QxyCbZlbsxlDmEnum valueOfDeclareType(String declareTypeCode) {
        // A linear scan over five constants; a null or unmatched code returns null, and callers
        // then send null codes.
        for (QxyCbZlbsxlDmEnum cb : QxyCbZlbsxlDmEnum.values()) {
            if (cb.getDeclareType().getCode().equals(declareTypeCode)) {
                return cb;
            }
        }
        return null;
    }
}
