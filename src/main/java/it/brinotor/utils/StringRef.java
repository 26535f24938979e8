package it.brinotor.utils;

/**
 * A String the native callbacks fill in as an output parameter.
 */
public class StringRef {
    public String string;
}
