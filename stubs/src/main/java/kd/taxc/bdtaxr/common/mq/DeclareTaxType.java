// Stand-in for the sibling tax module's declared tax types kd.taxc.bdtaxr.common.mq.DeclareTaxType.
// The base tax code is the tax category id as text (the code compares it with the "taxtype" request
// parameter, which elsewhere is parsed as that id): FCS "7", CZTDSYS "8", CCSYS "11", HBS "12".
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    ZZS("1"),
    XFS("2"),
    QYSDS("3"),
    FCS("7"),
    CZTDSYS("8"),
    YHS("9"),
    CCSYS("11"),
    HBS("12"),
    WHSYJSF("16"),
    CJRJYBZJ("17"),
    GHJF("18"),
    GHCBJ("19"),
    SLJSJJ("20"),
    CZLJCLF("21"),
    DKDJ("22"),
    KJQYSDS("23");

    private final String baseTaxCode;

    DeclareTaxType(String baseTaxCode) {
        this.baseTaxCode = baseTaxCode;
    }

    public String getBaseTaxCode() {
        return baseTaxCode;
    }
}
