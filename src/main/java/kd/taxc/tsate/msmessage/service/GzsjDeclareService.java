/*
 * Has no members; its private constructor keeps it from being instantiated.
 */
package kd.taxc.tsate.msmessage.service;

/**
 * Declaration service of the tax bureau direct channel; the channel's work is done by
 * {@link kd.taxc.tsate.msmessage.service.gxdzsj.GxsjDeclareService}.
 */
public class GzsjDeclareService {

    private GzsjDeclareService() {
    }
}
