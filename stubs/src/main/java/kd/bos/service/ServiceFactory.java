// Stand-in for the platform's service locator (kd.bos.service.ServiceFactory): knows the code-rule service only.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return type.cast(CodeRuleServiceHelper.service());
        }
        throw new KDBizException("no service registered for " + type.getName());
    }
}
