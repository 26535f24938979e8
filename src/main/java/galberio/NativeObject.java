package galberio;

/**
 * Base of the Java peers of the native modules. free() releases the native side, at the latest
 * when the peer is collected.
 */
public abstract class NativeObject {

    /** The native side's handle of this peer, set by its native code (0 when there is none). */
    protected long mNativePointer;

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
