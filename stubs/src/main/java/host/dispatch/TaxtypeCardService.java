// Stand-in for the tctb app's tax-type card service TaxtypeCardService (save, compare), reached through
// DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", ...).
//   save(cardJson, optionJson): keeps a row of entity "host_taxtype_card" (orgid from the option's "orgId",
//     carddata = the card JSON text, createtime) and answers RequestResult JSON text
//     {"success":true,...,"data":{"id":<row id>,"orgId":<org>,"carddata":<the card JSON>}}.
//   compare(savedJson, optionJson): keeps a row of entity "host_taxtype_card_compare" (data, options,
//     createtime) and answers success.
package host.dispatch;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TaxtypeCardService {

    public static final String ENTITY = "host_taxtype_card";
    public static final String COMPARE_ENTITY = "host_taxtype_card_compare";

    public String save(String cardJson, String optionJson) {
        JSONObject option = optionJson == null ? null : JSON.parseObject(optionJson);
        Object orgId = option == null ? null : option.get("orgId");
        long id = DispatchRecords.save(ENTITY, DispatchRecords.values(
                "orgid", orgId,
                "carddata", cardJson));
        Map<String, Object> data = DispatchRecords.values(
                "id", id,
                "orgId", orgId,
                "carddata", cardJson == null ? null : JSON.parse(cardJson));
        return DispatchRecords.answer(true, "", data);
    }

    public String compare(String savedJson, String optionJson) {
        DispatchRecords.save(COMPARE_ENTITY, DispatchRecords.values(
                "data", savedJson,
                "options", optionJson));
        return DispatchRecords.answer(true, "", null);
    }
}
