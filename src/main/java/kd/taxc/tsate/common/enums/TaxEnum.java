/*
 * Bare constants with no code fields, so name() is the only text each one carries.
 */
package kd.taxc.tsate.common.enums;

/**
 * Sub taxes of a property and behaviour tax (ccxws) declaration.
 */
public enum TaxEnum {
    YHS,
    HBS,
    CCS,
    FCS,
    CZTDSYS,
    TDZZS,
    SZYS
}
