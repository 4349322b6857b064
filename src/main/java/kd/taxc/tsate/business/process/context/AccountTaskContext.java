/*
 * Context of a login account task. It holds the declare config id and the nsrsbh and xzqh that
 * buildAccountContext derives from that config, and keeps the loaded declare config under
 * EXTPROP_DECLARECONFIG.
 */
package kd.taxc.tsate.business.process.context;

/**
 * Context of a login account task. The loaded declare config is kept under
 * {@link #EXTPROP_DECLARECONFIG}.
 */
public class AccountTaskContext extends TaskContext {

    /**
     * The value is the DynamicObject config row; read it with getCustomExtProp and cast it.
     */
    public static final String EXTPROP_DECLARECONFIG = "extprop_cacheddyn_tsatedeclareconfig";

    private Long tsateDeclareConfigId;

    /**
     * Looked up from the tax main data of the config's org; it stays null when the config is
     * missing.
     */
    private String nsrsbh;

    /**
     * Set only for the QXY supplier.
     */
    private String xzqh;

    public Long getTsateDeclareConfigId() {
        return tsateDeclareConfigId;
    }

    public void setTsateDeclareConfigId(Long tsateDeclareConfigId) {
        this.tsateDeclareConfigId = tsateDeclareConfigId;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXzqh() {
        return xzqh;
    }

    public void setXzqh(String xzqh) {
        this.xzqh = xzqh;
    }
}
