package it.brinotor.common;

/**
 * Data the application object shares between its screens.
 */
public class CommonShareData {
}
