// Stand-in for the sibling tax module's kd.taxc.bdtaxr.common.utils.date.DateUtils (date pattern detection).
package kd.taxc.bdtaxr.common.utils.date;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DateUtils {

    private static final Map<Pattern, String> PATTERNS = new LinkedHashMap<>();

    static {
        PATTERNS.put(Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}$"), "yyyy-MM-dd HH:mm:ss");
        PATTERNS.put(Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2}$"), "yyyy-MM-dd");
        PATTERNS.put(Pattern.compile("^\\d{4}-\\d{1,2}$"), "yyyy-MM");
        PATTERNS.put(Pattern.compile("^\\d{4}/\\d{1,2}/\\d{1,2}$"), "yyyy/MM/dd");
        PATTERNS.put(Pattern.compile("^\\d{4}/\\d{1,2}$"), "yyyy/MM");
        PATTERNS.put(Pattern.compile("^\\d{8}$"), "yyyyMMdd");
        PATTERNS.put(Pattern.compile("^\\d{6}$"), "yyyyMM");
        PATTERNS.put(Pattern.compile("^\\d{4}年\\d{1,2}月\\d{1,2}日$"), "yyyy年MM月dd日");
        PATTERNS.put(Pattern.compile("^\\d{4}年\\d{1,2}月$"), "yyyy年MM月");
    }

    /** The SimpleDateFormat pattern the text is written in, or null when none is recognised. */
    public static String getDatePattern(String dateText) {
        if (dateText == null) {
            return null;
        }
        String text = dateText.trim();
        for (Map.Entry<Pattern, String> entry : PATTERNS.entrySet()) {
            if (entry.getKey().matcher(text).matches()) {
                return entry.getValue();
            }
        }
        return null;
    }
}
