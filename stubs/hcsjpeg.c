/*
 * Stand-in for libhcsjpeg.so, the JPEG part of the app's native chart engine, which can't be had
 * here. The application loads it next to libnavnative.so; the natives it serves are added as the
 * app's screens need them.
 */
#include <jni.h>
