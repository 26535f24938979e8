package it.brinotor.utils;

import java.util.concurrent.Semaphore;

/**
 * A named binary semaphore.
 */
public class Mutex extends Semaphore {

    private final String mName;

    public Mutex(String name) {
        super(1);
        mName = name;
    }

    @Override
    public String toString() {
        return mName + " " + super.toString();
    }
}
