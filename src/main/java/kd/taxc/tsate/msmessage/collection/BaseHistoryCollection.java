/*
 * Single-method contract that receives a downloaded data map, may change it in place, and returns
 * a map.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

/**
 * Adjusts downloaded history / opening / verification data in place before it is rendered.
 */
public interface BaseHistoryCollection {

    Map<String, Object> doBusiness(Map<String, Object> dataMap);
}
