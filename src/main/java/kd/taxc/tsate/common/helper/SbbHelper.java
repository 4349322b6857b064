/*
 * Answers tax office questions about one tctb_declare_main row. getDeclare loads its org and
 * taxoffice.id, and getSbbOrggan turns a zero office into null. isKqySb compares that office with
 * the taxorgan of the org's enabled tsate_declare_config, and the xzqh lookups go from the office
 * id to bastax_taxorgan. Each call issues its own queries, and nothing is cached.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tax office facts of a declaration (tctb_declare_main: org, taxoffice).
 */
public class SbbHelper {

    private static final String DECLARE_MAIN_ENTITY = "tctb_declare_main";
    private static final String TAX_ORGAN_ENTITY = "bastax_taxorgan";
    private static final String CONFIG_ENTITY = "tsate_declare_config";

    private SbbHelper() {
    }

    /**
     * Tax office the declaration is filed with, or null.
     */
    public static Long getSbbOrggan(Long declaremainId) {
        DynamicObject declare = getDeclare(declaremainId);
        // A zero office id counts as no tax office and is reported as null.
        if (declare == null || declare.getLong("taxoffice.id") == 0L) {
            return null;
        }
        return declare.getLong("taxoffice.id");
    }

    /**
     * Whether the declaration is filed with a tax office other than the one of its org's
     * enabled declaration config (a cross-region declaration).
     */
    public static boolean isKqySb(Long declaremainId) {
        DynamicObject declare = getDeclare(declaremainId);
        if (declare == null || declare.getLong("taxoffice.id") == 0L) {
            return false;
        }
        // Only enabled configs of the declaration's own org are considered; a missing config or a
        // zero taxorgan means the declaration is not treated as cross-region.
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "taxorgan",
                new QFilter[]{new QFilter("org", "=", declare.getLong("org")), new QFilter("enable", "=", "1")});
        if (config == null || config.getLong("taxorgan") == 0L) {
            return false;
        }
        // Example: a declaration office of 100 with a config taxorgan of 200 returns true, while
        // 100 against 100 returns false.
        return config.getLong("taxorgan") != declare.getLong("taxoffice.id");
    }

    /**
     * Region code of the tax office the declaration is filed with, or null.
     */
    public static String getXzqhBySbbId(Long declaremainId) {
        // A null from getSbbOrggan passes through, and getXzqhByTaxOrggan then returns null
        // without querying.
        return getXzqhByTaxOrggan(getSbbOrggan(declaremainId));
    }

    /**
     * Region code (xzqh) of a tax office, or null.
     */
    public static String getXzqhByTaxOrggan(Long taxOrgganId) {
        if (taxOrgganId == null) {
            return null;
        }
        DynamicObject organ = QueryServiceHelper.queryOne(TAX_ORGAN_ENTITY, "id,xzqh",
                new QFilter[]{new QFilter("id", "=", taxOrgganId)});
        return organ == null ? null : organ.getString("xzqh");
    }

    /**
     * A null id short-circuits before any query, so every public method accepts a null declaration
     * id.
     */
    private static DynamicObject getDeclare(Long declaremainId) {
        if (declaremainId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(DECLARE_MAIN_ENTITY, "org,taxoffice.id",
                new QFilter[]{new QFilter("id", "=", declaremainId)});
    }
}
