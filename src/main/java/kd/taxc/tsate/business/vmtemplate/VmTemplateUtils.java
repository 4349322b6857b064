/*
 * Thin pass-through that gives business code a Velocity rendering entry point in this package: the
 * template path and data map go unchanged to the msmessage utility, and its string is returned as
 * is.
 */
package kd.taxc.tsate.business.vmtemplate;

import java.util.Map;

/**
 * Velocity rendering for the tax source templates; the work is done by
 * kd.taxc.tsate.msmessage.util.VmTemplateUtils.
 */
public class VmTemplateUtils {

    public static String generateFromTemplate(String templatePath, Map<String, Object> data) {
        return kd.taxc.tsate.msmessage.util.VmTemplateUtils.generateFromTemplate(templatePath, data);
    }
}
