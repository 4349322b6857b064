/*
 * Resolves the declaration channel and area of declarations by their ids through CommonInfoUtil.
 * The batch method runs each declaration through the single lookup. It then reads the number of
 * the channel's declarechannel reference and converts it with SupplierEnum.valueOfCode.
 */
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * Declaration channel (supplier) and area of a declaration, resolved through CommonInfoUtil.
 */
public class TsateChannelBusiness {

    /**
     * Channel config of the declaration (exposes declarechannel.number); null without declaration.
     */
    public static DynamicObject getChannelByData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        // Only the declaration's id is passed on, so the declaration object needs to carry nothing
        // but its id here.
        return CommonInfoUtil.getChannel(declare.getLong("id"));
    }

    /**
     * Declaration id to supplier; declarations without a known channel are absent.
     */
    public static Map<Long, SupplierEnum> getDeclareChannelByData(List<DynamicObject> declares) {
        Map<Long, SupplierEnum> result = new HashMap<>(8);
        if (declares == null) {
            return result;
        }
        // A null element yields no channel and is skipped, as are a config without declarechannel
        // and a number unknown to SupplierEnum. A declaration listed twice is looked up twice but
        // keeps one map entry.
        for (DynamicObject declare : declares) {
            DynamicObject channelObj = getChannelByData(declare);
            if (channelObj == null || channelObj.getDynamicObject("declarechannel") == null) {
                continue;
            }
            SupplierEnum supplier = SupplierEnum.valueOfCode(channelObj.getDynamicObject("declarechannel").getString("number"));
            if (supplier != null) {
                result.put(declare.getLong("id"), supplier);
            }
        }
        return result;
    }

    /**
     * Area row (xzqh, isspecial) of the declaration; null when unknown.
     */
    public static DynamicObject getAreaInfo(Long sbbid) {
        if (sbbid == null) {
            return null;
        }
        // A null id is answered here without calling CommonInfoUtil.
        return CommonInfoUtil.getAreaInfo(sbbid);
    }
}
