/*
 * Picks the strategy for a message and runs it. It converts the message to SbsxxzMessageVo, logs
 * the supplier, record and taxpayer, builds a key from the task code and the supplier code, and
 * looks the key up in SbsxxxzHandlerStrategyEnums. The download path and the submit path both
 * follow this sequence but build the key differently.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.SbsxxxzHandlerStrategyEnums;

public class SbsxxzStrategyFactory {

    private static Log logger = LogFactory.getLog(SbsxxzStrategyFactory.class);
    /**
     * Plain joining with no separator: task "ABC" with channel "01" gives "ABC01".
     */
    public static String genKeyByTaskTypeAndChannel(String taskType, String channelNumner) {
        return taskType + channelNumner;
    }

    /**
     * 获取处理策略
     *
     * @return 处理器
     */
    public static SbsxxzHandlerStrategy getStrategy(String key) {
        SbsxxzHandlerStrategy strategy = SbsxxxzHandlerStrategyEnums.getSbsxxxzHandlerEnumsByKey(key);
        // An unregistered key stops processing with an error instead of returning null.
        if (strategy == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的处理类,请联系技术人员查看。", "SbsxxzStrategyFactory_0", "taxc-tsate-mservice"));
        }
        return strategy;
    }

    public static void doCommonHandler(SBMessageBaseVo vo, SupplierEnum supplier) {
        SbsxxzMessageVo sbsxxzVo = (SbsxxzMessageVo)vo.handler(SbsxxzMessageVo.class);
        // A missing task code becomes "" so toUpperCase cannot fail; the key is then the supplier
        // code alone.
        String taskCode = ObjectUtils.isNotEmpty(sbsxxzVo.getString(SbsxxzMessageVo.Key.TASK_CODE)) ?
                sbsxxzVo.getString(SbsxxzMessageVo.Key.TASK_CODE) : "";
        logger.info("{} 申报事项信息查询下载开始 recordId={} 纳税人识别号={} 任务编码={}",
                supplier.getName(),vo.getId(),vo.getNsrsbh(),taskCode);
        SbsxxzHandlerStrategy strategy = getStrategy(
                genKeyByTaskTypeAndChannel(taskCode.toUpperCase(), supplier.getCode()));
        strategy.handlerSbsxxzDownLoad(sbsxxzVo);
    }

    public static ApiResult doSubmitTaskHandler(SBMessageBaseVo vo, SupplierEnum supplier) {
        SbsxxzMessageVo sbsxxzVo = (SbsxxzMessageVo)vo.handler(SbsxxzMessageVo.class);
        // Here the code is neither defaulted nor upper-cased: a null code yields the key "null"
        // plus the supplier code, and the case must match exactly.
        String taskCode = sbsxxzVo.getString(SbsxxzMessageVo.Key.TASK_CODE);
        logger.info("{} 发起申报清册任务开始 recordId={} 纳税人识别号={} 任务编码={}",
                supplier.getName(),vo.getId(),vo.getNsrsbh(),taskCode);
        SbsxxzHandlerStrategy strategy = getStrategy(genKeyByTaskTypeAndChannel(taskCode, supplier.getCode()));
        return strategy.handlerSbsxxzSubmitTask(sbsxxzVo);
    }

}
