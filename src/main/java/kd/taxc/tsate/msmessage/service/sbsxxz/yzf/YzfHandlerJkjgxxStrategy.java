/*
 * Downloads tax payment result rows for one download request and turns them into saved checklist
 * data. It works out a year and month, asks the remote task service for that task's status, and on
 * success parses the returned rows, keeping only those inside the requested date window. It
 * resolves tax item and tax subitem ids by name, builds one head per row with a single body,
 * deletes earlier data for the same window and saves. The request record is marked "2" after
 * saving and "3" on each failure path, while a waiting task leaves it unchanged. The base class's
 * newGroupInstance and buildBody hooks are overridden to add payment fields and set xqzs to "0".
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.yzf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.yzf.api.YzfApi;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepData;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepHelper;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepTaskQueryDataLbjc;
import kd.taxc.tsate.msmessage.service.yzf.constant.TaskStatusEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class YzfHandlerJkjgxxStrategy extends AbstractSzyhBaseDataHandler implements SbsxxzHandlerStrategy {

    private static Log logger = LogFactory.getLog(YzfHandlerJkjgxxStrategy.class);

    /**
     * Used only as the id source, giving each built head a fresh id through DBUtils.getLongId.
     */
    private static final String TABLE_NAME = "t_tsate_checklist_head";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        Long recordId = sbsxxzVo.getId();

        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        // The "dateType" parameter is itself a JSON string, and its inner "dateType" value picks
        // the filter in parseVoFromRep: "JKRQ" compares the payment date, "SKSSQ" compares the tax
        // period, and any other value keeps no rows.
        String dateType = String.valueOf(sbsxxzVo.getParams().get("dateType"));
        JSONObject dataTypeJson = JSONObject.parseObject(dateType);
        Date skssqq = sbsxxzVo.getSkssqq();
        Date skssqz = sbsxxzVo.getSkssqz();
        String dateTypeValue = dataTypeJson.getString("dateType");
        String qyid = sbsxxzVo.getQybdid();
        int kjnd;
        int kjqj;
        //如果是选定所属期区间，就可以直接获取到区间的从和区间到
        if (sbsxxzVo.getSkssqz() != null) {
            // Year and month come from the period end, so an end date in March gives kjqj 3;
            // skssqq is used as supplied.
            kjnd = DateUtils.getYearOfDate(skssqz);
            kjqj = DateUtils.getMonthOfDate(skssqz);
        } else {
            //否则要默认取当前日期的上一个月
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            kjnd = DateUtils.getYearOfDate(lastMonth);
            kjqj = DateUtils.getMonthOfDate(lastMonth);
            skssqq = DateUtils.getFirstDateOfMonth(lastMonth);
            skssqz = DateUtils.getLastDateOfMonth(lastMonth);
        }

        String type = "9";
        // The query type sent is the request's own type, which replaces the initial "9".
        type = sbsxxzVo.getType();
        RepData rep = YzfApi.queryTaskStatus(qyid, kjnd, kjqj, null, null, type);

        // Any code other than "0" marks the record failed with the service's message, before the
        // result is read.
        if (!rep.getCode().equals("0")) {
            logger.info("yzf处理失败" + rep.getMessage());
            DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder(rep.getMessage()));
            return;
        }
        RepTaskQueryDataLbjc lbjcRep = new RepTaskQueryDataLbjc();
        RepHelper.translate(rep, lbjcRep);
        TaskStatusEnum taskStatus = lbjcRep.getTaskStatus();
        // Leaves the record status unchanged, so nothing is written or deleted while the remote
        // task runs.
        if (taskStatus == TaskStatusEnum.WAIT) {
            //如果是等待中，暂时不处理
            return;
        }
        if (taskStatus == TaskStatusEnum.SUCCESS) {
            Long orgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.ORG);
            Long taskId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TASK_ID);

            //解析报文内容生成数据
            ArrayList<DynamicObject> groupInstanceList = new ArrayList<>();
            buildBodys(groupInstanceList, sbsxxzVo, parseVoFromRep(lbjcRep, dateTypeValue, skssqq, skssqz), taxOrgId, skssqq, skssqz);

            // When no row passes the date filter, the record is marked failed and the delete below
            // is skipped, so data saved earlier for the window stays.
            if (0 == groupInstanceList.size()) {
                DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder("接口执行成功，但未查询到符合条件的数据"));
                return;
            }
            // Earlier rows for the same org, date type, window and task are removed only once new
            // rows exist, just before saving, which replaces them rather than duplicating them.
            TsateDeclareChecklistBusiness.deleteByDateType(orgId, dateTypeValue, skssqq, skssqz, taskId);

            //进行数据的保存
            SaveServiceHelper.save(groupInstanceList.toArray(new DynamicObject[groupInstanceList.size()]));
            DirectDeclareLogUtils.updateStatus(recordId, "2", new StringBuilder(lbjcRep.getTaskMessage() == null ? "" : lbjcRep.getTaskMessage()));
        } else if (taskStatus == TaskStatusEnum.INIT) {
            String error = ResManager.loadKDString("查询接口获取到任务状态为初始化，任务未正常发起，请重新下载。", "YzfHandlerSbjgxxStrategy_0", "taxc-tsate-mservice");
            DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder(error));
        } else {
            String error = lbjcRep.getTaskMessage();
            if (error == null) {
                error = ResManager.loadKDString("接口返回无效的任务状态，并且无任何提示信息。", "YzfHandlerSbjgxxStrategy_1", "taxc-tsate-mservice");
            }
            DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder(error));
        }
    }

    /**
     * Looks up names in two batched queries, each limited to the window, instead of one query per
     * row. Each row then gets its own head with one body and a new id, appended to the caller's
     * list.
     */
    public void buildBodys(ArrayList<DynamicObject> groupInstanceList, SBMessageBaseVo sbsxxzVo, List<SzyhSbsxxzRespVo> resp, Long taxOrgId, Date skssqq, Date skssqz) {
        List<String> zsxmNames = new ArrayList<>();
        List<String> zspmNames = new ArrayList<>();
        for (SzyhSbsxxzRespVo vo : resp) {
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();
            if (StringUtils.isNotEmpty(zsxm)) {
                zsxmNames.add(zsxm);
            }
            if (StringUtils.isNotEmpty(zspm)) {
                zspmNames.add(zspm);
            }
        }
        //根据所属期和税种税目名获取择优后的税种和税目
        DynamicObjectCollection zsxmByNames = TsateZspmAndZsxmBusiness.getZsxmByDateAndNames(zsxmNames, skssqq, skssqz);
        DynamicObjectCollection zspmByNames = TsateZspmAndZsxmBusiness.getZspmByDateAndNames(zspmNames, skssqq, skssqz);
        for (SzyhSbsxxzRespVo vo : resp) {
            DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
            DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
            String zsxm = vo.getZsxm();
            String zspm = vo.getZspm();

            //根据税种、税目择优获取最优的id
            Long zsxmId = null;
            // The tax item id is the first match by name; a row with no match or no name keeps a
            // null id.
            Optional<DynamicObject> zsxmObj = zsxmByNames.stream().filter(zsxmByName -> zsxmByName.getString("name").equals(zsxm)).findFirst();
            if (zsxmObj.isPresent()) {
                zsxmId = zsxmObj.get().getLong("id");
            }
            //同名税目可能有多条，根据税种确定对应的税目
            List<DynamicObject> zspmObj = zspmByNames.stream().filter(zspmByName -> zspmByName.getString("name").equals(zspm)).collect(Collectors.toList());
            // Several subitems can share a name, so the candidates are narrowed by the tax item id
            // found above.
            Long zspmId = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(zspmObj, zsxmId);

            checklist.add(buildBody(checklist, vo, zspmId, zsxmId, taxOrgId));
            long id = DBUtils.getLongId(TABLE_NAME);
            groupInstance.set("id", id);
            groupInstanceList.add(groupInstance);
        }
    }

    @Override
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId, Long taxOrgId) {
        DynamicObject object = super.buildBody(checklist, vo, zspmId, zsxmId, taxOrgId);
        object.set("sjje", BigDecimalUtil.stringToBigDecimal(vo.getSjje()));
        object.set("skzl", vo.getSkzl());
        object.set("jkrq", DateUtils.stringToDate(vo.getJkrq()));
        object.set("skjnfs", vo.getSkjnfs());
        object.set("pzzl", vo.getPzzl());
        object.set("pzhm", vo.getPzhm());
        object.set("dzsph", vo.getDzsphm());
        object.set("zsxmtext", vo.getZsxm());
        object.set("zspmtext", vo.getZspm());
        return object;
    }

    //默认的需申报状态为否
    @Override
    DynamicObject newGroupInstance(SBMessageBaseVo vo) {
        DynamicObject instance = super.newGroupInstance(vo);
        instance.set("xqzs", "0");
        return instance;
    }

    /**
     * Reads result.data[i].content[j] and makes a vo only from rows inside the window. For "JKRQ",
     * the inclusive test is skssqq ≤ JKRQ ≤ skssqz. For "SKSSQ", the row's whole period must lie
     * inside the window: with a window covering March, a February–March row fails because its
     * start is before skssqq.
     */
    List<SzyhSbsxxzRespVo> parseVoFromRep(RepTaskQueryDataLbjc repData, String dateTypeValue, Date skssqq, Date skssqz) {
        JSONObject resultJson = (JSONObject) repData.getResult();

        JSONArray detailList = resultJson.getJSONArray("data");
        List<SzyhSbsxxzRespVo> list = new ArrayList<>(10);
        for (int i = 0; i < detailList.size(); i++) {
            JSONObject detail = detailList.getJSONObject(i);
            JSONArray mxList = detail.getJSONArray("content");
            for (int j = 0; j < mxList.size(); j++) {
                JSONObject mx = mxList.getJSONObject(j);
                SzyhSbsxxzRespVo vo = new SzyhSbsxxzRespVo();
                Date jkrq = mx.getDate("JKRQ");
                Date skssqq1 = mx.getDate("SKSSQQ");
                Date skssqz1 = mx.getDate("SKSSQZ");
                boolean isTrue = false;
                //判断这条信息是否在入参日期范围内
                if ("JKRQ".equals(dateTypeValue) && (!skssqq.after(jkrq) && !skssqz.before(jkrq))) {
                    isTrue = true;
                } else if ("SKSSQ".equals(dateTypeValue) && (!skssqq.after(skssqq1) && !skssqz.before(skssqz1))) {
                    isTrue = true;
                }
                if (isTrue) {
                    // 税种
                    vo.setZsxm(mx.getString("ZSXM"));
                    // 税目
                    vo.setZspm(mx.getString("ZSPM"));
                    // 所属期起
                    vo.setSsqs(mx.getString("SKSSQQ"));
                    // 所属期止
                    vo.setSsqz(mx.getString("SKSSQZ"));
                    // 实际金额
                    vo.setSjje(mx.getString("SJJE"));
                    // 税款种类
                    vo.setSkzl(mx.getString("SKZL"));
                    // 缴款日期
                    vo.setJkrq(mx.getString("JKRQ"));
                    // 税款缴纳方式
                    vo.setSkjnfs(mx.getString("SKJNFS"));
                    // 凭证种类
                    vo.setPzzl(mx.getString("PZZL"));
                    // 完税凭证号
                    vo.setPzhm(mx.getString("PZHM"));
                    // 电子税票号
                    vo.setDzsphm(mx.getString("DZSPHM"));
                    list.add(vo);
                }
            }
        }
        return list;
    }
}
