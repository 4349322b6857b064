/*
 * Singleton dispatcher that routes collection-filter calls to a filter chosen by template id. A
 * static initializer fills two registries once the instance exists: map serves pre, the
 * four-argument post and get, while map2 serves only the three-argument post. Several filter
 * objects are registered in both, so the same object handles both kinds of calls.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.HashMap;
import java.util.Map;

final class FilterProxy implements ISbbCollectionFilter {
    private static FilterProxy filterProxy = new FilterProxy();

    /**
     * Filters are keyed by their own name(); registering two filters with the same name keeps only
     * the last.
     */
    private Map<String, ISbbCollectionFilter> map = new HashMap<>(8);

    private Map<String, ISbbCollectionFilter> map2 = new HashMap<>(8);

    public static FilterProxy instance() {
        return filterProxy;
    }

    static {
        filterProxy.addFilters();
    }

    private void addFilters() {
        FilterQYSDSJB filterQYSDSJB = new FilterQYSDSJB();
        FilterFR0004 filterFR0004 = new FilterFR0004();
        FilterQTSFFSSTYSBB filterQTSFFSSTYSBB = new FilterQTSFFSSTYSBB();
        FilterQTSFTYSBB filterQTSFTYSBB = new FilterQTSFTYSBB();

        addFilter(new FilterFR0001());
        addFilter(new FilterFR0002());
        addFilter(new FilterFR0003());
        addFilter(filterFR0004);
        addFilter(filterQYSDSJB);
        addFilter(new FilterZZSYJSKB());
        addFilter(filterQTSFFSSTYSBB);
        addFilter(filterQTSFTYSBB);

        addFilter2(filterQTSFFSSTYSBB);
        addFilter2(filterQTSFTYSBB);
        addFilter2(new FilterZZYBNSRYHHZ());
        addFilter2(new FilterZZSYBNSR());
        addFilter2(filterQYSDSJB);
        addFilter2(filterFR0004);
        addFilter2(new FilterFcjtdsys());
        addFilter2(new FilterFR0011());
        addFilter2(new FilterCCXWS());
        addFilter2(new FilterYHSHB());
    }

    private void addFilter(ISbbCollectionFilter filter) {
        map.put(filter.name(), filter);
    }

    private void addFilter2(ISbbCollectionFilter filter) {
        map2.put(filter.name(), filter);
    }

    /**
     * Returns null for a template with no filter registered through addFilter.
     */
    public static ISbbCollectionFilter get(String templateId) {
        return instance().map.get(templateId);
    }

    /**
     * The proxy itself is never registered, and its name is null.
     */
    @Override
    public String name() {
        return null;
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // A template with no registered filter is let through: pre returns true, so the sheet is
        // kept.
        ISbbCollectionFilter target = map.get(templateId);
        if (target == null) {
            return true;
        }
        return target.pre(templateId, businessId, entityId, returnMap);

    }

    @Override
    public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        ISbbCollectionFilter target = map.get(templateId);
        if (target != null) {
            target.post(templateId, businessId, entityId, returnMap);
        }

    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // Looks up map2 rather than map, so templates registered only through addFilter get no
        // call here.
        ISbbCollectionFilter target = map2.get(templateId);
        if (target != null) {
            target.post(templateId, businessId, returnMap);
        }
    }

}
