/*
 * Post-processes the yhshb form: stores the tax source data fetched by the declaration id under
 * yhs_sy, then splits the jmxzdm text of each tcret_ccxws_yhs_fb row into a numeric code and a
 * name.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcret.YhsTaxSourceServiceHelper;

public class FilterYHSHB implements ISbbCollectionFilter {
    @Override
    public String name() {
        return "yhshb";
    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        TaxResult<List<Map<String, Object>>>  yhs = YhsTaxSourceServiceHelper.getYhsTaxSourceInfoBySbbId(Long.parseLong(businessId));
        returnMap.put("yhs_sy", yhs.getData());

        List<Map<String, Object>> tcret_ccxws_yhs_fb = (List<Map<String, Object>>)returnMap.get("tcret_ccxws_yhs_fb");
        if (tcret_ccxws_yhs_fb == null) {
            return;
        }
        for (int i = 0; i < tcret_ccxws_yhs_fb.size(); i++) {

            Map<String, Object> stringObjectMap = tcret_ccxws_yhs_fb.get(i);
            // The unsplit text is kept in jmxzdm_mc first. String.valueOf turns a null value into
            // the text null, which has no digits and is skipped below.
            String jmxzdmAndMc = String.valueOf(stringObjectMap.get("jmxzdm"));
            stringObjectMap.put("jmxzdm_mc", jmxzdmAndMc);
            if (jmxzdmAndMc == null || jmxzdmAndMc.length() == 0) {
                continue;
            }
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(jmxzdmAndMc);
            // 没有数字代码时跳过拆分
            if (!m.find()) {
                continue;
            }
            String jmxzdm = m.group();
            // The name is everything after the first jmxzdm.length() characters; e.g. 123abc gives
            // code 123 and name abc.
            String swsxmc = jmxzdmAndMc.substring(jmxzdm.length());
            stringObjectMap.put("jmxzdm", jmxzdm);
            stringObjectMap.put("swsxmc", swsxmc);

        }
        returnMap.put("tcret_ccxws_yhs_fb", tcret_ccxws_yhs_fb);
    }
}
