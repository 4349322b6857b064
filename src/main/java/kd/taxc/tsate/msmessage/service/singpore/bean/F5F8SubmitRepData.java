/*
 * Marks any submission reply whose returnCode is not 10 as failed, with the message built from
 * info.
 */
package kd.taxc.tsate.msmessage.service.singpore.bean;

public class F5F8SubmitRepData extends RepData{
    @Override
    public void parseJsonRep(String jsonStr) {
        super.parseJsonRep(jsonStr);
        if(!"10".equals(getReturnCode())){
            String erro= parseInfoErro();
            setSuccess(false);
            setErroMsg(erro);
        }
    }
}
