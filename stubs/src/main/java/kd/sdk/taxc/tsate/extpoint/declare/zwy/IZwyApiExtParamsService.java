// Stand-in for the vendor SDK extension point kd.sdk.taxc.tsate.extpoint.declare.zwy.IZwyApiExtParamsService
// (extra parameters for zwy API calls; no extension is registered here).
package kd.sdk.taxc.tsate.extpoint.declare.zwy;

import java.util.HashMap;
import java.util.Map;

public interface IZwyApiExtParamsService {

    default Map<String, Object> getpdfExtParams(Map<String, Object> params) {
        return new HashMap<>(2);
    }

    default Map<String, Object> getproveExtParams(Map<String, Object> params) {
        return new HashMap<>(2);
    }

    default Map<String, Object> getDebitExtParams(Map<String, Object> params) {
        return new HashMap<>(2);
    }

    default Map<String, Object> getscreenshotExtParams(Map<String, Object> params) {
        return new HashMap<>(2);
    }

    default Map<String, Object> getSubmitExtParams(Map<String, Object> params) {
        return new HashMap<>(2);
    }
}
