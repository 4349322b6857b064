/*
 * Collection filter keyed "zzsyjskb" that keeps every default hook unchanged.
 */
package kd.taxc.tsate.msmessage.collection;

public class FilterZZSYJSKB implements ISbbCollectionFilter {

    @Override
    public String name() {
        return "zzsyjskb";
    }
}
