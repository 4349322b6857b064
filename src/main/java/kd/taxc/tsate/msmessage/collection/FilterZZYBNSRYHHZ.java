/*
 * Collection filter keyed by the ZZSYBNSR_YBHZ declare type code that keeps every default hook
 * unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class FilterZZYBNSRYHHZ implements ISbbCollectionFilter {

    @Override
    public String name() {
        return DeclareTypeEnum.ZZSYBNSR_YBHZ.getCode();
    }
}
