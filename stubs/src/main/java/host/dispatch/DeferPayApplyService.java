// Stand-in for the bdtaxr app's service DeferPayApplyService (cancelDeclare), reached through
// DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", ids).
// Each cancelled declaration is kept as a row of entity "host_deferpay_cancel": sbbid, createtime.
// Answer (not read by the code): RequestResult JSON text with success true.
package host.dispatch;

import java.util.List;

public class DeferPayApplyService {

    public static final String ENTITY = "host_deferpay_cancel";

    public String cancelDeclare(List<Long> declareIds) {
        if (declareIds != null) {
            for (Long id : declareIds) {
                DispatchRecords.save(ENTITY, DispatchRecords.values("sbbid", id));
            }
        }
        return DispatchRecords.answer(true, "", null);
    }
}
