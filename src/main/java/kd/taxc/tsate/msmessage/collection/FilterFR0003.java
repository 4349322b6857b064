/*
 * Collection filter keyed by the FR0003 declare type code that keeps every default hook unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class FilterFR0003 implements ISbbCollectionFilter {

    @Override
    public String name() {
        return DeclareTypeEnum.FR0003.getCode();
    }
}
