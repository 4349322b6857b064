/*
 * Re-parses another response's raw text into the given RepData subclass and returns that subclass.
 */
package kd.taxc.tsate.msmessage.service.yzf.bean;

public class RepHelper {

    public static <T extends RepData> T translate(RepData rep, T t) {
        t.parse(rep.getOriginRepData());
        return t;
    }
}
