/*
 * Fixed tax source type ids 2001 to 2009. HbsTaxSourceTypeEnum refers to the last four, and
 * TaxsourceBusiness filters on them.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * Tax source types; id is the preset tax source type row id.
 */
public enum TaxSourceTypeEnum {
    FCJCXX(2001L),
    FCCZXX(2002L),
    TDSYXX(2003L),
    CLSYXX(2004L),
    CBSYXX(2005L),
    DQWRSYXX(2006L),
    SWRSYXX(2007L),
    GTFWSYXX(2008L),
    ZSSYXX(2009L);

    private final Long id;

    TaxSourceTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
