/*
 * Runs a job synchronously through a new MessageSendPlugin, passing a shallow copy of the params
 * so the plugin's changes do not reach the caller's map.
 */
package kd.taxc.tsate.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.mservice.MessageSendPlugin;

/**
 * Runs a channel job with request parameters (key, nsrsbh, skssqq, skssqz, org, recordid,
 * supplier, type, ...) through the same path as a MessageSendPlugin call.
 */
public class JobUtils {

    private JobUtils() {
    }

    public static ApiResult submitJob(Map<String, Object> params) {
        return new MessageSendPlugin().doCustomService(new HashMap<>(params));
    }
}
