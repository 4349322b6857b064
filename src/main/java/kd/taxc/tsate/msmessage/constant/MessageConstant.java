/*
 * Decides which class names are loaded for a message. Declarations always get SbbCollection, other
 * message types get HistoryCollectionForKdImpl, and no node gets an out-adapter. The names come
 * from class literals, so renaming those classes carries through.
 */
package kd.taxc.tsate.msmessage.constant;

import kd.taxc.tsate.msmessage.collection.HistoryCollectionForKdImpl;
import kd.taxc.tsate.msmessage.collection.SbbCollection;
import kd.taxc.tsate.msmessage.domain.MessageSend;

/**
 * Which classes serve a message: the collection of a declaration message, the collection of a
 * downloaded (history, opening, verification) message, and the out-adapter of a node.
 * Class names are resolved reflectively by MessageService.
 */
public final class MessageConstant {

    /** 申报报文 */
    public static final String MSGTYPE_DECLARE = "declare";

    private static final String DECLARE_COLLECTION = SbbCollection.class.getName();

    private static final String HISTORY_COLLECTION = HistoryCollectionForKdImpl.class.getName();

    private MessageConstant() {
    }

    /**
     * Collection class of a declaration message; every business type of msgtype "declare" is
     * collected from its declaration by SbbCollection. Null for other msgtypes.
     */
    public static String getCollection(String msgtype, String businesstype) {
        // businesstype is not read, so every declaration type maps to the same class; any other
        // msgtype, including null, gives null.
        if (MSGTYPE_DECLARE.equals(msgtype)) {
            return DECLARE_COLLECTION;
        }
        return null;
    }

    /**
     * Collection class of downloaded data (history, lsxz, qcxz, verification, ...), whatever the
     * business type and supplier: the deduction-code mapping applies to the data of every supplier.
     * Null for a declaration message.
     */
    public static String getCollection(String msgtype, String businesstype, String supplier) {
        // A null msgtype gives null here too. businesstype and supplier are never read.
        if (msgtype == null || MSGTYPE_DECLARE.equals(msgtype)) {
            return null;
        }
        return HISTORY_COLLECTION;
    }

    /**
     * Collection class of a declaration message of the newer model version; the same declaration
     * collection serves it.
     */
    public static String getCollectionForModel(MessageSend messageSend) {
        // messageSend is not read, so even a null argument returns the declaration collection.
        return DECLARE_COLLECTION;
    }

    /**
     * Out-adapter of a node; no node has one configured, messages are sent by the channel services.
     */
    public static String getOutAdapter(String nodetype, String msgtype) {
        // Both arguments are ignored, and the result is always null.
        return null;
    }
}
