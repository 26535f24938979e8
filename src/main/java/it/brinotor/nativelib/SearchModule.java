package it.brinotor.nativelib;

/**
 * The engine's search object. Its searches are limited to the regions of the set given.
 */
public class SearchModule {

    private native void setRegionFilter(int regionsSet);

    public void setRegionFilterSubSet(int regionsSet) {
        synchronized (NavManager.mSemSearch) {
            setRegionFilter(regionsSet);
        }
    }
}
