/*
 * Contract for one supplier's declaration-items download, generic over the reply row type T so
 * that buildBodys and buildBody receive rows already typed for that supplier. The object returned
 * by newGroupInstance is the one handed to buildBodys and then to savaData. doDataQuery and
 * doFileQuery return the platform's ApiResult.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;

/**
 * Steps of a declaration-items download: query the supplier, build the checklist group and its
 * rows from the reply, save.
 */
public interface ISbsxxzBaseDataHandler<T extends SbsxxzBaseRespVo> {

    ApiResult doDataQuery(String taskType, SBMessageBaseVo vo);

    ApiResult doFileQuery(String taskType, SBMessageBaseVo vo);

    DynamicObject newGroupInstance(SBMessageBaseVo vo);

    DynamicObject buildBodys(DynamicObject groupInstance, List<T> resp, Long taxOrgId);

    DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, T vo);

    void savaData(DynamicObject groupInstance);
}
