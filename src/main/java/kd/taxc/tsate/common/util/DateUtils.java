/*
 * Formats, parses and shifts dates, and maps tax periods to and from their start and end days. All
 * calculations go through a Calendar in the default time zone. trunc clears the time of day, so
 * period bounds and equality checks compare whole days. getTaxLimit3 classifies a start–end pair
 * by counting months with getMonthDiff. getDateRangeFromPeriod does the reverse: it builds the
 * start and end days of a period of a given kind.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * Date helpers; the default pattern is yyyy-MM-dd.
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter is created on every call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses a yyyy-MM-dd text; blank or unparseable text gives null.
     */
    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT_PATTERN);
    }

    public static Date stringToDate(String text, String pattern) {
        // Surrounding whitespace is ignored, and text that is only whitespace counts as blank.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * Month of the date, 1 to 12.
     */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = calendar(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar c = calendar(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = calendar(trunc(date));
        // getActualMaximum gives 28, 29, 30 or 31 for the month and year in the calendar, so leap
        // years are handled.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /**
     * Calendar months from start to end: (year difference) * 12 + (month difference).
     */
    public static int getMonthDiff(Date start, Date end) {
        Calendar s = calendar(start);
        Calendar e = calendar(end);
        // Only year and month count here; the day is ignored. For example, a start in November and
        // an end in February of the next year give 12 + 1 - 10 = 3.
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH);
    }

    /**
     * Period kind of a tax period: "single" when start and end are the same day, otherwise by
     * the number of months covered: 1 "month", 3 "season", 6 "halfyear", 12 "year". Any other
     * span gives "single" too.
     */
    public static String getTaxLimit(Date skssqq, Date skssqz) {
        TaxPeriodType type = getTaxLimit3(skssqq, skssqz);
        return type == null ? null : type.getCode();
    }

    public static TaxPeriodType getTaxLimit3(Date skssqq, Date skssqz) {
        if (skssqq == null || skssqz == null) {
            return null;
        }
        // The dates are truncated so that two times on the same day count as equal.
        Date start = trunc(skssqq);
        Date end = trunc(skssqz);
        if (start.equals(end)) {
            return TaxPeriodType.SINGLE;
        }
        // One is added because both end months are included. A start in January and an end in
        // March of the same year give 2 + 1 = 3, which is SEASON.
        int months = getMonthDiff(start, end) + 1;
        switch (months) {
            case 1:
                return TaxPeriodType.MONTH;
            case 3:
                return TaxPeriodType.SEASON;
            case 6:
                return TaxPeriodType.HALFYEAR;
            case 12:
                return TaxPeriodType.YEAR;
            default:
                return TaxPeriodType.SINGLE;
        }
    }

    /**
     * First and last day of the period of the given kind that contains the date, moved by offset
     * periods (-1 is the period before). A single period is the day itself.
     */
    public static Date[] getDateRangeFromPeriod(TaxPeriodType type, Date date, int offset) {
        Calendar c = calendar(trunc(date));
        int months;
        switch (type) {
            case MONTH:
                months = 1;
                break;
            case SEASON:
                months = 3;
                break;
            case HALFYEAR:
                months = 6;
                break;
            case YEAR:
                months = 12;
                break;
            default:
                // For SINGLE and any other kind, offset is counted in days and the start and end
                // are the same day.
                c.add(Calendar.DAY_OF_MONTH, offset);
                return new Date[]{c.getTime(), c.getTime()};
        }
        int month = c.get(Calendar.MONTH);
        // The day is set to 1 before the month changes. A 31st moved into a 30-day month would
        // otherwise roll over into the following month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // MONTH is 0-based, so this rounds down to the first month of the period. With SEASON and
        // May (index 4), 4 - 4 % 3 = 3 gives April, and an offset of -1 then moves back to
        // January.
        c.set(Calendar.MONTH, month - month % months);
        c.add(Calendar.MONTH, offset * months);
        Date start = c.getTime();
        // The end is months - 1 months after the start, set to its last day at 00:00. For the
        // example above, that is the last day of March.
        c.add(Calendar.MONTH, months - 1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new Date[]{start, c.getTime()};
    }

    /**
     * The start (00:00:00.000) of the date's day.
     */
    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
