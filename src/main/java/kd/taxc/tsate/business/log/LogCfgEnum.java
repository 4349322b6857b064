package kd.taxc.tsate.business.log;

/**
 * Kinds of stored provider API logs.
 */
public enum LogCfgEnum {
    /** IRAS (Singapore) submissions */
    SingaporeSubmit
}
