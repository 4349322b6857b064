package kd.taxc.tsate.business.historydeclaration;

import java.util.Map;

/**
 * Runs after downloaded declaration data of a declare type was saved.
 */
public interface IHistoryDeclarationHanlde {

    /**
     * @param paramMap request parameters of the save (orgId, nsrsbh, templateType, skssqq, skssqz, ...)
     * @param objectMap saved cells keyed "entity#row#field"
     */
    void post(Map<String, Object> paramMap, Map<String, Object> objectMap);
}
