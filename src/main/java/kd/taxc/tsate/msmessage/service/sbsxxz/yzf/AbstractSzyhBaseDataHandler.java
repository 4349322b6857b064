/*
 * Turns declaration rows that have already been fetched into a checklist group. newGroupInstance
 * creates the group from the message fields. buildBodys resolves the item and subject ids, adds
 * one entry per row and then assigns the group id, after which savaData persists the group. No API
 * call or attachment handling is done here, and each row's status text goes straight into sbzt
 * without code translation.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.yzf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;

public abstract class AbstractSzyhBaseDataHandler {


    private static Log logger = LogFactory.getLog(AbstractSzyhBaseDataHandler.class);

    //申报事项分组表单标识
    private static final String FORM_ID="tsate_checklist_group";

    //申报事项分组表名
    private static final String TABLE_NAME = "t_tsate_checklist_head";





    // 初始化申报事项分组信息
    DynamicObject newGroupInstance(SBMessageBaseVo vo){
        Long orgId = vo.getLong(SbsxxzMessageVo.Key.ORG);
        String source = vo.getString(SbsxxzMessageVo.Key.DATASOURCE);
        Long createor = vo.getLong(SbsxxzMessageVo.Key.OPERATOR);
        Date operateTime=new Date(vo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        Long taskId = vo.getLong(SbsxxzMessageVo.Key.TASK_ID);
        String formatDate = DateUtils.format(operateTime,"yyyy-MM");
        // The yyyy-MM round trip cuts the operate time down to its month, so downLoadTime is the
        // start of that month.
        Date downLoadTime = DateUtils.stringToDate(formatDate,"yyyy-MM");
        return TsateDeclareChecklistBusiness.newGroupInstance(orgId,source, createor, operateTime, downLoadTime, taskId,"1");
    }


    /**
     * 设置申报明细
     */
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId,Long taxOrgId) {
        Map<String,Object> dataMap=new HashMap<>(16);
        dataMap.put("zsxm",zsxmId);
        dataMap.put("zspm",zspmId);
        dataMap.put("sbsx",vo.getSbbmc());
        dataMap.put("skssqq",DateUtils.stringToDate(vo.getSsqs()));
        dataMap.put("skssqz",DateUtils.stringToDate(vo.getSsqz()));
        dataMap.put("sbqx",DateUtils.stringToDate(vo.getSbjzrq()));
        // The row's status text is stored in sbzt unchanged, and no sbjg value is set.
        dataMap.put("sbzt",vo.getSbzt());
        dataMap.put("taxorg",taxOrgId);
        dataMap.put("compareresult","0");
        return TsateDeclareChecklistBusiness.newInstanceBody(checklist,dataMap);
    }


    /**
     * 设置申报事项
     */
    void buildBodys(DynamicObject groupInstance, List<SzyhSbsxxzRespVo> resp,Long taxOrgId){

        // 申报事项
        DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
        // Names are collected first so each lookup table is queried once for all rows. Empty names
        // are left out of the query.
        List<String> zsxmNames=new ArrayList<>();
        List<String> zspmNames=new ArrayList<>();
        for (SzyhSbsxxzRespVo vo:resp){
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();
            if (StringUtils.isNotEmpty(zsxm)){
                zsxmNames.add(zsxm);
            }
            if (StringUtils.isNotEmpty(zspm)){
                zspmNames.add(zspm);
            }
        }
        // 查询所有
        DynamicObjectCollection zspmByNames = TsateZspmAndZsxmBusiness.getZspmByNames(zspmNames);
        DynamicObjectCollection zsxmByNames = TsateZspmAndZsxmBusiness.getZsxmByNames(zsxmNames);
        for (SzyhSbsxxzRespVo vo: resp){
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();

            Long zsxmId = null;
            // zsxmId stays null if no record name matches. Every zspm record with the same name is
            // passed to getZspmCheckTaxtype, which chooses among them using zsxmId.
            Optional<DynamicObject> zsxmObj = zsxmByNames.stream().filter(zsxmByName -> zsxmByName.getString("name").equals(zsxm)).findFirst();
            if (zsxmObj.isPresent()){
                zsxmId = zsxmObj.get().getLong("id");
            }
            List<DynamicObject> zspmObj = zspmByNames.stream().filter(zspmByName -> zspmByName.getString("name").equals(zspm)).collect(Collectors.toList());
            Long zspmId = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(zspmObj,zsxmId);

            checklist.add(buildBody(checklist, vo, zspmId,zsxmId,taxOrgId));
        }

        // The group id is drawn from the head table's sequence after the entries are added, so the
        // group carries a key when it is saved.
        long id = DBUtils.getLongId(TABLE_NAME);
        groupInstance.set("id", id);
    }




    /**
     *保存分组
     */
    void savaData(DynamicObject groupInstance){
        // Saves the group by its own rqfz date and tasktype values.
        TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance,groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));
    }



}
