/*
 * Checks property and behaviour tax declarations before they go to a channel. specialValidateCcxws
 * picks the declarations whose type code, from DeclarationMainFormBusniess.getDeclareTypeByModel3,
 * starts with "ccxws". It fetches their sub-taxes from TsateCcxwsBussiness in one call and adds a
 * message to the caller's failMsgs for each one that has none. Other declarations are left alone,
 * and failMsgs is only added to, never cleared.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * Validation rules of declarations before they are sent to a channel.
 */
public class AbstractDeclareValidateService {

    private static final String CCXWS = "ccxws";

    /**
     * A property and behaviour tax (ccxws) declaration can be handled by a channel only when its
     * sub-taxes are known; declarations without sub-tax rows get a message under their id.
     */
    public void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> suppliers, Map<Long, String> failMsgs) {
        if (declares == null || declares.isEmpty()) {
            return;
        }
        List<String> ccxwsIds = new ArrayList<>();
        for (DynamicObject declare : declares) {
            String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            // The type is lowercased first, so "CCXWS..." matches too; a declaration with no type
            // code is skipped.
            if (type != null && type.toLowerCase().startsWith(CCXWS)) {
                // Ids are kept as text because the sub-tax result is keyed by the id string.
                ccxwsIds.add(declare.getString("id"));
            }
        }
        if (ccxwsIds.isEmpty()) {
            return;
        }
        Map<String, Set<TaxEnum>> subTaxes = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(ccxwsIds);
        for (String id : ccxwsIds) {
            Set<TaxEnum> taxes = subTaxes.get(id);
            if (taxes == null || taxes.isEmpty()) {
                // The id text is parsed back to a Long for the key, and a message already stored
                // under that id is replaced.
                failMsgs.put(Long.valueOf(id), ResManager.loadKDString("财产行为税不包含子税种", "AbstractDeclareValidateService_0", "taxc-tsate-business"));
            }
        }
    }
}
