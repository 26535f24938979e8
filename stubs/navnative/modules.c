/* The basemaps downloader (its downloads: basemaps.c), the search object and the tile store (the in-app products: products.c). */
#include "galberio_navnetwork_NavBasemapsDownloader.h"
#include "it_brinotor_nativelib_SearchModule.h"
#include "it_brinotor_NavTile.h"

static char basemaps_download_path[1024], basemaps_install_path[1024], basemaps_server[256];
static int basemaps_user_mode;
static jobject basemaps_downloader;
/* StringRef as the downloader's class loader has it (worker threads can't find it by name) */
static jclass string_ref_class;

static int search_region_set;
static int tile_width, tile_height;

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavBasemapsDownloader_init(JNIEnv *env, jobject self, jobject downloader, jobject context)
{
    if (basemaps_downloader)
        (*env)->DeleteGlobalRef(env, basemaps_downloader);
    basemaps_downloader = (*env)->NewGlobalRef(env, downloader);
    if (string_ref_class == NULL)
        string_ref_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "it/brinotor/utils/StringRef"));
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavBasemapsDownloader_free(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavBasemapsDownloader_Configure(JNIEnv *env, jobject self, jstring bundleName,
        jstring bundleVersion, jstring appToken, jstring downloadPath, jstring installationPath, jint appGroup, jobjectArray servers)
{
    get_string(env, downloadPath, basemaps_download_path, sizeof basemaps_download_path);
    get_string(env, installationPath, basemaps_install_path, sizeof basemaps_install_path);
    if (servers != NULL && (*env)->GetArrayLength(env, servers) > 0)
        get_string(env, (*env)->GetObjectArrayElement(env, servers, 0), basemaps_server, sizeof basemaps_server);
    return 0;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavBasemapsDownloader_setUserMode(JNIEnv *env, jobject self, jint mode)
{
    basemaps_user_mode = mode;
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_SearchModule_setRegionFilter(JNIEnv *env, jobject self, jint set)
{
    search_region_set = set;
}

JNIEXPORT void JNICALL Java_it_brinotor_NavTile_create(JNIEnv *env, jobject self, jint w, jint h)
{
    tile_width = w;
    tile_height = h;
}

JNIEXPORT void JNICALL Java_it_brinotor_NavTile_free(JNIEnv *env, jobject self)
{
}

static int tile_area[4];

/* The old tile store's load: the area whose installed tiles the next draw uses. */
JNIEXPORT void JNICALL Java_it_brinotor_NavTile_load(JNIEnv *env, jobject self, jint west, jint south, jint east, jint north, jboolean online)
{
    tile_area[0] = west;
    tile_area[1] = south;
    tile_area[2] = east;
    tile_area[3] = north;
}
