package it.brinotor.utils;

/**
 * A rectangle in mercator metres, from its lower-left and upper-right corners.
 */
public class MercatorRect {
    public MercatorPoint lowerLeft;
    public MercatorPoint upperRight;

    public MercatorRect(MercatorPoint lowerLeft, MercatorPoint upperRight) {
        this.lowerLeft = lowerLeft;
        this.upperRight = upperRight;
    }
}
