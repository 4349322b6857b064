/*
 * Names the params keys that a voucher or declaration-file download request carries. Values are
 * read through an SbpzMessageVo view of the request and getString(key), as
 * GxsjMessageSendServiceImpl.refreshVoucher does. The class adds no state to SBMessageBaseVo.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * Request of a voucher / declaration-file download; its extra values are read from params by {@link Key}.
 */
public class SbpzMessageVo extends SBMessageBaseVo {

    /**
     * Holds string constants only; the private constructor keeps it from being instantiated.
     */
    public static final class Key {
        /** 申报期间（月） */
        public static final String SBQJ = "sbqj";
        /**
         * Period start and end keys, matching the skssqq/skssqz fields that request records are
         * saved with in GxsjMessageSendServiceImpl.buildRequestId.
         */
        public static final String SKSSQQ = "skssqq";
        public static final String SKSSQZ = "skssqz";
        /** 申报类型编码 */
        public static final String TYPENUMBER = "typeNumber";
        /** 税种编码 */
        public static final String TAXTYPE = "taxtype";
        /** 税种对应的申报类型编码 */
        public static final String TAXTYPE_NUMBER = "taxtypeNumber";
        /** 凭证/下载类型 */
        public static final String VOUCHER_TYPE = "voucherType";
        /** 消息来源，schtask=调度任务 */
        public static final String MSG_SOURCE = "msgsource";

        private Key() {
        }
    }
}
