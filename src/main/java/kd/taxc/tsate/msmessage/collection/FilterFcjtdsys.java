/*
 * Collection filter keyed by the CCXWS_FCJTDSYS declare type code that keeps every default hook
 * unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class FilterFcjtdsys implements ISbbCollectionFilter {

    @Override
    public String name() {
        return DeclareTypeEnum.CCXWS_FCJTDSYS.getCode();
    }
}
