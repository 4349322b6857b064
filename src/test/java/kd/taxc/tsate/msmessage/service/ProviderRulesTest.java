package kd.taxc.tsate.msmessage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.GxdzsjResponseHelper;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QyxToKdStatusMappingEnum;
import kd.taxc.tsate.msmessage.service.yzf.bean.RepTaskQueryDataLbjc;
import kd.taxc.tsate.msmessage.service.yzf.constant.TaskStatusEnum;

class ProviderRulesTest {

    private static RepTaskQueryDataLbjc yzfTask(String status) {
        RepTaskQueryDataLbjc rep = new RepTaskQueryDataLbjc();
        rep.parse("{\"code\":\"0\",\"result\":{\"status\":" + status + "}}");
        return rep;
    }

    private static RepData qxy(String json) {
        RepData rep = new RepData();
        rep.parse(json == null ? null : JSONObject.parseObject(json));
        return rep;
    }

    @Test
    void statusMappings() {
        assertEquals(ExecuteStatusEnum.PROCESSING, QyxToKdStatusMappingEnum.getKdTaskStatus(QxyBusinessStatusEnum.NOTSTART));
        assertEquals(ExecuteStatusEnum.PROCESSING, QyxToKdStatusMappingEnum.getKdTaskStatus(QxyBusinessStatusEnum.RUNNING));
        assertEquals(ExecuteStatusEnum.SUCCESS, QyxToKdStatusMappingEnum.getKdTaskStatus(QxyBusinessStatusEnum.SUCCESS));
        assertEquals(ExecuteStatusEnum.FAIL, QyxToKdStatusMappingEnum.getKdTaskStatus(QxyBusinessStatusEnum.FAILD));
        assertEquals(ExecuteStatusEnum.FAIL, QyxToKdStatusMappingEnum.getKdTaskStatus(QxyBusinessStatusEnum.CANCELSUCCESS));
        assertEquals(ExecuteStatusEnum.FAIL, QyxToKdStatusMappingEnum.getKdTaskStatus(null));

        // yzf: the status object's key is the state, its value the message; waiting wins over the others
        RepTaskQueryDataLbjc done = yzfTask("{\"2\":\"declared\"}");
        assertEquals(TaskStatusEnum.SUCCESS, done.getTaskStatus());
        assertEquals("declared", done.getTaskMessage());
        assertEquals(TaskStatusEnum.INIT, yzfTask("{\"4\":\"not started\"}").getTaskStatus());
        assertEquals(TaskStatusEnum.WAIT, yzfTask("{\"2\":\"a\",\"1\":\"b\"}").getTaskStatus());
        assertEquals(TaskStatusEnum.FAIL, yzfTask("{\"9\":\"odd\"}").getTaskStatus());
        RepTaskQueryDataLbjc error = new RepTaskQueryDataLbjc();
        error.parse("{\"code\":\"1\",\"message\":\"bad\"}");
        assertNull(error.getTaskStatus());
    }

    @Test
    void responseParsing() {
        assertTrue(qxy("{\"success\":true,\"code\":\"2000\",\"data\":{\"taskId\":\"t1\"}}").getSuccess());
        assertFalse(qxy("{\"success\":true,\"code\":\"4000\"}").getSuccess());
        assertFalse(qxy("{\"success\":false,\"code\":\"2000\"}").getSuccess());
        assertFalse(qxy("{\"code\":\"2000\"}").getSuccess());
        assertTrue(qxy(null).isFaild());

        kd.taxc.tsate.msmessage.service.xn.bean.RepData xn = new kd.taxc.tsate.msmessage.service.xn.bean.RepData();
        xn.parse("{\"code\":\"1000\",\"msg\":\"ok\",\"data\":\"[{\\\"bgdNo\\\":\\\"B1\\\"}]\"}");
        assertEquals("1000", xn.getCode());
        assertEquals("B1", ((JSONArray) xn.getData()).getJSONObject(0).getString("bgdNo"));
        xn.parse("{\"code\":\"1001\",\"msg\":\"no\",\"data\":\"plain\"}");
        assertEquals("plain", xn.getData());

        String xml = "<taxML><body><sbxxGrid>"
                + "<sbxxGridlb><pzxh>P1</pzxh><zsxmDm>10101</zsxmDm><ybtse>12.50</ybtse></sbxxGridlb>"
                + "<sbxxGridlb><pzxh>P2</pzxh><skssqq>2024-01-01</skssqq></sbxxGridlb>"
                + "</sbxxGrid></body></taxML>";
        List<DeclareInfo> rows = GxdzsjResponseHelper.parseDeclareInfoFromStatusQuery(xml);
        assertEquals(2, rows.size());
        assertEquals("P1", rows.get(0).getPzxh());
        assertEquals("12.50", rows.get(0).getYbtse());
        assertEquals("2024-01-01", rows.get(1).getSkssqq());
        assertNull(rows.get(1).getZsxmDm());
        assertTrue(GxdzsjResponseHelper.parseDeclareInfoFromStatusQuery("申报处理中").isEmpty());
        assertEquals("0", GxdzsjResponseHelper.parseDeclareStatusFromRequest("<r><code>0</code><message>m</message></r>").get("code"));
    }
}
