/*
 * Adds helpers to a template context before rendering; StringUtils is put in as the commons-lang3
 * class itself, so templates call its static methods through $StringUtils.
 */
package kd.taxc.tsate.velocity.tools;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

/**
 * 报文模板工具注册
 */
public class VelocityToolsRegister {

    /**
     * 向模板上下文注入工具：$StringUtils 字符串工具，$templatePath 当前模板路径
     */
    public static void toolsInject(VelocityContext velocityContext, String templatePath) {
        velocityContext.put("StringUtils", StringUtils.class);
        velocityContext.put("templatePath", templatePath);
    }
}
