/*
 * The map drawing: the area chosen with selectMap is drawn into the caller's square RGB565
 * bitmap (a direct ShortBuffer of nav_width x nav_height pixels, north up). No chart is
 * rendered: the sea is a plain colour (a shade for each chart type: nautical, S-57, sonar) and
 * each chart object inside the area is a land-coloured dot at its position. Without the
 * background (map false, the map over the OSM layer) the sea is left in DRAW_TRANSPARENT, which
 * NMapView shows as transparent.
 */
#include "it_brinotor_nativelib_NavManager.h"

#define RGB565(r, g, b) ((unsigned short) ((((r) >> 3) << 11) | (((g) >> 2) << 5) | ((b) >> 3)))

#define DRAW_TRANSPARENT 0xF81F
#define SEA_NAUTICAL RGB565(0xB8, 0xD8, 0xF0)
#define SEA_S57 RGB565(0xC8, 0xDC, 0xE4)
#define SEA_SONAR RGB565(0x90, 0xB8, 0xE0)
#define LAND RGB565(0xD8, 0xC8, 0x98)
#define DOT_RADIUS 3

static int sel_west, sel_south, sel_east, sel_north;

static void draw_dot(unsigned short *px, int w, int h, int cx, int cy, unsigned short color)
{
    for (int y = cy - DOT_RADIUS; y <= cy + DOT_RADIUS; y++) {
        if (y < 0 || y >= h)
            continue;
        for (int x = cx - DOT_RADIUS; x <= cx + DOT_RADIUS; x++) {
            if (x < 0 || x >= w)
                continue;
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= DOT_RADIUS * DOT_RADIUS)
                px[y * w + x] = color;
        }
    }
}

/* Keeps the area (mercator metres) the next draws show. */
JNIEXPORT jint JNICALL Java_it_brinotor_nativelib_NavManager_selectMap(JNIEnv *env, jobject self,
        jint west, jint south, jint east, jint north)
{
    sel_west = west;
    sel_south = south;
    sel_east = east;
    sel_north = north;
    return 0;
}

/* 0, or -1 when the buffer is not a direct buffer of the bitmap's size or no area is selected. */
JNIEXPORT jint JNICALL Java_it_brinotor_nativelib_NavManager_draw(JNIEnv *env, jobject self, jobject buffer, jboolean map)
{
    unsigned short *px = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    int w = nav_width, h = nav_height;
    if (px == NULL || w <= 0 || h <= 0 || capacity < (jlong) w * h)
        return -1;
    unsigned short sea = !map ? DRAW_TRANSPARENT : ugd_mode ? SEA_SONAR : s57_mode ? SEA_S57 : SEA_NAUTICAL;
    for (long i = 0; i < (long) w * h; i++)
        px[i] = sea;
    if (sel_east <= sel_west || sel_north <= sel_south)
        return -1;
    double sx = (double) w / ((double) sel_east - sel_west);
    double sy = (double) h / ((double) sel_north - sel_south);
    for (int i = 0; i < n_objects; i++) {
        double x, y;
        if (objects[i].kind == KIND_UGC && (!ugc_active || objects[i].data[0] == '1'))
            continue;
        latlon_to_mm(objects[i].lat, objects[i].lon, &x, &y);
        if (x < sel_west || x > sel_east || y < sel_south || y > sel_north)
            continue;
        draw_dot(px, w, h, (int) ((x - sel_west) * sx), (int) ((sel_north - y) * sy), LAND);
    }
    return 0;
}
