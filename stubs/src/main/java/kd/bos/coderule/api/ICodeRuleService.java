// Stand-in for the platform's code-rule service (kd.bos.coderule.api.ICodeRuleService), obtained from ServiceFactory.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Draws the next number of the entity's running sequence for this object. */
    String getNumber(String entityName, DynamicObject obj, String orgId);

    /** The number last drawn for this object, or the next one (not drawn) if none was drawn for it. */
    String readNumber(String entityName, DynamicObject obj, String orgId);
}
