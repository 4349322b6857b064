/*
 * Contract for an upgrade step: a name plus an upgrade action that receives an id string.
 */
package kd.taxc.tsate.common.upgrade;

/**
 * A data upgrade step of this app.
 */
public interface ITsateUpgradService {

    String getName();

    void upgrade(String id);
}
