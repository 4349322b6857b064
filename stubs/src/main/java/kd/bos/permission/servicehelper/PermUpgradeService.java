// Stand-in for the platform's permission upgrade base class (kd.bos.permission.servicehelper.PermUpgradeService).
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    protected String printMyStatckTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
