/*
 * The tile module: the chart tiles of an area, one file per cell of a grid in mercator metres,
 * kept as <tiles folder>/<set>/<set>_<column>_<row>.nv2 (sets T08, detailed, and T32, overview).
 * Which tiles an area needs and which of them are installed is computed here; whether any chart
 * covers the area is answered from the regions loaded by the regions filter. The tiles and the
 * update catalogue come from the tiles server, which this stand-in does not reach: a download
 * can't be started and an update check ends with a server error.
 */
#include "galberio_navnetwork_NavTileManager.h"

#define TILES_T08 0
#define TILES_T32 1
#define TILES_BOTH 2

#define REQUEST_NOT_STARTED 0
#define REQUEST_STARTED 12
#define REQUEST_NOTHING_TO_DOWNLOAD 16
#define REQUEST_NO_MAP 22

#define TILE_STATUS_ALREADY_INSTALLED 5
#define TILE_STATUS_FINISHED 7
#define TILE_ERROR_SERVER 18
#define DM_FINISHED 1

/* manager status, in the order of NavTileManager.Status */
#define TILES_IDLE 0
#define TILES_DOWNLOADING 1
#define TILES_INSTALLING 2
#define TILES_UNINSTALLING 3

static const char *tile_sets[] = { "T08", "T32" };
static const double tile_sides[] = { 32768.0, 131072.0 };   /* metres */

static char tiles_path[1024];
static int tiles_configured, tiles_status, tiles_user_mode, tiles_request_id;
static jobject tile_manager;

static void tile_file(int set, long col, long row, char *path, size_t n)
{
    snprintf(path, n, "%s/%s/%s_%ld_%ld.nv2", tiles_path, tile_sets[set], tile_sets[set], col, row);
}

static void tile_name(int set, long col, long row, char *name, size_t n)
{
    snprintf(name, n, "%s_%ld_%ld", tile_sets[set], col, row);
}

static int tile_installed(int set, long col, long row)
{
    char path[1200];
    tile_file(set, col, row, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    fclose(f);
    return 1;
}

/* The range of cells of set covering the rectangle. */
static void tile_range(int set, double west, double south, double east, double north,
        long *c1, long *r1, long *c2, long *r2)
{
    double side = tile_sides[set];
    *c1 = (long) floor(fmin(west, east) / side);
    *c2 = (long) floor(fmax(west, east) / side);
    *r1 = (long) floor(fmin(south, north) / side);
    *r2 = (long) floor(fmax(south, north) / side);
}

/* Number of cells of the sets chosen by type in the rectangle that have no tile file. */
static long missing_tiles(int type, double west, double south, double east, double north)
{
    long missing = 0;
    for (int set = 0; set < 2; set++) {
        if (type != TILES_BOTH && type != set)
            continue;
        long c1, r1, c2, r2;
        tile_range(set, west, south, east, north, &c1, &r1, &c2, &r2);
        for (long c = c1; c <= c2; c++)
            for (long r = r1; r <= r2; r++)
                if (!tile_installed(set, c, r))
                    missing++;
    }
    return missing;
}

/* Takes the charts of the installed tiles in the rectangle off the map; deletes the files too. */
static void drop_tiles(int type, double west, double south, double east, double north, int delete_files)
{
    char path[1200], name[64];
    for (int set = 0; set < 2; set++) {
        if (type != TILES_BOTH && type != set)
            continue;
        long c1, r1, c2, r2;
        tile_range(set, west, south, east, north, &c1, &r1, &c2, &r2);
        for (long c = c1; c <= c2; c++) {
            for (long r = r1; r <= r2; r++) {
                if (!tile_installed(set, c, r))
                    continue;
                tile_name(set, c, r, name, sizeof name);
                remove_chart(name);
                if (delete_files) {
                    tile_file(set, c, r, path, sizeof path);
                    remove(path);
                }
            }
        }
    }
}

/* Whether a region of the catalogue meets the rectangle. */
static int area_has_charts(double west, double south, double east, double north)
{
    for (int i = 0; i < n_regions; i++)
        if (region_meets_rect(&regions[i], fmin(west, east), fmin(south, north), fmax(west, east), fmax(south, north)))
            return 1;
    return 0;
}

static void report_status(JNIEnv *env, int request, int status)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tile_manager),
            "tilesModuleDidReceiveStatusUpdateWithReqID", "(II)V");
    (*env)->CallVoidMethod(env, tile_manager, m, request, status);
}

