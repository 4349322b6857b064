/*
 * Stores the pop-up dialogs a declaration channel returns and reads back the user's answers.
 * initPopupData replaces a declaration's UNUSED rows for one supplier with a fresh, unanswered row
 * holding the dialog. The getters and buildPopupFromData read only UNUSED rows that already carry
 * an optioncode, newest modifytime first. updateQxyPopupDataStatus then moves those rows to
 * another status, so an answer is picked up by one send and is not offered again.
 */
package kd.taxc.tsate.business.taxdialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;

/**
 * Declaration pop-up dialogs returned by providers and the user's answers (tsate_declare_popup:
 * sbbid, supplier, dialog_tag, optioncode, optionvalue, memojson, status).
 */
public class TasteDeclarePopupBusiness {

    private static final String ENTITY = "tsate_declare_popup";
    /**
     * Column list for load, including createtime and modifytime, which the writers below set and
     * sort by.
     */
    private static final String FIELDS = "id,sbbid,supplier,dialog_tag,optioncode,optionvalue,memojson,status,createtime,modifytime";

    public static void initQxyPopupData(String declareId, String dialogJson) {
        // The declaration id is the key; the qxy supplier separates these rows from yzf rows of
        // the same declaration.
        initPopupData(declareId, dialogJson, SupplierEnum.QXY);
    }

    /**
     * Same replacement as the qxy path, keyed by the business id under the yzf supplier.
     */
    public static void initYzfPopupData(String businessId, String popupJson) {
        initPopupData(businessId, popupJson, SupplierEnum.YZF);
    }

    /**
     * The user's unused answer for the declaration (optionCode, memoJson); null when none.
     */
    public static Map<String, String> getQxyPopupSelectData(Long declareId) {
        List<Map<String, String>> selections = getQxyPopupSelectDataListWhen132Code(declareId);
        // Rows come back newest first, so element 0 is the latest answer. An empty list, including
        // the case of a dialog stored but not yet answered, gives null instead of an empty map.
        return selections.isEmpty() ? null : selections.get(0);
    }

    /**
     * All unused answers for the declaration, latest first.
     */
    public static List<Map<String, String>> getQxyPopupSelectDataListWhen132Code(Long declareId) {
        List<Map<String, String>> result = new ArrayList<>();
        if (declareId == null) {
            return result;
        }
        for (DynamicObject row : load(String.valueOf(declareId), SupplierEnum.QXY, PoppupStatusEnum.UNUSED)) {
            // Rows still unanswered, such as the one initPopupData inserts, carry no optioncode
            // and are skipped.
            if (StringUtils.isEmpty(row.getString("optioncode"))) {
                continue;
            }
            // Each entry holds exactly the two keys "optionCode" and "memoJson"; memoJson may be
            // null.
            Map<String, String> selection = new HashMap<>(4);
            selection.put("optionCode", row.getString("optioncode"));
            selection.put("memoJson", row.getString("memojson"));
            result.add(selection);
        }
        return result;
    }

    /**
     * Marks the unused dialogs of the declaration with the status (used after sending, void after
     * a failed send).
     */
    public static void updateQxyPopupDataStatus(String declareId, PoppupStatusEnum status) {
        // Only UNUSED rows are touched, so rows already marked USED or VOID keep their status.
        // Answered and unanswered rows alike get the new status.
        DynamicObject[] rows = load(declareId, SupplierEnum.QXY, PoppupStatusEnum.UNUSED);
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("status", status.getCode());
            // modifytime is refreshed so the latest-first order reflects the status change.
            row.set("modifytime", new Date());
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * The answered options of the declaration's unused dialog; null when there is none.
     */
    public static PopupFromDataVo buildPopupFromData(String sbbid, SupplierEnum supplier) {
        // Works for any supplier, unlike the qxy-only methods, and returns the options in
        // latest-first order.
        DynamicObject[] rows = load(sbbid, supplier, PoppupStatusEnum.UNUSED);
        List<SelectOptionVo> options = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (StringUtils.isEmpty(row.getString("optioncode"))) {
                continue;
            }
            SelectOptionVo option = new SelectOptionVo();
            option.setOptionCode(row.getString("optioncode"));
            option.setOptionValue(row.getString("optionvalue"));
            options.add(option);
        }
        // null rather than an empty vo, so callers can tell "nothing answered" apart from an
        // answered dialog.
        if (options.isEmpty()) {
            return null;
        }
        PopupFromDataVo vo = new PopupFromDataVo();
        vo.setSelectOptions(options);
        return vo;
    }

    /**
     * Replaces the unused dialogs of the declaration by the new one, unanswered.
     */
    private static void initPopupData(String declareId, String dialogJson, SupplierEnum supplier) {
        if (StringUtils.isEmpty(declareId)) {
            return;
        }
        QFilter filter = new QFilter("sbbid", "=", declareId);
        filter.and(new QFilter("supplier", "=", supplier.getCode()));
        filter.and(new QFilter("status", "=", PoppupStatusEnum.UNUSED.getCode()));
        // Deleting first keeps a single UNUSED row per declaration and supplier through this path.
        // Older answered rows that are still UNUSED are dropped as well, while USED and VOID rows
        // are kept.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter});
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("sbbid", declareId);
        row.set("supplier", supplier.getCode());
        // The new row has no optioncode, so the readers above ignore it until an answer is written
        // to it.
        row.set("dialog_tag", dialogJson);
        row.set("status", PoppupStatusEnum.UNUSED.getCode());
        row.set("createtime", new Date());
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject[] load(String declareId, SupplierEnum supplier, PoppupStatusEnum status) {
        // An empty id or a null supplier gives an empty array and no query.
        if (StringUtils.isEmpty(declareId) || supplier == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("sbbid", "=", declareId);
        filter.and(new QFilter("supplier", "=", supplier.getCode()));
        filter.and(new QFilter("status", "=", status.getCode()));
        // Sorting by "modifytime desc" is what makes index 0 the newest row for the callers.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{filter}, "modifytime desc");
        return rows == null ? new DynamicObject[0] : rows;
    }
}
