/*
 * Collection filter keyed by the FR0004 declare type code that keeps every default hook unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class FilterFR0004 implements ISbbCollectionFilter {

    @Override
    public String name() {
        return DeclareTypeEnum.FR0004.getCode();
    }
}
