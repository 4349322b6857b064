/*
 * Creates, fills, replaces and prunes declaration checklist groups. A caller builds a head with
 * newGroupInstance, gets its entry from newBodyByChecklisHead, and adds rows with newInstanceBody
 * or createBodyByObject. It then stores the head with savaGroupByCurrentMonth, which first deletes
 * the other non-history groups of the same org, month and task type. Months are moved to their
 * first day at midnight, so the stored rqfz and the delete filter compare equal values.
 * deleteByDateType removes rows by date range, and getHistoryData reads the migrated groups that
 * the replace step never deletes.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Declaration checklist groups (tsate_checklist_group): one head per org, month and task type,
 * with the rows in the entry checklist.
 */
public class TsateDeclareChecklistBusiness {

    private static final String ENTITY = "tsate_checklist_group";
    private static final String ENTRY = "checklist";
    private static final String DATE_TYPE_JKRQ = "JKRQ";

    /**
     * Builds an unsaved head. createtime is the current time, while modifytime and operatetime
     * both take operateTime. rqfz is groupMonth moved to its first day, and historyflag "0" makes
     * the group replaceable by savaGroupByCurrentMonth.
     */
    public static DynamicObject newGroupInstance(Long orgId, String dataSource, Long creatorId, Date operateTime, Date groupMonth,
                                                 Long taskTypeId, String xqzs) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        head.set("org", orgId);
        head.set("datasource", dataSource);
        head.set("creator", creatorId);
        head.set("createtime", new Date());
        head.set("modifytime", operateTime);
        head.set("operatetime", operateTime);
        head.set("rqfz", firstDayOfMonth(groupMonth));
        head.set("tasktype", taskTypeId);
        head.set("xqzs", xqzs);
        head.set("billstatus", "C");
        head.set("historyflag", "0");
        return head;
    }

    /**
     * Returns the head's checklist entry. When the head has none, an empty collection is created
     * and attached first, so callers can always add rows to the result.
     */
    public static DynamicObjectCollection newBodyByChecklisHead(DynamicObject head) {
        DynamicObjectCollection checklist = head.getDynamicObjectCollection(ENTRY);
        if (checklist == null) {
            head.set(ENTRY, new DynamicObjectCollection());
            checklist = head.getDynamicObjectCollection(ENTRY);
        }
        return checklist;
    }

    /**
     * A new row of the entry with the values of the map; not added to the collection.
     */
    public static DynamicObject newInstanceBody(DynamicObjectCollection checklist, Map<String, Object> dataMap) {
        // seq is taken before addNew, so it is the position the row gets when appended. Two rows
        // built before either is added both receive the same seq.
        int seq = checklist.size() + 1;
        // addNew followed by remove gives a detached row of the entry's type, which the caller
        // must add to the collection itself.
        DynamicObject row = checklist.addNew();
        checklist.remove(row);
        if (dataMap != null) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                // Every map key is set on the row; seq is set afterwards, so it overrides any seq
                // value in the map.
                row.set(entry.getKey(), entry.getValue());
            }
        }
        row.set("seq", seq);
        return row;
    }

    /**
     * Adds a row copying the listed fields of the old flat checklist row (its id included).
     */
    public static void createBodyByObject(DynamicObjectCollection checklist, DynamicObject source, String copyFields, String separator) {
        int seq = checklist.size() + 1;
        // Unlike in newInstanceBody, addNew here leaves the row in the collection, so seq runs 1,
        // 2, 3 as rows are created.
        DynamicObject row = checklist.addNew();
        // The separator is quoted, so a regex character such as "|" or "." splits literally. Blank
        // names from doubled or trailing separators are skipped.
        for (String field : copyFields.split(java.util.regex.Pattern.quote(separator))) {
            String key = field.trim();
            if (!key.isEmpty()) {
                row.set(key, source.get(key));
            }
        }
        row.set("seq", seq);
    }

    /**
     * Saves the group in place of the downloaded group of the same org, month and task type.
     */
    public static void savaGroupByCurrentMonth(DynamicObject group, Date rqfz, long taskTypeId) {
        // The org may be a loaded reference or a raw id, and idOf reduces either to the id for the
        // filter.
        QFilter filter = new QFilter("org", "=", idOf(group.get("org")));
        filter.and(new QFilter("rqfz", "=", firstDayOfMonth(rqfz)));
        filter.and(new QFilter("tasktype", "=", taskTypeId));
        // Groups with historyflag "1" are never deleted here.
        filter.and(new QFilter("historyflag", "!=", "1"));
        // An unsaved group has id 0, and then every matching group is deleted. A saved group
        // excludes itself, so it is not deleted before being saved again.
        if (group.getLong("id") != 0L) {
            filter.and(new QFilter("id", "!=", group.getLong("id")));
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter});
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    /**
     * Removes the rows of the org's groups of this task type whose payment date ("JKRQ") or tax
     * period (otherwise) lies in [skssqq, skssqz]; groups left empty are deleted.
     */
    public static void deleteByDateType(Long orgId, String dateType, Date skssqq, Date skssqz, Long taskTypeId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("tasktype", "=", taskTypeId));
        // Only the ids and date fields are loaded, and the range is tested in memory rather than
        // in the query.
        DynamicObject[] groups = BusinessDataServiceHelper.load(ENTITY, "id,org,tasktype,rqfz,checklist.jkrq,checklist.skssqq,checklist.skssqz",
                new QFilter[]{filter});
        if (groups == null || groups.length == 0) {
            return;
        }
        List<DynamicObject> toSave = new ArrayList<>();
        List<Object> toDelete = new ArrayList<>();
        for (DynamicObject group : groups) {
            DynamicObjectCollection rows = group.getDynamicObjectCollection(ENTRY);
            // A group that already has no rows is left untouched, neither deleted nor saved.
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            boolean changed = false;
            for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext(); ) {
                DynamicObject row = it.next();
                boolean inRange;
                // "jkrq" in any case selects the payment date. Every other value, null included,
                // tests the tax period.
                if (DATE_TYPE_JKRQ.equalsIgnoreCase(dateType)) {
                    inRange = within(row.getDate("jkrq"), skssqq, skssqz);
                } else {
                    // Both ends of the row's period must lie in the range. With a range from the
                    // 1st to the 31st of a month, a period from the 1st to the 30th is removed,
                    // while one reaching into the next month stays.
                    inRange = within(row.getDate("skssqq"), skssqq, skssqz) && within(row.getDate("skssqz"), skssqq, skssqz);
                }
                if (inRange) {
                    // Removing through the iterator lets rows be dropped while the loop walks the
                    // collection.
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                // Only groups that lost rows are written. Emptied groups are deleted by id in one
                // call, and the rest are saved in one batch.
                if (rows.isEmpty()) {
                    toDelete.add(group.getLong("id"));
                } else {
                    toSave.add(group);
                }
            }
        }
        if (!toDelete.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", toDelete)});
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Groups migrated from the old flat checklist, with their entry ids.
     */
    public static DynamicObject[] getHistoryData() {
        DynamicObject[] groups = BusinessDataServiceHelper.load(ENTITY, "id,historyflag,checklist.id",
                new QFilter[]{new QFilter("historyflag", "=", "1")});
        return groups == null ? new DynamicObject[0] : groups;
    }

    private static boolean within(Date date, Date start, Date end) {
        if (date == null) {
            return false;
        }
        // Both ends are inclusive and a null bound is open, so a null start and end accept any
        // non-null date. A null date never matches, so rows lacking the date are kept.
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    private static Object idOf(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        return ref;
    }

    /**
     * Uses a default time zone Calendar, so a date on the 17th at 15:30 becomes the 1st of that
     * month at 00:00:00.000. Null stays null.
     */
    private static Date firstDayOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
