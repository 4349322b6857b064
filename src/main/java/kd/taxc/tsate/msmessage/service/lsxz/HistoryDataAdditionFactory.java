/*
 * Supplies the IHistoryDataAddtion steps to run on downloaded data for a declare type; every call
 * returns an empty list whatever the declare type.
 */
package kd.taxc.tsate.msmessage.service.lsxz;

import java.util.Collections;
import java.util.List;

/**
 * The additions that apply to downloaded data of a declare type; no declare type has one.
 */
public class HistoryDataAdditionFactory {

    private HistoryDataAdditionFactory() {
    }

    /**
     * @return the additions of the declare type, never null
     */
    public static List<IHistoryDataAddtion> get(String declareType) {
        // The list is immutable, so callers can loop over it without a null check but must not add
        // to it.
        return Collections.emptyList();
    }
}
