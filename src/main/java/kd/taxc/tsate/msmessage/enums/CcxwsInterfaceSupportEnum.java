/*
 * Records, per supplier, which ccxws business types are built from processed declare data and
 * which from tax-source detail. Both listed suppliers have no processed-data types and the single
 * source type CCXWS_FCJTDSYS. valueOfSupplier finds an entry by identity, so callers must
 * null-check the result before using its getters.
 */
package kd.taxc.tsate.msmessage.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Per supplier, the ccxws business types whose message reads the processed declare data
 * ({@link #getTypes()}) and those that read the tax-source detail ({@link #getSourceTypes()}).
 */
public enum CcxwsInterfaceSupportEnum {
    /**
     * Collections.emptyList() is immutable and Arrays.asList is fixed-size, so neither collection
     * returned by the getters accepts add or remove.
     */
    QXY(SupplierEnum.QXY, Collections.emptyList(),
            Arrays.asList(DeclareTypeEnum.CCXWS_FCJTDSYS.getCode())),
    YZF(SupplierEnum.YZF, Collections.emptyList(),
            Arrays.asList(DeclareTypeEnum.CCXWS_FCJTDSYS.getCode()));

    private final SupplierEnum supplier;
    private final Collection<String> types;
    private final Collection<String> sourceTypes;

    CcxwsInterfaceSupportEnum(SupplierEnum supplier, Collection<String> types, Collection<String> sourceTypes) {
        this.supplier = supplier;
        this.types = types;
        this.sourceTypes = sourceTypes;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public Collection<String> getTypes() {
        return types;
    }

    public Collection<String> getSourceTypes() {
        return sourceTypes;
    }

    /**
     * @return the entry of the supplier, or null when it uses neither interface
     */
    public static CcxwsInterfaceSupportEnum valueOfSupplier(SupplierEnum supplier) {
        for (CcxwsInterfaceSupportEnum value : values()) {
            // Enum constants compare with ==; a null or unlisted supplier matches nothing and
            // yields null.
            if (value.supplier == supplier) {
                return value;
            }
        }
        return null;
    }
}
