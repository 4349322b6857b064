// Stand-in for the sibling tax module's declaration operations kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {
    APPLY,
    DIRECTDECLARE,
    PAY,
    DIRECTPAY,
    DELETE
}
