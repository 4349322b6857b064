/*
 * Checks how RepTaskQueryDataLbjc maps a yzf task answer to TaskStatusEnum. The yzfTask helper
 * wraps the given status object in a response with code "0", parses it and returns the status
 * derived from it.
 */
package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.taxc.tsate.msmessage.service.yzf.bean.RepTaskQueryDataLbjc;
import kd.taxc.tsate.msmessage.service.yzf.constant.TaskStatusEnum;

class ProviderRulesTest {

    private static TaskStatusEnum yzfTask(String status) {
        RepTaskQueryDataLbjc rep = new RepTaskQueryDataLbjc();
        rep.parse("{\"code\":\"0\",\"result\":{\"status\":" + status + "}}");
        return rep.getTaskStatus();
    }

    /** yzf: the status object's key is the state; waiting wins over the others, an unknown state fails */
    @Test
    void yzfTaskStatus() {
        // The object holds two state keys and the result is WAIT, so the choice does not depend on
        // which key comes first in the text.
        assertEquals(TaskStatusEnum.WAIT, yzfTask("{\"2\":\"a\",\"1\":\"b\"}"));
        assertEquals(TaskStatusEnum.FAIL, yzfTask("{\"9\":\"odd\"}"));
    }
}
