/*
 * Turns a throwable into its full stack-trace text through the platform's ExceptionUtils.
 */
package kd.taxc.tsate.common.util;

import kd.bos.util.ExceptionUtils;

/**
 * 异常信息工具
 */
public class ExceptionUtil {

    /**
     * 异常堆栈文本
     */
    public static String toString(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
