package it.brinotor.common;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    public static String getStackTraceFromPrint(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * True when an su binary is found in one of the usual places.
     */
    public static boolean isDeviceRooted() {
        String[] places = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
        for (String place : places) {
            if (new File(place).exists())
                return true;
        }
        return false;
    }
}
