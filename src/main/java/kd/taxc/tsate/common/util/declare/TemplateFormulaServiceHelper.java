/*
 * Finds the entities of a declaration template by following the template's type reference and
 * reading the entity ids in that type's entry rows. Each call builds a new map, and the map stays
 * empty whenever a step finds nothing.
 */
package kd.taxc.tsate.common.util.declare;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data tables of a declaration template.
 */
public class TemplateFormulaServiceHelper {

    private TemplateFormulaServiceHelper() {
    }

    /**
     * The entities (entity id to entity id) listed on the template type of the template
     * (tctb_template.templatetype, tctb_template_type entries); empty when unknown.
     */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        Map<String, String> result = new LinkedHashMap<>();
        if (templateId == null) {
            return result;
        }
        // Only the type reference is queried, so a template id with no row, or a row without a
        // type, returns the empty map.
        DynamicObject template = QueryServiceHelper.queryOne("tctb_template", "templatetype.id",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null || template.get("templatetype.id") == null) {
            return result;
        }
        // The whole type object is loaded because its entryentity collection must be read.
        DynamicObject type = BusinessDataServiceHelper.loadSingle(template.get("templatetype.id"), "tctb_template_type");
        if (type == null) {
            return result;
        }
        DynamicObjectCollection entries = type.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String entityId = entry.getString("entityid");
                if (entityId != null && !entityId.isEmpty()) {
                    // Key and value are the same id. The LinkedHashMap keeps entry order, and a
                    // repeated id stays in its first position.
                    result.put(entityId, entityId);
                }
            }
        }
        return result;
    }
}
