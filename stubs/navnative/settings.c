/*
 * The user's depth settings (depth units 1 metres, 2 feet, 3 fathoms; safety depth in those
 * units), kept in the engine's state as a chart renderer keeps them, and the engine's version.
 */
#include "it_brinotor_nativelib_NavManager.h"

#define ENGINE_VERSION "navnative stand-in 1.0"

static int depth_units = 1, safety_depth;

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_setDepthUnits(JNIEnv *env, jobject self, jint unit)
{
    depth_units = unit;
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_setSafetyDepth(JNIEnv *env, jobject self, jint depth)
{
    safety_depth = depth;
}

JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_getGeoCoreVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, ENGINE_VERSION);
}
