/*
 * Parses amount text into BigDecimal by trimming it and removing every comma, falling back to zero
 * for null, blank or unparseable input.
 */
package kd.taxc.tsate.common.util;

import java.math.BigDecimal;

/**
 * Amount parsing.
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * The amount in the text (thousands separators allowed); blank or non-numeric text gives
     * zero.
     */
    public static BigDecimal stringToBigDecimal(String text) {
        if (text == null || text.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // Every comma is removed, so "1,234.50" gives 1234.50 and "1,2,3" gives 123, while
            // "abc" falls to zero.
            return new BigDecimal(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