static void report_error(JNIEnv *env, int request, int error)
{
    jintArray codes = (*env)->NewIntArray(env, 1);
    jint code = error;
    (*env)->SetIntArrayRegion(env, codes, 0, 1, &code);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tile_manager),
            "tilesModuleDidReceiveErrorUpdateWithReqID", "(I[I)V");
    (*env)->CallVoidMethod(env, tile_manager, m, request, codes);
    (*env)->DeleteLocalRef(env, codes);
}

static void report_install(JNIEnv *env, jlong left, int status)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tile_manager),
            "tilesModuleDidReceiveInstallUpdate", "(JI)V");
    (*env)->CallVoidMethod(env, tile_manager, m, left, status);
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_init(JNIEnv *env, jobject self, jobject manager, jobject context)
{
    if (tile_manager)
        (*env)->DeleteGlobalRef(env, tile_manager);
    tile_manager = (*env)->NewGlobalRef(env, manager);
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_free(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavTileManager_Configure(JNIEnv *env, jobject self, jstring path)
{
    get_string(env, path, tiles_path, sizeof tiles_path);
    tiles_configured = tiles_path[0] != 0;
    tiles_status = TILES_IDLE;
    return tiles_configured ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavTileManager_requestTiles(JNIEnv *env, jobject self, jint type,
        jfloat west, jfloat south, jfloat east, jfloat north, jboolean autoRequest)
{
    if (!tiles_configured || type < TILES_T08 || type > TILES_BOTH)
        return -1;
    int request = ++tiles_request_id;
    if (!area_has_charts(west, south, east, north))
        return REQUEST_NO_MAP;
    if (missing_tiles(type, west, south, east, north) == 0) {
        if (!autoRequest)
            report_status(env, request, TILE_STATUS_ALREADY_INSTALLED);
        return REQUEST_NOTHING_TO_DOWNLOAD;
    }
    return REQUEST_NOT_STARTED;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_uninstall(JNIEnv *env, jobject self, jint type,
        jfloat west, jfloat south, jfloat east, jfloat north)
{
    if (!tiles_configured)
        return;
    tiles_status = TILES_UNINSTALLING;
    drop_tiles(type, west, south, east, north, 1);
    tiles_status = TILES_IDLE;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_unload(JNIEnv *env, jobject self, jint type,
        jfloat west, jfloat south, jfloat east, jfloat north)
{
    if (tiles_configured)
        drop_tiles(type, west, south, east, north, 0);
}

/* The number of tiles installed, of both sets. */
static int installed_tiles(void)
{
    int count = 0;
    for (int set = TILES_T08; set <= TILES_T32; set++) {
        char folder[1100];
        snprintf(folder, sizeof folder, "%s/%s", tiles_path, tile_sets[set]);
        DIR *dir = opendir(folder);
        struct dirent *e;
        while (dir != NULL && (e = readdir(dir)) != NULL) {
            size_t len = strlen(e->d_name);
            if (len > 4 && strcmp(e->d_name + len - 4, ".nv2") == 0)
                count++;
        }
        if (dir != NULL)
            closedir(dir);
    }
    return count;
}

/*
 * With no tile installed there is nothing to update: 0 updates, check complete. The updates of
 * installed tiles are in the server's catalogue, which this stand-in does not reach.
 */
JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_checkUpdate(JNIEnv *env, jobject self, jfloat x, jfloat y, jint what)
{
    int request = ++tiles_request_id;
    if (installed_tiles() > 0) {
        report_error(env, request, TILE_ERROR_SERVER);
        return;
    }
    jmethodID info = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "tilesModuleDidReceiveUpdatesInfo", "(JJ)V");
    (*env)->CallVoidMethod(env, self, info, (jlong) 0, (jlong) 0);
    report_status(env, request, TILE_STATUS_FINISHED);
}

/*
 * Installs the updates found by the last check. No check finds any (the catalogue is on the
 * server), so the update is over at once.
 */
JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_updateTiles(JNIEnv *env, jobject self, jboolean all)
{
    int request = ++tiles_request_id;
    report_status(env, request, TILE_STATUS_FINISHED);
    report_install(env, 0, DM_FINISHED);
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_abortAll(JNIEnv *env, jobject self)
{
    tiles_status = TILES_IDLE;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_abort(JNIEnv *env, jobject self, jint request)
{
    if (request == tiles_request_id)
        tiles_status = TILES_IDLE;
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavTileManager_lastRequestID(JNIEnv *env, jobject self)
{
    return tiles_request_id;
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavTileManager_statusCode(JNIEnv *env, jobject self)
{
    return tiles_status;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_setUserMode(JNIEnv *env, jobject self, jint mode)
{
    tiles_user_mode = mode;
}
