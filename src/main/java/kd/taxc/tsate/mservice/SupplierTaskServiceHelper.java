/*
 * Routes a declaration message to the service that matches a supplier label, and fills the message
 * vo with a business type and extra params beforehand. invoke looks up a MessageSendService for
 * the label and calls one of its methods by reflection, passing the vo and returning the
 * ApiResult. buildCcxwsTaxType loads rows keyed by the declaration id and picks the vo's business
 * type, with its own branch for each supported supplier. queryWhsyjsfDetail fetches detail rows
 * for a batch of ids. Its output is the input of buildWhsyjsfZspmDm, which checks the rows for one
 * id and may add a zspmDm param.
 */
package kd.taxc.tsate.mservice;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.totf.TotfDeclareDetailServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.mservice.constant.KdTaxcTypeEnums;
import kd.taxc.tsate.mservice.constant.SupplierDeclareServiceEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.enums.CcxwsTypeEnums;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.MessageSendService;

import org.apache.commons.collections.CollectionUtils;

public class SupplierTaskServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SupplierTaskServiceHelper.class);
    /**
     * getMethod resolves a public method on the MessageSendService type by name, with a single
     * SBMessageBaseVo parameter. An unknown mapped name throws NoSuchMethodException, and an
     * exception inside the target surfaces as InvocationTargetException.
     */
    public static ApiResult invoke(String supplierLabel, SBMessageBaseVo vo) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        MessageSendService messageSendService = SupplierDeclareServiceEnum.getServiceBySupplierCode(supplierLabel);
        /**
         * 区分同步申报、提交申报
         */
        Method method;
        // The query flag wins over the operation type: a query always calls refresh. Otherwise the
        // operation type is turned into a String key and mapped to a method name.
        if(vo.getQuery()){
            method = MessageSendService.class.getMethod("refresh", SBMessageBaseVo.class);
        }else{
            method = MessageSendService.class.getMethod(DeclareMethodEnums.getMethodNameByKey(String.valueOf(vo.getOperationType())), SBMessageBaseVo.class);
        } 
        LOGGER.info(ResManager.loadKDString("当前方法", "SupplierTaskServiceHelper_0", "taxc-tsate-mservice") + method.getName());
        LOGGER.info(ResManager.loadKDString("当前类名", "SupplierTaskServiceHelper_1", "taxc-tsate-mservice") + messageSendService.getClass().getName());
        // Dispatch runs on the runtime class of the resolved service, which is why its class name
        // is logged just above.
        return (ApiResult) method.invoke(messageSendService, vo);
    }

    /**
     * 构建财产行为税申报类别
     *
     * @param businessId
     * @param vo
     */
    public static void buildCcxwsTaxType(Long businessId, SBMessageBaseVo vo, String supplierLabel) {

        // mainDataId is set only when a tcret_declare_main row with this sbbid exists; if none is
        // found, the vo keeps whatever it already held.
        DynamicObject ccxwsObj = BusinessDataServiceHelper.loadSingle("tcret_declare_main",
                MetadataUtil.getAllFieldString("tcret_declare_main"),
                new QFilter[]{new QFilter("sbbid", "=", businessId)});
        if(EmptyCheckUtils.isNotEmpty(ccxwsObj)){
            vo.setMainDataId(ccxwsObj.getString("id"));
        }
        // Only ZWY, QXY and YZF get a business type here; any other supplier returns with the vo's
        // type untouched.
        SupplierEnum supplier = SupplierEnum.valueOfCode(supplierLabel);
        if (SupplierEnum.ZWY == supplier) {
            QFilter sbbidFilter = new QFilter("sbbid", "=", String.valueOf(businessId));
            DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb",
                    "taxtype", new QFilter[]{sbbidFilter});
            if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
                return;
            }
            // 按第一条记录的税种映射申报类别
            String type = CcxwsTypeEnums.getTypeByZwType(tcretCcxwsZbs.get(0).getString("taxtype"));
            if (StringUtils.isBlank(type)) {
                return;
            }

            // 印花税按纳税期限细分申报类别
            if (CcxwsTypeEnums.YHS.getType().equals(type)) {
                DynamicObject yhsObj = QueryServiceHelper.queryOne("tctb_declare_main",
                        "taxlimit", new QFilter("id", "=", businessId).toArray());
                String taxlimit = yhsObj.getString("taxlimit");
                String flag = type + "_" + taxlimit;
                type = KdTaxcTypeEnums.getTaxTypeByFlag(flag);
            }
            vo.setBusinessType(type);
        } else if (SupplierEnum.QXY == supplier || SupplierEnum.YZF == supplier) {
            // The map is keyed by the id as a String. If the id has no entry, an error is logged
            // and no type is set.
            Map<String, Set<TaxEnum>> subTaxTypes = TsateCcxwsBussiness
                    .queryCcxwsSbbTaxType2(Lists.newArrayList(businessId + ""));
            Set<TaxEnum> taxEnums = subTaxTypes.get(businessId + "");
            if (taxEnums == null) {
                LOGGER.error(ResManager.loadKDString("财产行为税不包含子税种", "SupplierTaskServiceHelper_2", "taxc-tsate-mservice"));
                return;
            }
            // The chain sets one type by priority: YHS, then HBS, CCS, FCS with CZTDSYS, FCS
            // alone, CZTDSYS alone, TDZZS and SZYS. For example, {HBS, FCS} gives TCEPT and {FCS,
            // CZTDSYS} gives CCXWS_FCJTDSYS. A set holding none of these leaves the type unset.
            if (taxEnums.contains(TaxEnum.YHS)) {

                // Only QXY separates per-occasion rows from periodic rows; YZF always gets YHS.
                if(SupplierEnum.QXY == supplier){
                    QFilter sbbidFilter = new QFilter("sbbid", "=", String.valueOf(businessId));
                    DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb"
                            , "startdate,enddate,taxtype", new QFilter[]{sbbidFilter});
                    // 同时存在按次（起止日期相同）和按期申报的数据时，申报类别为印花税合并申报
                    if (CollectionUtils.isNotEmpty(tcretCcxwsZbs)&& tcretCcxwsZbs.size() > 1) {
                        List<DynamicObject> acDyn = new ArrayList<>();
                        List<DynamicObject> aqDyn = new ArrayList<>();
                        tcretCcxwsZbs.stream().forEach(item -> {
                            // Rows are compared on their formatted date strings. For example, a
                            // row whose start and end format to the same day goes to acDyn, and a
                            // row spanning a month goes to aqDyn; one of each gives CCXWS_YHSHB,
                            // while two same-day rows give YHS.
                            String startdate = DateUtils.format(item.getDate("startdate"));
                            String enddate = DateUtils.format(item.getDate("enddate"));
                            if (startdate.equals(enddate)) {
                                acDyn.add(item);
                            } else {
                                aqDyn.add(item);
                            }
                        });
                        if(!acDyn.isEmpty() && !aqDyn.isEmpty()){
                            vo.setBusinessType(DeclareTypeEnum.CCXWS_YHSHB.getCode());
                        }else{
                            vo.setBusinessType(DeclareTypeEnum.YHS.getCode());
                        }
                    } else {
                        vo.setBusinessType(DeclareTypeEnum.YHS.getCode());
                    }
                }else{
                    vo.setBusinessType(DeclareTypeEnum.YHS.getCode());
                }
            } else if (taxEnums.contains(TaxEnum.HBS)) {
                vo.setBusinessType(DeclareTypeEnum.TCEPT.getCode());
            } else if (taxEnums.contains(TaxEnum.CCS)) {
                vo.setBusinessType(DeclareTypeEnum.CCXWS_CCS.getCode());
            } else if (taxEnums.contains(TaxEnum.FCS) && taxEnums.contains(TaxEnum.CZTDSYS)) {
                vo.setBusinessType(DeclareTypeEnum.CCXWS_FCJTDSYS.getCode());
            } else if (taxEnums.contains(TaxEnum.FCS)) {
                vo.setBusinessType(DeclareTypeEnum.CCXWS_FCS.getCode());
            } else if (taxEnums.contains(TaxEnum.CZTDSYS)) {
                vo.setBusinessType(DeclareTypeEnum.CCXWS_CZTDSYS.getCode());
            } else if (taxEnums.contains(TaxEnum.TDZZS)) {
                vo.setBusinessType(DeclareTypeEnum.CCXWS_TDZZS.getCode());
            } else if (taxEnums.contains(TaxEnum.SZYS)) {
                vo.setBusinessType(DeclareTypeEnum.SZYS.getCode());
            }
        }
    }
    /**
     *  按申报表id批量查询申报明细
     */
    public static List<Map<String, Object>> queryWhsyjsfDetail(List<String> businessIds){
        // An empty list is returned when the ids are empty or the service gives no data.
        List<Map<String, Object>> lists = new ArrayList<>(2);
        if(EmptyCheckUtils.isNotEmpty(businessIds)){
            // Blank ids are dropped before Long.valueOf, but a non-numeric id throws
            // NumberFormatException.
            List<Long> sbbIds = businessIds.stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
            TaxResult<List<Map<String, Object>>> result = TotfDeclareDetailServiceHelper.getWhsyjsfDetailBySbbId(sbbIds);
            if(result!=null && EmptyCheckUtils.isNotEmpty(result.getData())){
                return result.getData();
            }
        }
        return lists;
    }
    /**
     * 明细满足条件时在参数中设置征收品目代码
     * @param lists
     * @param businessId
     * @param vo
     */
    public static void buildWhsyjsfZspmDm(List<Map<String, Object>> lists,String businessId,SBMessageBaseVo vo){
        if(EmptyCheckUtils.isNotEmpty(lists) && StringUtils.isNotBlank(businessId)){
            // Rows match only when their sbbid value equals businessId as a String.
            List<Map<String, Object>> result = lists.stream().filter(row -> businessId.equals(row.get("sbbid"))).collect(Collectors.toList());
            List<Map<String, Object>> groups = result.stream().filter(row -> "1".equals(row.get("ewblxh")) || "3".equals(row.get("ewblxh"))).collect(Collectors.toList());
            // The merge function keeps the first isshow seen for each ewblxh, so duplicate rows
            // don't throw.
            Map<Object, Object> sbbIsShows = groups.stream().collect(Collectors.toMap(d -> d.get("ewblxh"), d -> d.get("isshow"), (k, v) -> k));
            // 记录表的序号ewblxh是1 isshow是0 ewblxh是3 isshow是1
            if("0".equals(sbbIsShows.get("1"))&& "1".equals(sbbIsShows.get("3"))){
                // 设置征收品目代码
                Map<String, Object> params = vo.getParams();
                // zspmDm is added only when the vo already carries a params map; otherwise nothing
                // changes.
                if(params!=null){
                    vo.getParams().put("zspmDm","302170100");
                }
            }
        }
    }
}
