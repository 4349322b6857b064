/*
 * Picks one tripartite agreement number from the entries of the tax main record loaded by org id.
 * The one-argument form delegates with type 1 and no tax office, so only the taxacct flag and the
 * entry order decide. Type 2 with a tax office first narrows the entries to that office. A null
 * org, no tax main, or no entries all give null.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tripartite agreement numbers from the org's tax main (tctb_tax_main).
 */
public class TctbTaxMainBusiness {

    /**
     * Agreement of the entry flagged taxacct, else of the first entry; null when none.
     */
    public static String getTripleAggrementInfo(Long orgId) {
        return getTripleAggrementInfo(orgId, null, 1);
    }

    /**
     * Same, restricted to the entries of the given tax office when the tax main has entries with a
     * tax office (type 2); falls back to all entries when none matches.
     */
    public static String getTripleAggrementInfo(Long orgId, Long taxOrganId, int type) {
        if (orgId == null) {
            return null;
        }
        DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("tctb_tax_main",
                "entryentity.tripleaggrement,entryentity.bankacct,entryentity.taxacct,entryentity.taxorgan",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (taxMain == null) {
            return null;
        }
        DynamicObjectCollection entries = taxMain.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // The entries are copied into a new list, so the candidate set can be swapped for the
        // office subset without changing the loaded collection.
        java.util.List<DynamicObject> candidates = new java.util.ArrayList<>(entries);
        if (type == 2 && taxOrganId != null) {
            java.util.List<DynamicObject> ofOffice = new java.util.ArrayList<>();
            for (DynamicObject entry : entries) {
                DynamicObject taxorgan = entry.getDynamicObject("taxorgan");
                if (taxorgan != null && taxorgan.getLong("id") == taxOrganId) {
                    ofOffice.add(entry);
                }
            }
            // When the office matches no entry, all entries stay candidates, and the taxacct
            // search then covers every office.
            if (!ofOffice.isEmpty()) {
                candidates = ofOffice;
            }
        }
        // Example: entries are E1 (office 10), E2 (office 20, taxacct) and E3 (office 10). Type 2
        // with office 10 yields E1, because E2 is outside the subset. Office 30 matches nothing
        // and yields E2.
        for (DynamicObject entry : candidates) {
            if (entry.getBoolean("taxacct")) {
                return entry.getString("tripleaggrement");
            }
        }
        // candidates is never empty here: entries was checked non-empty, and the office subset
        // replaces it only when that subset is non-empty.
        return candidates.get(0).getString("tripleaggrement");
    }
}
