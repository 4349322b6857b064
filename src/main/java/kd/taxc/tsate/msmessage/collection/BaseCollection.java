/*
 * Single-method contract that takes a MessageSend and returns its collected data in a map keyed by
 * arbitrary objects.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * Collects the data of one declaration message; the map returned stays mutable for the caller.
 */
public interface BaseCollection {

    Map<Object, Object> doBusiness(MessageSend message);
}
