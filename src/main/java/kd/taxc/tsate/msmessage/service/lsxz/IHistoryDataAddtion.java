package kd.taxc.tsate.msmessage.service.lsxz;

import java.util.Date;
import java.util.Map;

/**
 * Adds data to a downloaded history / opening map, in place, before it is rendered and saved.
 */
public interface IHistoryDataAddtion {

    /**
     * @param key the declare type or the taxpayer number, as the caller passes it
     */
    void handle(Long orgId, Date skssqq, Date skssqz, String key, Map<String, Object> contextMap);
}
