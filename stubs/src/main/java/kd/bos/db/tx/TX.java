// Stand-in for the platform's TX: hands out transaction scopes (see TXHandle: no rollback in the stand-in).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle("required");
    }

    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
