/*
 * Links an operation type code to a factory for the QXY task service that handles it.
 * getServiceByTypeNumber scans the constants in declaration order and calls the matching factory,
 * so callers never hold a shared service instance.
 */
package kd.taxc.tsate.msmessage.service.qxy.service.enums;

import java.util.function.Supplier;

import kd.taxc.tsate.msmessage.service.qxy.service.QxyServiceInterface;
import kd.taxc.tsate.msmessage.service.qxy.service.QxySjOrgInfoService;

/**
 * 操作类型与处理该操作的企享云任务服务
 */
public enum QxyTaskServiceEnum {

    /**
     * 税费种核定信息下载
     */
    SFZHDXX("sfzhdxx", QxySjOrgInfoService::new);

    private final String typeNumber;

    /**
     * A constructor reference, so each get() builds a new QxySjOrgInfoService; two lookups of
     * "sfzhdxx" return two separate objects.
     */
    private final Supplier<QxyServiceInterface> creator;

    QxyTaskServiceEnum(String typeNumber, Supplier<QxyServiceInterface> creator) {
        this.typeNumber = typeNumber;
        this.creator = creator;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    /**
     * 未配置服务的操作类型返回 null
     */
    public static QxyServiceInterface getServiceByTypeNumber(String typeNumber) {
        // Matching is exact and case-sensitive, and equals is called on the constant's code, so a
        // null typeNumber matches nothing and falls through to null.
        for (QxyTaskServiceEnum serviceEnum : QxyTaskServiceEnum.values()) {
            if (serviceEnum.getTypeNumber().equals(typeNumber)) {
                return serviceEnum.creator.get();
            }
        }
        return null;
    }
}
