/*
 * Maps a channel's supplier code to its message sending service, which is created on first request
 * and reused afterwards. getServiceBySupplierCode scans the constants in declaration order. The
 * matching constant builds its service once through its factory, using double-checked locking on
 * the constant itself.
 */
package kd.taxc.tsate.mservice.constant;

import java.util.function.Supplier;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.KdMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.YzfMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.gxdzsj.GxsjMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.qxy.QxyMessageSendServiceImpl;

/**
 * Channel (supplier code) to the MessageSendService that serves it.
 */
public enum SupplierDeclareServiceEnum {
    ZWY(SupplierEnum.ZWY, KdMessageSendServiceImpl::new),
    YZF(SupplierEnum.YZF, YzfMessageSendServiceImpl::new),
    QXY(SupplierEnum.QXY, QxyMessageSendServiceImpl::new),
    GXSJ(SupplierEnum.GXSJ, GxsjMessageSendServiceImpl::new);

    private final SupplierEnum supplier;
    private final Supplier<MessageSendService> factory;
    /**
     * The field is volatile so a service set by one thread is seen fully built by other threads.
     * It stays null until first use.
     */
    private volatile MessageSendService service;

    SupplierDeclareServiceEnum(SupplierEnum supplier, Supplier<MessageSendService> factory) {
        this.supplier = supplier;
        this.factory = factory;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    private MessageSendService getService() {
        if (service == null) {
            // Locking on the constant and checking again stops two threads from each building a
            // service for the same channel.
            synchronized (this) {
                if (service == null) {
                    service = factory.get();
                }
            }
        }
        return service;
    }

    /**
     * The service of the channel with this code, or null for a code without one.
     */
    public static MessageSendService getServiceBySupplierCode(String supplierCode) {
        for (SupplierDeclareServiceEnum e : values()) {
            if (e.supplier.getCode().equals(supplierCode)) {
                // Each constant keeps one service instance, so every caller with the same code
                // shares it.
                return e.getService();
            }
        }
        return null;
    }
}
