// Stand-in for the bdtaxr app's service TaxBureauDeclareService (saveData, ybssFk), reached through
// DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TaxBureauDeclareService", ...).
// Each call is kept in entity "host_taxbureau_declare":
//   method ("saveData" | "ybssFk"), orgid, nsrsbh, templatetype, skssqq, skssqz (texts from the params),
//   params (the params JSON text), declaredata (JSON text of the cell map), createtime.
// Answer: RequestResult JSON text {"success":true,"errorCode":"0","message":"","data":{"id":<row id>}}.
package host.dispatch;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TaxBureauDeclareService {

    public static final String ENTITY = "host_taxbureau_declare";

    public String saveData(String paramJson, Map<String, Object> declareData) {
        return keep("saveData", paramJson, declareData);
    }

    public String ybssFk(String paramJson, Map<String, Object> declareData) {
        return keep("ybssFk", paramJson, declareData);
    }

    private String keep(String method, String paramJson, Map<String, Object> declareData) {
        JSONObject params = paramJson == null ? new JSONObject() : JSON.parseObject(paramJson);
        if (params == null) {
            params = new JSONObject();
        }
        long id = DispatchRecords.save(ENTITY, DispatchRecords.values(
                "method", method,
                "orgid", params.getString("orgId"),
                "nsrsbh", params.getString("nsrsbh"),
                "templatetype", params.getString("templateType"),
                "skssqq", params.getString("skssqq"),
                "skssqz", params.getString("skssqz"),
                "params", paramJson,
                "declaredata", DispatchRecords.json(declareData)));
        return DispatchRecords.answer(true, "", DispatchRecords.values("id", id));
    }
}
