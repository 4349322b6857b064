/*
 * Static request paths for the CorpPass authorization, access-token and GST/CIT return submission
 * endpoints, one constant per endpoint.
 */
package kd.taxc.tsate.msmessage.service.singpore.constant;

public class SingaporeConstant {
    public static final String PATH_AUTH = "/Authentication/CorpPassAuth";
    public static final String PATH_ACCESSTOKEN = "/Authentication/CorpPassToken";
    //f5 f8
    public static final String PATH_DECLARE = "/gst/submitF5F8ReturnCorpPass";
    public static final String PATH_F7DECLARE = "/gst/submitF7ReturnCorpPass";
    public static final String PATH_CITDECLARE = "/gst/submitformcs_UA";

}
