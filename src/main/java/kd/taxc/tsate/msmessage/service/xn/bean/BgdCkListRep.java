/*
 * Parses a list-query reply into BgdCkListItem rows, one per entry of the "list" array inside the
 * data object.
 */
package kd.taxc.tsate.msmessage.service.xn.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BgdCkListRep extends RepData {

    private List<BgdCkListItem> bgdList;

    /**
     * The list starts empty, so a failed request or unparsed reply still yields an empty list
     * rather than null.
     */
    public BgdCkListRep() {
        bgdList = new ArrayList<>(10);
    }

    public List<BgdCkListItem> getBgdCkListData() {
        return bgdList;
    }


    @Override
    public void parse(String rep) {
        super.parse(rep);
        // Data that is not a JSON object leaves the list empty, and the download loop then stops
        // paging.
        if (!(getData() instanceof JSONObject)) {
            return;
        }
        JSONObject repJ =  (JSONObject) getData();
        JSONArray dataList = repJ.getJSONArray("list");
        // Rows are appended, so calling parse twice on the same object accumulates both replies.
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject item = dataList.getJSONObject(i);
            BgdCkListItem bgdCkListItem = new BgdCkListItem();
            bgdCkListItem.setId(item.getString("id"));
            bgdCkListItem.setEntryid(item.getString("entryId"));
            bgdCkListItem.setDdate(item.getString("ddate"));
            bgdCkListItem.setIedate(item.getString("iedate"));
            bgdCkListItem.setCusCiqNo(item.getString("cusCiqNo"));
            bgdCkListItem.setCusDecStatus(item.getString("cusDecStatus"));
            bgdList.add(bgdCkListItem);
        }
    }

}
