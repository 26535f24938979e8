package it.brinotor.utils;

/**
 * A point in mercator metres, as the native modules read and write it.
 */
public class MercatorPoint {
    public int x;
    public int y;

}
