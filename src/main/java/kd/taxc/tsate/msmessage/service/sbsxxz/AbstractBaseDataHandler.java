/*
 * Turns a declaration-item download response into a checklist head with body rows, which the
 * concrete handlers extend. newGroupInstance builds the head from the message's org, data source,
 * operator, operate time and task id. declareDataInfo checks the ApiResult and parses its data
 * list into response objects. buildBodys resolves tax-item and tax-product names to ids, adds one
 * body row per response row and gives the head a new id. savaData then stores the head, so the
 * calls run in that order, and subclasses adjust rows through beforeBuildBodys,
 * processZsxmByNullValue and buildBody.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;

/**
 * T is the response row type that buildBodys and buildBody work with.
 */
public abstract class AbstractBaseDataHandler<T extends SbsxxzBaseRespVo> implements ISbsxxzBaseDataHandler<T> {
    /**
     * Used only to draw a new id for the checklist head in buildBodys.
     */
    private static final String TABLE_NAME = "t_tsate_checklist_head";

    public void handle(String taskType, SBMessageBaseVo vo) {
    }

    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        return null;
    }

    @Override
    public ApiResult doFileQuery(String taskType, SBMessageBaseVo vo) {
        return null;
    }

    @Override
    public DynamicObject newGroupInstance(SBMessageBaseVo vo) {
        Long orgId = vo.getLong(SbsxxzMessageVo.Key.ORG);
        String source = vo.getString(SbsxxzMessageVo.Key.DATASOURCE);
        Long creator = vo.getLong(SbsxxzMessageVo.Key.OPERATOR);
        // The operate time is carried in the message as epoch milliseconds.
        Date operateTime = new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        Long taskId = vo.getLong(SbsxxzMessageVo.Key.TASK_ID);
        // 截取操作时间所在月份的第一天
        String formatDate = DateUtils.format(operateTime, "yyyy-MM");
        // Formatting to year-month and parsing that text back drops the day and time, so the value
        // is midnight on the first of the month and every message from one month gets the same
        // value.
        Date downLoadTime = DateUtils.stringToDate(formatDate, "yyyy-MM");
        return TsateDeclareChecklistBusiness.newGroupInstance(orgId, source, creator, operateTime, downLoadTime, taskId, "0");
    }

    /**
     * Every row gets these five keys: ids (either may be null when no name matched), the row's
     * declare status, the tax org, and a compare result that always starts as "0".
     */
    Map<String,Object> buildCommonData(Long zspmId, Long zsxmId, Long taxOrgId, SbsxxzBaseRespVo vo) {
        Map<String,Object> dataMap = new HashMap<>(16);
        dataMap.put("zsxm",zsxmId);
        dataMap.put("zspm",zspmId);
        dataMap.put("sbzt", vo.getSbzt());
        dataMap.put("taxorg", taxOrgId);
        dataMap.put("compareresult","0");
        return dataMap;
    }

    /**
     * Fails with KDBizException in three cases: the call failed, the status under codeNumber
     * differs from succesCode, or the dataNumber entry is missing or empty. The status is compared
     * as text, so a numeric 0 matches a succesCode of "0", and a missing key becomes "null" and
     * never matches.
     */
    protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult result,
                                                                    String codeNumber,
                                                                    String succesCode,
                                                                    String dataNumber,
                                                                    Class<T> voClass) {
        if (!result.getSuccess()) {
            String notify = ResManager.loadKDString("调用申报事项下载接口失败。 %1$s", "AbstractBaseDataHandler_2", "taxc-tsate-mservice");
            String notifyMsg = String.format(notify,result.getMessage());
            throw new KDBizException(notifyMsg);
        }
        Object data = result.getData();
        // Expects the data to be JSON object text; it is read into a map so the status and data
        // keys can be looked up by name.
        Map<String, Object> dataMap = JsonUtil.fromJson(data.toString(), Map.class);
        if (!StringUtils.equals(succesCode, String.valueOf(dataMap.get(codeNumber)))) {
            String notify = ResManager.loadKDString("调用申报事项下载接口失败。 %1$s", "AbstractBaseDataHandler_2", "taxc-tsate-mservice");
            String notifyMsg = String.format(notify,data.toString());
            throw new KDBizException(notifyMsg);
        }

        Object dataInfo = dataMap.get(dataNumber);
        if (dataInfo == null || EmptyCheckUtils.isEmpty(dataInfo.toString())) {
            String notify = ResManager.loadKDString("调用申报事项下载接口失败，缺失关键Data信息:  %1$s。", "AbstractBaseDataHandler_3", "taxc-tsate-mservice");
            String notifyMsg = String.format(notify, result.getMessage());
            throw new KDBizException(notifyMsg);
        }
        // Writing the entry back to JSON and parsing it again turns the generic maps into voClass
        // objects; the entry must be a JSON array.
        return JSON.parseArray(JSON.toJSONString(dataInfo), voClass);
    }

    /**
     * Hook that runs before any body row is built; it does nothing by default.
     */
    public void beforeBuildBodys(DynamicObject groupInstance, List<T> resp, Long taxOrgId){}
    /**
     * 构建单据体
     */
    @Override
    public DynamicObject buildBodys(DynamicObject groupInstance, List<T> resp, Long taxOrgId) {
        beforeBuildBodys(groupInstance,resp,taxOrgId);
        DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
        // Names are gathered first so that all items and all products are each fetched in one
        // batch query instead of one query per row; empty names are skipped.
        List<String> zsxmNames = new ArrayList<>();
        List<String> zspmNames = new ArrayList<>();
        for(T vo: resp){
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();
            if (StringUtils.isNotEmpty(zsxm)) {
                zsxmNames.add(zsxm);
            }
            if (StringUtils.isNotEmpty(zspm)) {
                zspmNames.add(zspm);
            }
        }
        DynamicObjectCollection zspmByNames = TsateZspmAndZsxmBusiness.getZspmByNames(zspmNames);
        DynamicObjectCollection zsxmByNames = TsateZspmAndZsxmBusiness.getZsxmByNames(zsxmNames);
        for(T vo: resp){
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();
            // 根据名称匹配征收项目和征收品目
            Long zsxmId = null;
            // The first item with exactly this name wins; with no match the item id stays null.
            Optional<DynamicObject> zsxmObj = zsxmByNames.stream().filter(zsxmByName -> zsxmByName.getString("name").equals(zsxm)).findFirst();
            if (zsxmObj.isPresent()) {
                zsxmId = zsxmObj.get().getLong("id");
            }
            // Every product with this name is kept, and the list goes with the item id to
            // getZspmCheckTaxtype to settle the product id.
            List<DynamicObject> zspmObj = zspmByNames.stream().filter(zspmByName -> zspmByName.getString("name").equals(zspm)).collect(Collectors.toList());
            // When the item name is missing or unmatched, a subclass may work out the item from
            // the matched products.
            if (ObjectUtils.isEmpty(zsxmId)) {
                zsxmId = processZsxmByNullValue(zspmObj);
            }
            Long zspmId = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype( zspmObj, zsxmId);
            // The collection is passed in so an override can see the rows that were already added.
            checklist.add(this.buildBody(buildCommonData(zspmId, zsxmId, taxOrgId, vo), checklist, vo));
        }
        // The head gets its id only after all rows are built, and this replaces any id it held
        // before.
        long id = DBUtils.getLongId(TABLE_NAME);
        groupInstance.set("id", id);
        return groupInstance;
    }

    /**
     * Default gives no item id, so rows with no item match keep a null item.
     */
    protected Long processZsxmByNullValue(List<DynamicObject> zspmObj) {
        return null;
    }

    /**
     * 构建单据体
     *
     * @param dataMap    基础数据
     * @param checklist  已构建好的数据
     * @param vo          对应的接口返回数据
     * @return 单据体行
     */
    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, T vo) {
        // The default uses only the common data and ignores the response row.
        return TsateDeclareChecklistBusiness.newInstanceBody(checklist, dataMap);
    }



    /**
     * 保存申报清单
     */
    @Override
    public void savaData(DynamicObject groupInstance) {

        // The head's rqfz and tasktype values decide how the group is stored for its month.
        TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));

    }



}
