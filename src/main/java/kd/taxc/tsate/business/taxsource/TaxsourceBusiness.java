/*
 * Persists downloaded tax sources into tsate_taxsource_download and reads the environmental-tax
 * project list. saveTaxsourceDyns does an upsert keyed on org, tax type, source type and source
 * number, with one lookup per parser and a single save at the end. afterDeleteOriginBillSource
 * undoes the link between download rows and local bills, so those rows can generate bills again.
 */
package kd.taxc.tsate.business.taxsource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

/**
 * Downloaded tax sources (tsate_taxsource_download) and the environmental tax project list.
 */
public class TaxsourceBusiness {

    public static final String ENTITY_TAXSOURCE_DOWNLOAD = "tsate_taxsource_download";

    /** environmental tax project list: id, projectname, category (WRWZL, ZSZM, SWRWMC, ...) */
    public static final String ENTITY_HBS_PROJECT = "tpo_tcept_bizdef_entry";

    /**
     * Loaded rows carry only these fields, so any field set or saved through them has to be listed
     * here.
     */
    private static final String DOWNLOAD_FIELDS = "id,org,xzpc,maintaxoffice,taxtype,taxsourcetype,taxsourcenumber,"
            + "taxsourcename,takedate,enddate,kdtaxsourcenumber,syzt,bw_tag,originbw_tag,sourcebillid,generatestatus,modifytime";

    /**
     * Stores one download row per parsed source; a row with the same org, tax type, source type
     * and source number is updated. Returns the saved rows.
     */
    public static List<DynamicObject> saveTaxsourceDyns(List<ITaxsourceParser> parsers) {
        // The result list is sized to the input. A null or empty input returns it empty without
        // touching the database.
        List<DynamicObject> result = new ArrayList<>(parsers == null ? 0 : parsers.size());
        if (parsers == null || parsers.isEmpty()) {
            return result;
        }
        for (ITaxsourceParser parser : parsers) {
            QFilter filter = new QFilter("org", "=", parser.getOrg());
            filter.and("taxtype", "=", parser.getTaxType());
            filter.and("taxsourcetype", "=", parser.getTaxSourceType());
            filter.and("taxsourcenumber", "=", parser.getTaxSourceNumber());
            // Lookup on the four key fields; when several stored rows match, the first returned is
            // the one updated.
            DynamicObject[] exists = BusinessDataServiceHelper.load(ENTITY_TAXSOURCE_DOWNLOAD, DOWNLOAD_FIELDS, new QFilter[] { filter });
            // No match creates a new row; any match reuses the stored id, so the save updates it
            // instead of inserting.
            DynamicObject dyn = exists.length > 0 ? exists[0] : BusinessDataServiceHelper.newDynamicObject(ENTITY_TAXSOURCE_DOWNLOAD);
            dyn.set("org", parser.getOrg());
            dyn.set("xzpc", parser.getXzpc());
            dyn.set("maintaxoffice", parser.getMainTaxOffice());
            dyn.set("taxtype", parser.getTaxType());
            dyn.set("taxsourcetype", parser.getTaxSourceType());
            dyn.set("taxsourcenumber", parser.getTaxSourceNumber());
            dyn.set("taxsourcename", parser.getTaxSourceName());
            dyn.set("takedate", parser.getTakeDate());
            dyn.set("enddate", parser.getEndDate());
            dyn.set("kdtaxsourcenumber", parser.getKdTaxSourceNumber());
            dyn.set("syzt", parser.getSyzt());
            dyn.set("bw_tag", parser.getBwTag());
            dyn.set("originbw_tag", parser.getOriginBwTag());
            // sourcebillid and generatestatus are not set here, so an updated row keeps its link
            // to a bill it already generated.
            dyn.set("modifytime", new Date());
            result.add(dyn);
        }
        // Every row, new or updated, is saved in one call after the loop, and the same instances
        // are returned.
        SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * Project list rows of the given categories whose project name is one of the names.
     */
    public static DynamicObjectCollection getHbsEntryLists(List<String> categoryCodes, List<String> names) {
        // Null lists are replaced by empty ones so the filters receive a collection.
        QFilter filter = new QFilter("category", "in", categoryCodes == null ? new ArrayList<String>() : categoryCodes);
        filter.and("projectname", "in", names == null ? new ArrayList<String>() : names);
        return QueryServiceHelper.query(ENTITY_HBS_PROJECT, "id,projectname,category", new QFilter[] { filter });
    }

    /**
     * Local tax source bills of this type were deleted: the download rows that generated them
     * lose the link and can generate again.
     */
    public static void afterDeleteOriginBillSource(List<Long> sourceBillIds, TaxSourceTypeEnum type) {
        // A null or empty id list or a null type returns before any query.
        if (sourceBillIds == null || sourceBillIds.isEmpty() || type == null) {
            return;
        }
        QFilter filter = new QFilter("sourcebillid", "in", sourceBillIds);
        // The type filter confines the reset to rows of this source type, even when another type's
        // row holds the same bill id.
        filter.and("taxsourcetype", "=", type.getId());
        DynamicObject[] dyns = BusinessDataServiceHelper.load(ENTITY_TAXSOURCE_DOWNLOAD, DOWNLOAD_FIELDS, new QFilter[] { filter });
        if (dyns.length == 0) {
            return;
        }
        for (DynamicObject dyn : dyns) {
            // sourcebillid 0 and generatestatus "0" are the values that mark a row as not linked
            // to any generated bill.
            dyn.set("sourcebillid", 0L);
            dyn.set("generatestatus", "0");
            dyn.set("modifytime", new Date());
        }
        SaveServiceHelper.save(dyns);
    }
}
