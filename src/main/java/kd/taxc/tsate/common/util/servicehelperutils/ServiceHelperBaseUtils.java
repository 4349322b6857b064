/*
 * Turns a missing or unexpected result code from another app's service helper into a business
 * exception, so the caller can continue without checking the result itself.
 */
package kd.taxc.tsate.common.util.servicehelperutils;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Checks of results returned by other apps' service helpers.
 */
public class ServiceHelperBaseUtils {

    private ServiceHelperBaseUtils() {
    }

    /**
     * Throws a KDBizException with the message unless the result is there and carries okCode.
     */
    public static void checkTaxResultAndThrowEx(TaxResult<?> result, String okCode, String message) {
        // A null okCode always throws, and the code comparison is exact because it uses equals.
        if (result == null || okCode == null || !okCode.equals(result.getCode())) {
            throw new KDBizException(message);
        }
    }
}
