package it.brinotor.target;

/**
 * What this build of the app ships: the chart keys and region codes of the charts it includes.
 * Marine_Europe ships none; its charts are in-app products.
 */
public class TargetCostants {

    public static final String[] KEYS = new String[0];

    public static final int[] REGIONCODE = new int[0];
}
