package kd.taxc.tsate.msmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.collection.HistoryCollectionForKdImpl;
import kd.taxc.tsate.msmessage.collection.SbbCollection;
import kd.taxc.tsate.msmessage.constant.MessageConstant;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.mservice.SupplierTaskServiceHelper;

class MessageRulesTest {

    @Test
    void keyToMethodRouting() throws Exception {
        // every operation key names a public MessageSendService method the router can look up
        for (DeclareMethodEnums e : DeclareMethodEnums.values()) {
            Method m = MessageSendService.class.getMethod(DeclareMethodEnums.getMethodNameByKey(e.getKey()), SBMessageBaseVo.class);
            assertTrue(Modifier.isPublic(m.getModifiers()), e.getKey());
            assertEquals(ApiResult.class, m.getReturnType(), e.getKey());
        }
        assertNull(DeclareMethodEnums.getMethodNameByKey("nope"));

        // gxsj has no login verification: "verify" reaches verify (unsupported), a query reaches refresh
        EntityStore.clear();
        SBMessageBaseVo vo = new SBMessageBaseVo();
        vo.setOperationType("verify");
        vo.setQuery(false);
        ApiResult direct = SupplierTaskServiceHelper.invoke("gxsj", vo);
        assertEquals("当前通道不支持该操作。", direct.getMessage());
        vo.setQuery(true);
        ApiResult query = SupplierTaskServiceHelper.invoke("gxsj", vo);
        assertNotEquals(direct.getMessage(), query.getMessage());
    }

    @Test
    void collectionChoice() {
        assertEquals(SbbCollection.class.getName(), MessageConstant.getCollection("declare", "zzsybnsr"));
        assertNull(MessageConstant.getCollection("lsxz", "zzsybnsr"));
        assertEquals(HistoryCollectionForKdImpl.class.getName(), MessageConstant.getCollection("lsxz", "zzsybnsr", "qxy"));
        assertEquals(HistoryCollectionForKdImpl.class.getName(), MessageConstant.getCollection("qcxz", "qysds", "zwy"));
        assertNull(MessageConstant.getCollection("declare", "zzsybnsr", "zwy"));
    }
}
