/*
 * Parses the CorpPass login reply: only returnCode 10 counts as success, and the login URL is then
 * read from data.url and returned by getUrl.
 */
package kd.taxc.tsate.msmessage.service.singpore.bean;

import com.alibaba.fastjson.JSONObject;

public class AuthRepData extends RepData{
    private String authUrl;

    public String getUrl() {
        return authUrl;
    }

    @Override
    public void parseJsonRep(String jsonStr) {
        super.parseJsonRep(jsonStr);
        // An httpCode failure from the base parse keeps its own message rather than having it
        // replaced by parseInfoErro.
        if(getSuccess()==false) return;
        if(!"10".equals(getReturnCode())){
            String erro= parseInfoErro();
            setSuccess(false);
            setErroMsg(erro);
        }
        if(getSuccess()) {
            JSONObject data = (JSONObject) getData();
            this.authUrl = data.getString("url");
        }
    }
}
