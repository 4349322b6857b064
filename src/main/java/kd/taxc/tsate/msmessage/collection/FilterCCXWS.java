/*
 * Collection filter keyed "ccxws" that keeps every default hook unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

public class FilterCCXWS implements ISbbCollectionFilter {

    @Override
    public String name() {
        return "ccxws";
    }
}
