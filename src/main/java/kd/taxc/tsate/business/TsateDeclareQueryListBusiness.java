/*
 * Loads one declaration main row from an id given as text.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;

/**
 * Declaration list reads.
 */
public class TsateDeclareQueryListBusiness {

    /**
     * One declaration main row by id; null when the id is not a number or not found.
     */
    public static DynamicObject queryOneDeclareById(String declareId) {
        // The text is trimmed and must be digits only, so a sign, a decimal point or an inner
        // space gives null. More digits than a long holds still reach Long.valueOf, which throws.
        if (declareId == null || !declareId.trim().matches("\\d+")) {
            return null;
        }
        return DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(declareId.trim()));
    }
}
