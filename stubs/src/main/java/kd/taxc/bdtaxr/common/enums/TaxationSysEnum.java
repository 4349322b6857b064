// Stand-in for the sibling tax module's taxation systems kd.taxc.bdtaxr.common.enums.TaxationSysEnum.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationSysEnum {
    CHAIN_MAINLAND(1L, "CHN");

    private final Long id;
    private final String number;

    TaxationSysEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
