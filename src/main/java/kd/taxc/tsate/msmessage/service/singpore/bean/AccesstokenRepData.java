/*
 * Parses the token-exchange reply, treating returnCode 10 or 20 as success, and then takes the
 * token from data.token.
 */
package kd.taxc.tsate.msmessage.service.singpore.bean;

import com.alibaba.fastjson.JSONObject;

public class AccesstokenRepData extends RepData {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void parseJsonRep(String jsonStr) {
        super.parseJsonRep(jsonStr);
        // Unlike AuthRepData, there is no early return after an httpCode failure. A returnCode
        // outside 10 and 20 therefore replaces that message with the one built from info.
        if(!"20".equals(getReturnCode()) && !"10".equals(getReturnCode())){
            String erro= parseInfoErro();
            setSuccess(false);
            setErroMsg(erro);
        }
        if(getSuccess()){
            JSONObject data = (JSONObject) getData();
            this.accessToken=data.getString("token");
        }
    }
}
