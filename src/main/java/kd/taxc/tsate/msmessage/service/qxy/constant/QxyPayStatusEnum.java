/*
 * Maps the payment status strings "0" through "3" to constants; valueOfCode returns the constant
 * with an equal code, or null when none matches, a null argument included.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * @Description 企享云缴税状态枚举类
 */
public enum QxyPayStatusEnum {

    SUCCESS("0"),
    VALIDFAIL("1"),
    NOPAYMENT("2"),
    FAIL("3");

    private String code;

    QxyPayStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static QxyPayStatusEnum valueOfCode(String code){
            Optional<QxyPayStatusEnum> op = Arrays.stream(QxyPayStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
