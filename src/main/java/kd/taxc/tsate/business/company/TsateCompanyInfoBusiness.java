/*
 * Reads and writes company registration rows, keyed by taxpayer number and supplier channel, and
 * resolves administrative division codes to area codes. getCompanyInfo loads an editable row (or
 * newCompanyInfo creates one) that the caller fills and passes to savaCompanyInfo. getQxyAreaCode
 * tries the enum mapping first, then the tsate_area row, then the province-level code.
 */
package kd.taxc.tsate.business.company;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.qxy.service.enums.QxyAreaMapEnum;

/**
 * Company registrations at a supplier (tsate_declare_register: nsrsbh + channel to the
 * supplier-side enterprise id in authorizationcode) and area lookups (tsate_area: xzqh,
 * qxynumber, isspecial).
 */
public class TsateCompanyInfoBusiness {

    private static final String ENTITY = "tsate_declare_register";
    private static final String AREA_ENTITY = "tsate_area";

    public static String getQyId(String nsrsbh, SupplierEnum supplier) {
        if (StringUtils.isEmpty(nsrsbh) || supplier == null) {
            return null;
        }
        // queryOne returns a read-only row; only authorizationcode is used, and a missing
        // registration gives null.
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "id,authorizationcode", new QFilter[]{registerFilter(nsrsbh, supplier)});
        return obj == null ? null : obj.getString("authorizationcode");
    }

    public static DynamicObject getCompanyInfo(String nsrsbh, SupplierEnum supplier) {
        if (StringUtils.isEmpty(nsrsbh) || supplier == null) {
            return null;
        }
        // loadSingle returns an editable object, so the caller can change it and persist it
        // through savaCompanyInfo.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,nsrsbh,channel,declarechannel,authorizationcode",
                new QFilter[]{registerFilter(nsrsbh, supplier)});
    }

    /**
     * The new row is not stored until it is passed to savaCompanyInfo.
     */
    public static DynamicObject newCompanyInfo() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY);
    }

    public static void savaCompanyInfo(DynamicObject companyInfo) {
        SaveServiceHelper.save(new DynamicObject[]{companyInfo});
    }

    /**
     * Area row of the administrative division code; null when unknown.
     */
    public static DynamicObject getAreaInfo(String xzqhCode) {
        if (StringUtils.isEmpty(xzqhCode)) {
            return null;
        }
        return QueryServiceHelper.queryOne(AREA_ENTITY, "id,xzqh,qxynumber,isspecial", new QFilter[]{new QFilter("xzqh", "=", xzqhCode)});
    }

    /**
     * QXY area code of an administrative division code: the mapped region, else the area row's
     * qxynumber, else the region of its province.
     */
    public static String getQxyAreaCode(String xzqhCode) {
        if (StringUtils.isEmpty(xzqhCode)) {
            return null;
        }
        // The enum mapping wins over the database row, so a code present in both resolves through
        // QxyAreaMapEnum.
        QxyAreaMapEnum areaMap = QxyAreaMapEnum.valueOfKdAraeCode(xzqhCode);
        if (areaMap != null) {
            return areaMap.getQxyCode();
        }
        DynamicObject area = getAreaInfo(xzqhCode);
        if (area != null && StringUtils.isNotEmpty(area.getString("qxynumber"))) {
            return area.getString("qxynumber");
        }
        // Province fallback: the first two digits plus "0000" are looked up, e.g. "440305" is
        // retried as "440000". A one-character code skips this step and returns null.
        if (xzqhCode.length() >= 2) {
            areaMap = QxyAreaMapEnum.valueOfKdAraeCode(xzqhCode.substring(0, 2) + "0000");
            if (areaMap != null) {
                return areaMap.getQxyCode();
            }
        }
        return null;
    }

    private static QFilter registerFilter(String nsrsbh, SupplierEnum supplier) {
        // Both conditions must match: the same taxpayer number registered under another supplier
        // channel is not found.
        return new QFilter("nsrsbh", "=", nsrsbh).and(new QFilter("channel", "=", supplier.getCode()));
    }
}
