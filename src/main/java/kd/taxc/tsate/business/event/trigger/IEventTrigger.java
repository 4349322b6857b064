/*
 * A single-method interface, so a lambda can implement it, as TriggerHelper does.
 */
package kd.taxc.tsate.business.event.trigger;

/**
 * Tells the requester of a task that its monitoring record was closed.
 */
public interface IEventTrigger {

    void notifyEvent();
}
