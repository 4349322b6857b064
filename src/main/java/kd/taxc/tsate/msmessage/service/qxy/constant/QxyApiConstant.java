/*
 * Holds constant code sets shared by the remote service calls; both sets are wrapped as
 * unmodifiable, so adding to them throws at runtime.
 */
package kd.taxc.tsate.msmessage.service.qxy.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 企享云接口常量
 */
public class QxyApiConstant {

    /**
     * 财务报表类的征收项目（往期申报表下载时 projectType 为 1）
     */
    public static final Set<String> CB_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("CWBBSB", "CWBBNDSB", "CWBBSBZ")));

    /**
     * 登录信息中需要加密传输的字段：密码与个人证件号
     */
    public static final Set<String> NEED_ENCRYPT_FIELDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("gdsdlmm", "gryhmm", "zrrsfzh")));

    /**
     * Private constructor, so the class only serves its static constants.
     */
    private QxyApiConstant() {
    }
}
