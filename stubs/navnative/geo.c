/* Spherical mercator in metres, great-circle distance and bearing. */
#include "it_brinotor_nativelib_NavManager.h"

#define EARTH_RADIUS 6378137.0
#define DEG (M_PI / 180.0)

static void latlon_to_mm(double lat, double lon, double *x, double *y)
{
    *x = EARTH_RADIUS * lon * DEG;
    *y = EARTH_RADIUS * log(tan(M_PI / 4 + lat * DEG / 2));
}

static void mm_to_latlon(double x, double y, double *lat, double *lon)
{
    *lon = x / EARTH_RADIUS / DEG;
    *lat = (2 * atan(exp(y / EARTH_RADIUS)) - M_PI / 2) / DEG;
}

/* Metres along the great circle between two mercator points. */
static double mm_distance(int x1, int y1, int x2, int y2)
{
    double lat1, lon1, lat2, lon2;
    mm_to_latlon(x1, y1, &lat1, &lon1);
    mm_to_latlon(x2, y2, &lat2, &lon2);
    double dlat = (lat2 - lat1) * DEG, dlon = (lon2 - lon1) * DEG;
    double a = sin(dlat / 2) * sin(dlat / 2) + cos(lat1 * DEG) * cos(lat2 * DEG) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * EARTH_RADIUS * atan2(sqrt(a), sqrt(1 - a));
}

JNIEXPORT jintArray JNICALL Java_it_brinotor_nativelib_NavManager_latLongToMm(JNIEnv *env, jclass cls, jdouble lat, jdouble lon)
{
    double x, y;
    latlon_to_mm(lat, lon, &x, &y);
    jint mm[2] = { (jint) lround(x), (jint) lround(y) };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, mm);
    return result;
}

JNIEXPORT jdoubleArray JNICALL Java_it_brinotor_nativelib_NavManager_mMtoLatLong(JNIEnv *env, jclass cls, jint x, jint y)
{
    jdouble ll[2];
    mm_to_latlon(x, y, &ll[0], &ll[1]);
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, result, 0, 2, ll);
    return result;
}

JNIEXPORT jfloat JNICALL Java_it_brinotor_nativelib_NavManager_getDistance(JNIEnv *env, jclass cls, jint x1, jint y1, jint x2, jint y2)
{
    return (jfloat) mm_distance(x1, y1, x2, y2);
}

/* Initial bearing from the first point to the second, degrees clockwise from north, 0 to 360. */
JNIEXPORT jfloat JNICALL Java_it_brinotor_nativelib_NavManager_getBearing(JNIEnv *env, jclass cls, jint x1, jint y1, jint x2, jint y2)
{
    double lat1, lon1, lat2, lon2;
    mm_to_latlon(x1, y1, &lat1, &lon1);
    mm_to_latlon(x2, y2, &lat2, &lon2);
    double dlon = (lon2 - lon1) * DEG;
    double b = atan2(sin(dlon) * cos(lat2 * DEG),
                     cos(lat1 * DEG) * sin(lat2 * DEG) - sin(lat1 * DEG) * cos(lat2 * DEG) * cos(dlon)) / DEG;
    return (jfloat) fmod(b + 360.0, 360.0);
}
