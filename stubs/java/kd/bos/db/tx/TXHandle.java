// Stand-in for the platform's transaction handle: markRollback() puts the store back as it was
// when the handle opened; the rollback takes place when the handle closes.
package kd.bos.db.tx;

import kd.bos.runner.Platform;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Platform.get().store().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Platform.get().store().restore(snapshot);
            rollback = false;
        }
    }
}
