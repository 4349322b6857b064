/*
 * Collection filter keyed by the QTSF_FSSTYSBB declare type code that keeps every default hook
 * unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class FilterQTSFFSSTYSBB implements ISbbCollectionFilter {

    @Override
    public String name() {
        return DeclareTypeEnum.QTSF_FSSTYSBB.getCode();
    }
}
