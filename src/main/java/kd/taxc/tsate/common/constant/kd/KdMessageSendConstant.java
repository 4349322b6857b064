/*
 * Holds a read-only map from declaration type code to the zwy channel's taxType code, built once
 * when the class loads. Several declaration types share one code, for example the three zzsybnsr
 * variants all give "10101".
 */
package kd.taxc.tsate.common.constant.kd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Declaration type code to the taxType code of the zwy channel. A value may list several codes
 * separated by commas; the first is the one sent.
 */
public class KdMessageSendConstant {

    private static final Map<String, Object> TAX_TYPE_MAP;

    static {
        // Initial capacity 64 covers the 28 entries with room to spare below the resize threshold.
        Map<String, Object> map = new HashMap<>(64);
        map.put("zzsybnsr", "10101");
        map.put("zzsybnsr_ybhz", "10101");
        map.put("zzsybnsr_hz_zjg", "10101");
        map.put("zzsxgmnsr", "10102");
        map.put("qysdsjb", "10104");
        map.put("qysdsnb", "10105");
        map.put("qysdsnb_fzjg", "10105");
        map.put("yhs", "10111");
        map.put("yhscb", "1011102");
        map.put("yhsyb", "1011101");
        map.put("yhshb", "10111");
        map.put("fcs", "10110");
        map.put("cztdsys", "10112");
        // Combined type: splitting "10110,10112" at the comma and taking the first part gives
        // "10110", the same code as "fcs".
        map.put("fcscztdsys", "10110,10112");
        map.put("ccs", "10114");
        map.put("tdzzs", "10113");
        map.put("tcept", "10121");
        map.put("szys", "10107");
        map.put("xfsjfj", "10103");
        map.put("FR0001", "398010101");
        map.put("FR0002", "398010102");
        map.put("FR0003", "398010103");
        map.put("FR0004", "398010104");
        map.put("FR0011", "398010111");
        map.put("qtsf_tysbb", "10399");
        map.put("qtsf_fsstysbb", "30433");
        map.put("whsyjsf", "30217");
        map.put("totf_cjrjybzj", "30218");
        // Wrapped as unmodifiable, so a put through getTaxTypeMap throws
        // UnsupportedOperationException and the shared table cannot change.
        TAX_TYPE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Private constructor: the class only serves the static map.
     */
    private KdMessageSendConstant() {
    }

    public static Map<String, Object> getTaxTypeMap() {
        return TAX_TYPE_MAP;
    }
}
