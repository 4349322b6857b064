// Stand-in for the platform's early-warning string helper (kd.bos.entity.earlywarn.kit.StringUtil).
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
