package galberio.navinterface;

/**
 * Handle of the native drawing context. The modules that work on the same charts (regions filter,
 * basemaps downloader) are bound to it through their native init.
 */
public final class NavContext {

    private long mNativePointer;
}
