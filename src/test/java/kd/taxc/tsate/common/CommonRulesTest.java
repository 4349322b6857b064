package kd.taxc.tsate.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

class CommonRulesTest {

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static String range(Date[] range) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return f.format(range[0]) + "/" + f.format(range[1]);
    }

    @Test
    void taxPeriods() throws Exception {
        assertEquals("season", DateUtils.getTaxLimit(day("2023-11-01"), day("2024-01-31")));
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(day("2024-03-05"), day("2024-03-05")));
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(day("2024-01-01"), day("2024-02-29")));
        assertNull(DateUtils.getTaxLimit(null, day("2024-02-29")));

        // the period before the one of the date: across the year boundary, from a month's last day, a single day
        assertEquals("2023-10-01/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.SEASON, day("2024-02-10"), -1)));
        assertEquals("2024-02-01/2024-02-29", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.MONTH, day("2024-03-31"), -1)));
        assertEquals("2023-12-31/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.SINGLE, day("2024-01-01"), -1)));
    }
}
