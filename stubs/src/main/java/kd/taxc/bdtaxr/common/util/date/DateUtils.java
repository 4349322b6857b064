// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.util.date.DateUtils (date formatting, yyyy-MM-dd);
// the work is done by the project's kd.taxc.tsate.common.util.DateUtils.
package kd.taxc.bdtaxr.common.util.date;

import java.util.Date;

public class DateUtils {

    public static String format(Date date) {
        return kd.taxc.tsate.common.util.DateUtils.format(date);
    }
}
