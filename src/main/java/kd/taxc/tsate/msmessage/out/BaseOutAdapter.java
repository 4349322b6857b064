/*
 * Contract for delivering a built message; the outcome comes back through send's errormsg, since
 * the method returns nothing.
 */
package kd.taxc.tsate.msmessage.out;

import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * Sends a built message (send.getReqcontent()) to its node; on failure sets send's errormsg,
 * "success" meaning sent.
 */
public interface BaseOutAdapter {

    void send(MessageSend send);
}
