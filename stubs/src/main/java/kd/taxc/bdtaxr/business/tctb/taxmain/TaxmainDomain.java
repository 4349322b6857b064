// Stand-in for the sibling tax module's tax-main loader kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain.
// Reads entity "tctb_tax_main" (one row per organisation and taxation system) through BusinessDataServiceHelper:
//   orgid (reference/id of the organisation), name (taxpayer name), unifiedsocialcode (taxpayer id),
//   taxorgentry[] {entry_unifiedsocialcode}, taxationsys (id, see TaxationSysEnum), enable ("1"), status ("C").
// enable/status/taxationsys that are not set count as passing.
package kd.taxc.bdtaxr.business.tctb.taxmain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataValues;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxmainDomain {

    public static final String ENTITY = "tctb_tax_main";

    private String queryFileds = "id,number,name,orgid,taxationsys,enable,status,unifiedsocialcode,taxoffice,taxorgentry";

    private final List<DynamicObject> loaded = new ArrayList<>();

    public String getQueryFileds() {
        return queryFileds;
    }

    public void setQueryFileds(String queryFileds) {
        this.queryFileds = queryFileds;
    }

    public void loadByOrgIds(List<Long> orgIds) {
        load(new QFilter("orgid", "in", orgIds == null ? Collections.emptyList() : orgIds));
    }

    /** Loads the rows with these ids; an organisation id is accepted as well. */
    public void loadByIds(List<Long> ids) {
        List<Long> list = ids == null ? Collections.emptyList() : ids;
        QFilter filter = new QFilter("id", "in", list);
        filter.or(new QFilter("orgid", "in", list));
        load(filter);
    }

    private void load(QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, queryFileds, new QFilter[]{filter});
        for (DynamicObject row : rows) {
            loaded.removeIf(o -> DataValues.same(o.get("id"), row.get("id")));
            loaded.add(row);
        }
    }

    /** Loaded rows of the taxation system that pass the flags, keyed by organisation id. */
    public Map<Long, DynamicObject> filterLoadedData(boolean enableOnly, boolean auditedOnly, Long taxationSysId) {
        Map<Long, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : loaded) {
            if (!ofSystem(row, taxationSysId)) {
                continue;
            }
            if (enableOnly && !isBlank(row.get("enable")) && !DataValues.toBoolean(row.get("enable"))) {
                continue;
            }
            if (auditedOnly && !isBlank(row.get("status")) && !"C".equalsIgnoreCase(row.getString("status"))) {
                continue;
            }
            out.put(row.getLong("orgid"), row);
        }
        return out;
    }

    public String getOrgName(Long orgId, Long taxationSysId) {
        DynamicObject row = find(orgId, taxationSysId);
        if (row == null) {
            return null;
        }
        String name = row.getString("name");
        if (isBlank(name)) {
            name = row.getString("orgid.name");
        }
        return name;
    }

    public String getNsrsbh(Long orgId, Long taxationSysId) {
        DynamicObject row = find(orgId, taxationSysId);
        if (row == null) {
            return null;
        }
        String code = row.getString("unifiedsocialcode");
        if (!isBlank(code)) {
            return code;
        }
        Object entries = row.get("taxorgentry");
        if (entries instanceof Collection) {
            for (Object e : (Collection<?>) entries) {
                if (e instanceof DynamicObject && !isBlank(((DynamicObject) e).get("entry_unifiedsocialcode"))) {
                    return ((DynamicObject) e).getString("entry_unifiedsocialcode");
                }
            }
        }
        return null;
    }

    private DynamicObject find(Long orgId, Long taxationSysId) {
        for (DynamicObject row : loaded) {
            if (DataValues.same(row.getLong("orgid"), orgId) && ofSystem(row, taxationSysId)) {
                return row;
            }
        }
        return null;
    }

    private static boolean ofSystem(DynamicObject row, Long taxationSysId) {
        Object sys = row.get("taxationsys");
        return taxationSysId == null || isBlank(sys) || DataValues.same(row.getLong("taxationsys"), taxationSysId);
    }

    private static boolean isBlank(Object v) {
        return v == null || DataValues.isBlank(v);
    }
}
