/*
 * Looks up the enabled tsate_ckts_hg row for an organization and copies its three key columns into
 * an XnAuthInfo: appk to appk, apps to seck and publick to pk. Returns null when no enabled row
 * matches the organization.
 */
package kd.taxc.tsate.msmessage.service.xn.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.msmessage.service.xn.bean.XnAuthInfo;

public class XnHelper {

    public static XnAuthInfo getAuthInfo(Long orgId) {
        QFilter q = new QFilter("org", "=", orgId);
        q.and("enable", "=", "1");
        DynamicObject dyn = QueryServiceHelper.queryOne("tsate_ckts_hg", "publick,appk,apps", new QFilter[]{q});
        if (dyn == null) {
            return null;
        }
        XnAuthInfo auth = new XnAuthInfo();
        auth.setAppk(dyn.getString("appk"));
        auth.setSeck(dyn.getString("apps"));
        auth.setPk(dyn.getString("publick"));
        return auth;
    }
}
