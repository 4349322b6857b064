/*
 * Names the params keys of a declaration-items or declaration-list download request, read the same
 * way as other SBMessageBaseVo subtypes; the class holds no state of its own.
 */
package kd.taxc.tsate.msmessage.domain;

/**
 * Request of a declaration-items (申报事项/清册) download; its extra values are read from params by {@link Key}.
 */
public class SbsxxzMessageVo extends SBMessageBaseVo {

    /**
     * String constants only; the private constructor blocks instantiation.
     */
    public static final class Key {
        /**
         * Task code that, together with the supplier, selects a handler in
         * SbsxxxzHandlerStrategyEnums, where it is compared without case.
         */
        public static final String TASK_CODE = "taskCode";
        public static final String ORG = "org";
        public static final String NSRSBH = "nsrsbh";
        public static final String TAXORG = "taxorg";
        public static final String DATASOURCE = "datasource";
        public static final String OPERATOR = "operator";
        /** 操作时间，毫秒 */
        public static final String OPERATTIME = "operattime";
        public static final String TASK_ID = "taskid";
        public static final String RECORD_ID = "recordid";

        private Key() {
        }
    }
}
