package kd.taxc.tsate.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;
import kd.taxc.tsate.mservice.constant.SupplierDeclareServiceEnum;
import kd.taxc.tsate.msmessage.service.KdMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.YzfMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.gxdzsj.GxsjMessageSendServiceImpl;
import kd.taxc.tsate.msmessage.service.qxy.QxyMessageSendServiceImpl;

class CommonRulesTest {

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static String range(Date[] range) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return f.format(range[0]) + "/" + f.format(range[1]);
    }

    @Test
    void codeMappings() {
        // the operation key and the stored execute type are different codes of one task type
        assertEquals(ExecuteTypeEnums.SBQC, ExecuteTypeEnums.valuesOfKey("sbsxxz"));
        assertEquals(ExecuteTypeEnums.SBQC, ExecuteTypeEnums.valuesOfExecuteType("SBQC"));
        assertEquals(ExecuteTypeEnums.ZLSB, ExecuteTypeEnums.valuesOfKey("directdeclare"));
        assertNull(ExecuteTypeEnums.valuesOfKey("SBQC"));
        assertNull(ExecuteTypeEnums.valuesOfExecuteType("nope"));

        assertEquals(SupplierEnum.QXY, SupplierEnum.valueOfCode("qxy"));
        assertEquals(SupplierEnum.SINGPORE, SupplierEnum.valueOfId(7L));
        assertNull(SupplierEnum.valueOfCode("QXY"));

        assertEquals(KdMessageSendServiceImpl.class, SupplierDeclareServiceEnum.getServiceBySupplierCode("zwy").getClass());
        assertEquals(YzfMessageSendServiceImpl.class, SupplierDeclareServiceEnum.getServiceBySupplierCode("yzf").getClass());
        assertEquals(QxyMessageSendServiceImpl.class, SupplierDeclareServiceEnum.getServiceBySupplierCode("qxy").getClass());
        assertEquals(GxsjMessageSendServiceImpl.class, SupplierDeclareServiceEnum.getServiceBySupplierCode("gxsj").getClass());
        assertSame(SupplierDeclareServiceEnum.getServiceBySupplierCode("qxy"), SupplierDeclareServiceEnum.getServiceBySupplierCode("qxy"));
        assertNull(SupplierDeclareServiceEnum.getServiceBySupplierCode("xn"));
        assertNull(SupplierDeclareServiceEnum.getServiceBySupplierCode("nope"));
    }

    @Test
    void taxPeriods() throws Exception {
        assertEquals("month", DateUtils.getTaxLimit(day("2024-02-01"), day("2024-02-29")));
        assertEquals("season", DateUtils.getTaxLimit(day("2023-11-01"), day("2024-01-31")));
        assertEquals(TaxPeriodType.HALFYEAR, DateUtils.getTaxLimit3(day("2024-01-01"), day("2024-06-30")));
        assertEquals(TaxPeriodType.YEAR, DateUtils.getTaxLimit3(day("2024-01-01"), day("2024-12-31")));
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(day("2024-03-05"), day("2024-03-05")));
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(day("2024-01-01"), day("2024-02-29")));
        assertNull(DateUtils.getTaxLimit(null, day("2024-02-29")));

        // the period before the one of the date, across the year boundary
        assertEquals("2023-12-01/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.MONTH, day("2024-01-15"), -1)));
        assertEquals("2023-10-01/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.SEASON, day("2024-02-10"), -1)));
        assertEquals("2023-07-01/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.HALFYEAR, day("2024-05-31"), -1)));
        assertEquals("2023-01-01/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.YEAR, day("2024-03-01"), -1)));
        assertEquals("2024-02-01/2024-02-29", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.MONTH, day("2024-03-31"), -1)));
        assertEquals("2024-04-01/2024-06-30", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.SEASON, day("2024-05-20"), 0)));
        assertEquals("2023-12-31/2023-12-31", range(DateUtils.getDateRangeFromPeriod(TaxPeriodType.SINGLE, day("2024-01-01"), -1)));
    }

    @Test
    void settingCryptoRoundTrip() {
        EntityStore.clear();
        DynamicObject secret = new DynamicObject("tsate_param_setting");
        secret.set("key", "tsate_param_secret");
        secret.set("value", UUID.randomUUID().toString());
        secret.set("type", "0");
        EntityStore.put("tsate_param_setting", secret);

        String encrypted = TsateParamSettingUtil.getEncodeValue("pass-1");
        assertNotEquals("pass-1", encrypted);
        DynamicObject row = new DynamicObject("tsate_param_setting");
        row.set("key", "k");
        row.set("value", encrypted);
        row.set("type", "1");
        assertEquals("pass-1", TsateParamSettingUtil.getValue(row));
        row.set("type", "0");
        assertEquals(encrypted, TsateParamSettingUtil.getValue(row));

        // a value that is not an encrypted one, and one made with another secret, do not decrypt
        assertNull(TsateParamSettingUtil.getDecodeValue("plain text"));
        row.set("type", "1");
        row.set("value", "plain text");
        assertThrows(IllegalArgumentException.class, () -> TsateParamSettingUtil.getValue(row));
        secret.set("value", UUID.randomUUID().toString());
        EntityStore.put("tsate_param_setting", secret);
        assertNull(TsateParamSettingUtil.getDecodeValue(encrypted));
        EntityStore.clear();
    }
}
