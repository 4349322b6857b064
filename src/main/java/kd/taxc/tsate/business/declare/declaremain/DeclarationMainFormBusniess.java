/*
 * Reads, saves and interprets rows of the declaration main entity. Lookups by id return null or
 * skip the id instead of failing. The type and version helpers fall back in a fixed order when a
 * value is empty. isSpecialLogin compares the declaration's tax office with the org's office in
 * tctb_tax_main.
 */
package kd.taxc.tsate.business.declare.declaremain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

/**
 * Declaration main rows (tctb_declare_main).
 */
public class DeclarationMainFormBusniess {

    private static final Log LOGGER = LogFactory.getLog(DeclarationMainFormBusniess.class);
    private static final String ENTITY = "tctb_declare_main";

    /**
     * Returns null for a null id or an id with no row; the exists check comes first so loadSingle
     * is only called for a row that is there.
     */
    public static DynamicObject queryOneByIdNotThrowEx(Long declareId) {
        if (declareId == null || !QueryServiceHelper.exists(ENTITY, declareId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(declareId, ENTITY);
    }

    /**
     * Calls queryOneByIdNotThrowEx once per id, so each id costs an exists check and a load.
     * Missing and null ids are dropped, duplicates are loaded twice, and input order is kept; a
     * null list gives an empty list.
     */
    public static List<DynamicObject> queryByIdsNotThrowEx(List<Long> declareIds) {
        List<DynamicObject> result = new ArrayList<>();
        if (declareIds == null) {
            return result;
        }
        for (Long declareId : declareIds) {
            DynamicObject declare = queryOneByIdNotThrowEx(declareId);
            if (declare != null) {
                result.add(declare);
            }
        }
        return result;
    }

    /**
     * Saves the changed declaration; the operation is logged.
     */
    public static void updateSingleDeclareMainTable(DynamicObject declare, DeclareOperationEnum operation) {
        // The modify time is set on the passed object before saving, so the caller's object
        // carries it too, and a null declare fails here. The operation is used only in the log
        // line, where null logs as an empty name.
        declare.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{declare});
        LOGGER.info("declare main {} saved, operation {}", declare.getLong("id"), operation == null ? "" : operation.name());
    }

    /**
     * Model version of the declaration: its modelversion value, else the version of the main
     * table read here (model 3); null for no declaration.
     */
    public static String getOneModelVersionStringByObj(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        String version = declare.getString("modelversion");
        // A null or empty modelversion falls back to the version of ModelVersionEnum.MODEL3; no
        // row is read for it.
        return StringUtils.isNotEmpty(version) ? version : ModelVersionEnum.MODEL3.getVersion();
    }

    /**
     * Declare type code: number of the template type, else the type value.
     */
    public static String getDeclareTypeByModel3(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        // templatetype can be a loaded reference, whose number is used, or a plain value, whose
        // text is used. A reference with an empty number, or no value at all, falls through to the
        // "type" field.
        Object templateType = declare.get("templatetype");
        if (templateType instanceof DynamicObject) {
            String number = ((DynamicObject) templateType).getString("number");
            if (StringUtils.isNotEmpty(number)) {
                return number;
            }
        } else if (templateType != null && StringUtils.isNotEmpty(templateType.toString())) {
            return templateType.toString();
        }
        return declare.getString("type");
    }

    /**
     * Special-subject login when the declaration's tax office is not the org's own competent tax
     * office (tctb_tax_main.taxoffice).
     */
    public static boolean isSpecialLogin(Long orgId, Long declarationTaxOfficeId) {
        // A missing org, a missing tax office or tax office id 0 means no special login, and no
        // query is made.
        if (orgId == null || declarationTaxOfficeId == null || declarationTaxOfficeId == 0L) {
            return false;
        }
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "orgid,taxoffice.id",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        // An org with no tctb_tax_main row, or with no tax office on it (id 0), is never a special
        // login.
        if (taxMain == null || taxMain.getLong("taxoffice.id") == 0L) {
            return false;
        }
        // The Long parameter is unboxed, so the two ids are compared by value. Example: org office
        // 10 and declaration office 20 give true; 10 and 10 give false.
        return taxMain.getLong("taxoffice.id") != declarationTaxOfficeId;
    }
}
