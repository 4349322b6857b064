/*
 * Downloads declaration-item data for one taxpayer from the ZWY interface and stores it as a
 * checklist group. handle runs the fixed sequence: query the interface, create the group, parse
 * the result into ZwySbsxxzRespVo rows, build bodies and save. Parsing reuses the inherited
 * declareDataInfo with this class's response keys. buildBodys writes the tax office name onto the
 * group before the rows are built. buildBody adds the declaration deadline and the tax period
 * dates to each row.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.zwy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.AbstractBaseDataHandler;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.ZwySbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.zwy.ZwySbqcService;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;

/**
 * Subclasses choose the task type and may replace the query, the parsing and the body mapping.
 */
public abstract class AbstractZwyBaseDataHandler extends AbstractBaseDataHandler<ZwySbsxxzRespVo> {


    private static Log logger = LogFactory.getLog(AbstractZwyBaseDataHandler.class);

    /**
     * The value of the response "code" field that counts as success.
     */
    private static final String SUCCESS_CODE = "0";

    /**
     * The response field names and the success value are passed to the inherited declareDataInfo
     * in declareZwyDataInfo.
     */
    private static final String CODE_NUMBER = "code";

    private static final String DATA_NUMBER = "data";

    /**
     * Submits an asynchronous download task keyed by the taxpayer id (nsrsbh) and returns the
     * submission result without processing it.
     */
    public ApiResult submitDownLoadTask(String taskType, SBMessageBaseVo sbsxxzVo) {
        String nsrsbh = sbsxxzVo.getString(SbsxxzMessageVo.Key.NSRSBH);
        logger.info("zwy - sbsxxz submitDownLoadTask 发起申报事项下载任务 nsrsbh={} type={}", nsrsbh, taskType);
        return ZwySbqcService.submitSbxxTask(taskType, sbsxxzVo);
    }

    /**
     * Overloads keep a task-type parameter so subclasses can fix the type and delegate here.
     */
    public ApiResult handlerSbsxxzSubmitTask(String taskType, SBMessageBaseVo sbsxxzVo) {
        return submitDownLoadTask(taskType, sbsxxzVo);
    }

    @Override
    public void handle(String taskType, SBMessageBaseVo sbsxxzVo) {
        /*
         * 数据处理 1. 生成数据模型 2. 组装和保存数据
         */
        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        // This version does not check the result before parsing, so handling of a failed call is
        // left to declareDataInfo.
        ApiResult result = doDataQuery(taskType, sbsxxzVo);
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);

        // 构建模型数据
        buildBodys(groupInstance, declareZwyDataInfo(result), taxOrgId);
        // 保存
        savaData(groupInstance);
    }
    /**
     * The tax office name is written first, then the rows are built by the superclass.
     */
    @Override
    public DynamicObject buildBodys(DynamicObject groupInstance, List<ZwySbsxxzRespVo> resp, Long taxOrgId) {
        // 统计汇总信息写入
        buildDafultTaxOrgName(groupInstance, taxOrgId);
        return super.buildBodys(groupInstance, resp, taxOrgId);
    }
    /**
     * Sets the group's swjgmc to the tax organisation name looked up by taxOrgId.
     */
    private void buildDafultTaxOrgName(DynamicObject groupInstance, Long taxOrgId) {
        groupInstance.set("swjgmc", BastaxTaxorgBusiness.getTaxOrganNameById(taxOrgId));
    }

    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        logger.info("zwy - sbsxxz 发起申报事项下载请求 nsrsbh={} type={}", nsrsbh, taskType);
        // Queries synchronously by taxpayer id and task type.
        return ZwyApi.declareDataQuery(taskType, nsrsbh);
    }

    /**
     * Logs the raw result, then parses it with the "code", "0" and "data" keys of this class.
     */
    List<ZwySbsxxzRespVo> declareZwyDataInfo(ApiResult result) {
        logger.info("zwy - sbsxxz 开始处理申报事项数据 isSuccess={} msg={} data={}", result.getSuccess(), result.getMessage(), result.getData());
        return declareDataInfo(result, CODE_NUMBER, SUCCESS_CODE, DATA_NUMBER, ZwySbsxxzRespVo.class);
    }

    /**
     * Converts three date strings from the response into Date values on the checklist row
     * (deadline, period start, period end).
     */
    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, ZwySbsxxzRespVo vo) {
        DynamicObject body = super.buildBody(dataMap, checklist, vo);
        body.set(MetadataUtil.slipNumber("checklist.sbqx"), DateUtils.stringToDate(vo.getSbqx()));
        body.set(MetadataUtil.slipNumber("checklist.skssqq"), DateUtils.stringToDate(vo.getPeriodBegin()));
        body.set(MetadataUtil.slipNumber("checklist.skssqz"), DateUtils.stringToDate(vo.getPeriodEnd()));
        return body;
    }

}
