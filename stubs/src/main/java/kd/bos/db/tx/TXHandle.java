// Stand-in for the host platform's transaction handle. The in-memory store has no transactions, so
// a handle has nothing to commit or roll back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // nothing to roll back
    }

    public void end() {
        close();
    }

    @Override
    public void close() {
        // nothing to commit or roll back
    }
}
