// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum (taxation system ids
// as stored in tctb_tax_main.taxationsys).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN(TaxationSysEnum.CHAIN_MAINLAND.getId());

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
