// Stand-in for the platform's TXHandle: a transaction scope; auto-commit H2 and in-memory entities, so markRollback is only recorded (nothing is rolled back).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    public TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        // auto-commit: work is already written
    }
}
