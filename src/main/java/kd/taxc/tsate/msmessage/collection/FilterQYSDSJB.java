/*
 * Collection filter keyed by the QYSDSJB declare type code that keeps every default hook
 * unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class FilterQYSDSJB implements ISbbCollectionFilter {

    @Override
    public String name() {
        return DeclareTypeEnum.QYSDSJB.getCode();
    }
}
