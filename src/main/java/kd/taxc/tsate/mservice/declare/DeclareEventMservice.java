/*
 * Handles a declaration event by parsing the operation code. Only for DELETE does it pass the ids
 * to TsateSbpzBusiness.releaseZdSbb; every other operation does nothing.
 */
package kd.taxc.tsate.mservice.declare;

import java.util.List;

import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tsate.business.TsateSbpzBusiness;

public class DeclareEventMservice {

    public void onEvent(List<Long> ids,String operateCode,String versionCode) {
        // valueOf throws for an unknown or null code, so bad input fails before anything is
        // released.
        DeclareOperationEnum operate = DeclareOperationEnum.valueOf(operateCode);
        ModelVersionEnum.getEnumByKey(versionCode);
        if (DeclareOperationEnum.DELETE == operate) {
            TsateSbpzBusiness.releaseZdSbb(ids);
        }


    }

}
