package it.brinotor.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

public class DisplayUtils {

    /**
     * Returns the side of the square map bitmap and the screen size (its longer side, in pixels).
     * The side follows the longer screen side: under 400 gives 256, under 900 gives 512, otherwise
     * 1024; smartphones and small tablets stop at 512.
     */
    public static Pair<Integer, Integer> calculateMapSize(Context context, boolean smallTabletOrSmartphone) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int side;
        if (maxSide < 400)
            side = 256;
        else if (maxSide < 900 || smallTabletOrSmartphone)
            side = 512;
        else
            side = 1024;
        return new Pair<Integer, Integer>(side, maxSide);
    }
}
