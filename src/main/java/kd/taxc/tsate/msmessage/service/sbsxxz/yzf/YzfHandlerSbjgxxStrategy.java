/*
 * Downloads declaration result info for one request. It queries the remote task status with type
 * "9" for a year and month taken from the period end or from the previous month. On success it
 * maps each detailInfo entry to a vo with converted declare and payment statuses, puts all rows
 * into one head through the inherited buildBodys, and saves it with savaData. The request record
 * is marked "2" on success and "3" on each failure, while a waiting task leaves it unchanged.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.yzf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.common.util.BigDecimalUtil;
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

/**
 * 申报结果信息下载处理
 */
public class YzfHandlerSbjgxxStrategy extends AbstractSzyhBaseDataHandler implements SbsxxzHandlerStrategy {

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        Long recordId = sbsxxzVo.getId();

        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        String qyid = sbsxxzVo.getQybdid();
        int kjnd;
        int kjqj;
        //如果是选定所属期区间，就可以直接获取到区间的从和区间到
        if (sbsxxzVo.getSkssqz() != null) {
            // Only the year and month are needed here, since the returned rows are not filtered by
            // date.
            kjnd = DateUtils.getYearOfDate(sbsxxzVo.getSkssqz());
            kjqj = DateUtils.getMonthOfDate(sbsxxzVo.getSkssqz());
        } else {
            //否则要默认取当前日期的上一个月
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            kjnd = DateUtils.getYearOfDate(lastMonth);
            kjqj = DateUtils.getMonthOfDate(lastMonth);
        }

        String type = "9";
        RepData rep = YzfApi.queryTaskStatus(qyid, kjnd, kjqj, null, null, type);

        if (!rep.getCode().equals("0")) {
            DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder(rep.getMessage()));
            return;
        }
        RepTaskQueryDataLbjc lbjcRep = new RepTaskQueryDataLbjc();
        RepHelper.translate(rep, lbjcRep);
        TaskStatusEnum taskStatus = lbjcRep.getTaskStatus();

        // No status is written while the task is pending.
        if (taskStatus == TaskStatusEnum.WAIT) {
            //如果是等待中，暂时不处理
            return;
        }
        // Unlike payment downloads, all parsed rows go into a single head, with no prior delete
        // shown.
        if (taskStatus == TaskStatusEnum.SUCCESS) {
            DynamicObject groupInstance = newGroupInstance(sbsxxzVo);

            buildBodys(groupInstance, parseVoFromRep(lbjcRep), taxOrgId);

            savaData(groupInstance);

            DirectDeclareLogUtils.updateStatus(recordId, "2", new StringBuilder(lbjcRep.getTaskMessage() == null ? "" : lbjcRep.getTaskMessage()));
        } else if (taskStatus == TaskStatusEnum.INIT) {
            String erro = ResManager.loadKDString("查询接口获取到任务状态为初始化，任务未正常发起，请重新下载。", "YzfHandlerSbjgxxStrategy_0", "taxc-tsate-mservice");
            DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder(erro));
        } else {
            String erro = lbjcRep.getTaskMessage();
            if (erro == null) {
                erro = ResManager.loadKDString("接口返回无效的任务状态，并且无任何提示信息。", "YzfHandlerSbjgxxStrategy_1", "taxc-tsate-mservice");
            }
            DirectDeclareLogUtils.updateStatus(recordId, "3", new StringBuilder(erro));
        }
    }

    private String getStatus(ApiResult repResult) {

        return "";
    }

    @Override
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId, Long taxOrgId) {
        DynamicObject object = super.buildBody(checklist, vo, zspmId, zsxmId, taxOrgId);
        object.set("sbqx", DateUtils.stringToDate(vo.getSbqx()));
        object.set("sbrq", DateUtils.stringToDate(vo.getSbrq()));
        object.set("ynse", BigDecimalUtil.stringToBigDecimal(vo.getYnsr()));
        object.set("ybtse", BigDecimalUtil.stringToBigDecimal(vo.getYbtse()));
        object.set("yzpzxh", vo.getYzpzxh());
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
     * Each detailInfo entry becomes one vo with no date filtering. The casts require declareStatus
     * and paymentStatus to be Integer and declareDeadline to be a Long of epoch milliseconds. The
     * deadline becomes a Date and is formatted to a string, which buildBody parses back.
     */
    List<SzyhSbsxxzRespVo> parseVoFromRep(RepTaskQueryDataLbjc repData) {
        JSONObject resultJson = (JSONObject) repData.getResult();
        JSONArray detailList = resultJson.getJSONArray("detailInfo");
        List<SzyhSbsxxzRespVo> list = new ArrayList<>(10);
        for (int i = 0; i < detailList.size(); i++) {
            JSONObject detail = detailList.getJSONObject(i);
            SzyhSbsxxzRespVo vo = new SzyhSbsxxzRespVo();

            vo.setZsxm((String) detail.get("szName"));

            Integer declareStatus = (Integer) detail.get("declareStatus");
            vo.setSbzt(getKdDeclareStatusFromYzfStatus(declareStatus));

            Integer paymentStatus = (Integer) detail.get("paymentStatus");
            vo.setSkzt(getKdPayStatusFromYzfStatus(paymentStatus));

            Long declareDeadline = (Long) detail.get("declareDeadline");
            if (declareDeadline != null) {
                Date date = new Date(declareDeadline);
                vo.setSbqx(DateUtils.format(date));
            }
            Object paymenMoney = detail.get("paymentMoney");
            if (paymenMoney != null) {
                // The amount is stringified as it arrives, whatever its numeric type, for
                // BigDecimal parsing in buildBody.
                vo.setYbtse("" + paymenMoney);
            }
            Object nsqxdm = detail.get("nsqxdm");
            if (nsqxdm != null) {
                vo.setSsqx(nsqxdm.toString());
            }
            list.add(vo);
        }
        return list;
    }

    /**
     * Only 0 and 1 map, to "0" and "1"; any other value or null yields null, leaving sbzt empty.
     */
    private String getKdDeclareStatusFromYzfStatus(Integer yzfDeclareStatus) {
        Map<Integer, String> statusMap = new HashMap<>(8);
        statusMap.put(0, "0");
        statusMap.put(1, "1");
        return statusMap.get(yzfDeclareStatus);
    }

    /**
     * 0, 1 and 2 pass through as strings; -3, -1, any unlisted value and null all yield null.
     */
    private String getKdPayStatusFromYzfStatus(Integer yzfPayStatys) {
        Map<Integer, String> statusMap = new HashMap<>(8);
        //0未缴款；
        statusMap.put(0, "0");
        //-3待查询；
        statusMap.put(-3, null);
        //1部分缴款；
        statusMap.put(1, "1");
        //2全部缴款；
        statusMap.put(2, "2");
        //-1此种税费种户不存在；
        statusMap.put(-1, null);
        return statusMap.get(yzfPayStatys);
    }
}
