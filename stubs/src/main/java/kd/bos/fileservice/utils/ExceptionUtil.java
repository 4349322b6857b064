// Stand-in for the platform's file-service exception helper (kd.bos.fileservice.utils.ExceptionUtil).
package kd.bos.fileservice.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String toString(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
