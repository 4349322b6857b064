/*
 * Maps the single-digit status strings exchanged with the service to constants; valueOfCode scans
 * them in declaration order and returns the matching constant or null.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * @Description 企享云申报状态枚举类
 */
public enum QxyDeclareStatusEnum {

    INIT("1"),
    SUCCESS("2"),
    FAIL("3"),
    CANCEING("4"),
    SUCCESS_NONEEDPAY("5"),
    SUCCESS_NOPAY("6"),
    SUCCESS_PAYED("7"),
    SUCCESS_PAYING("8");

    private String code;

    QxyDeclareStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Example: "5" gives SUCCESS_NONEEDPAY, while "9", an empty string or null match nothing and
     * return null.
     */
    public static QxyDeclareStatusEnum valueOfCode(String code){
        Optional<QxyDeclareStatusEnum> op = Arrays.stream(QxyDeclareStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
