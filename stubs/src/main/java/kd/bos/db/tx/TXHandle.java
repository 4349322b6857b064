// Stand-in for the platform's TXHandle: a transaction scope; auto-commit H2 and in-memory entities, so markRollback does nothing (nothing is rolled back).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public TXHandle(String name) {
    }

    public void markRollback() {
    }

    @Override
    public void close() {
        // auto-commit: work is already written
    }
}
