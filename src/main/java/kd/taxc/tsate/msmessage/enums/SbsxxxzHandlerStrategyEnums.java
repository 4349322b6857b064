/*
 * Selects the declaration-items strategy for a task code and supplier. Each constant builds its
 * key with SbsxxzStrategyFactory.genKeyByTaskTypeAndChannel. The lookup compares that key with the
 * caller's key without case, so the caller must build its key the same way. Every lookup calls the
 * stored constructor reference, so no strategy instance is shared between calls. Several task
 * codes can share a class; for ZWY, SBSXXZ and SBQC both give ZwyHandlerSbqcStrategy.
 */
package kd.taxc.tsate.msmessage.enums;

import java.util.function.Supplier;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.service.sbsxxz.qxy.QxyHandlerSbqcStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.yzf.YzfHandlerJkjgxxStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.yzf.YzfHandlerSbjgxxStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.zwy.ZwyHandlerSbqcStrategy;

/**
 * Task code + supplier to the strategy that handles the declaration-items download. The task code
 * is compared without regard to case.
 */
public enum SbsxxxzHandlerStrategyEnums {
    ZWY_SBSXXZ("SBSXXZ", SupplierEnum.ZWY, ZwyHandlerSbqcStrategy::new),
    ZWY_SBQC("SBQC", SupplierEnum.ZWY, ZwyHandlerSbqcStrategy::new),
    QXY_SBQC("SBQC", SupplierEnum.QXY, QxyHandlerSbqcStrategy::new),
    QXY_SBSXXZ("SBSXXZ", SupplierEnum.QXY, QxyHandlerSbqcStrategy::new),
    /** 申报清册刷新不带任务编码 */
    QXY_DEFAULT("", SupplierEnum.QXY, QxyHandlerSbqcStrategy::new),
    YZF_SBJGXX("SBJGXX", SupplierEnum.YZF, YzfHandlerSbjgxxStrategy::new),
    YZF_SBSXXZ("SBSXXZ", SupplierEnum.YZF, YzfHandlerSbjgxxStrategy::new),
    YZF_JKJGXX("JKJGXX", SupplierEnum.YZF, YzfHandlerJkjgxxStrategy::new);

    private final String taskCode;
    private final SupplierEnum supplier;
    private final Supplier<SbsxxzHandlerStrategy> creator;

    SbsxxxzHandlerStrategyEnums(String taskCode, SupplierEnum supplier, Supplier<SbsxxzHandlerStrategy> creator) {
        this.taskCode = taskCode;
        this.supplier = supplier;
        this.creator = creator;
    }

    public String getKey() {
        // Recomputed on each call; the lookup loop calls it for every constant in turn.
        return SbsxxzStrategyFactory.genKeyByTaskTypeAndChannel(taskCode, supplier.getCode());
    }

    /**
     * @return a new strategy for the key, or null when none serves it
     */
    public static SbsxxzHandlerStrategy getSbsxxxzHandlerEnumsByKey(String key) {
        for (SbsxxxzHandlerStrategyEnums value : values()) {
            if (value.getKey().equalsIgnoreCase(key)) {
                // The first matching constant wins, so a later constant producing the same key
                // would never be returned.
                return value.creator.get();
            }
        }
        return null;
    }
}
