package galberio;

/**
 * Base of the Java peers of the native modules. free() releases the native side, at the latest
 * when the peer is collected.
 */
public abstract class NativeObject {

    protected abstract void free();

    @Override
    protected void finalize() throws Throwable {
        try {
            free();
        } finally {
            super.finalize();
        }
    }
}
