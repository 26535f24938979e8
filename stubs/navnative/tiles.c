/*
 * The tile module: the chart tiles of an area, one file per cell of a grid in mercator metres,
 * kept as <tiles folder>/<set>/<set>_<column>_<row>.nv2 (sets T08, detailed, and T32, overview).
 * Which tiles an area needs and which of them are installed is computed here; an area can be
 * downloaded only where a region of the regions filter's enabled sets lies (set 3, the basic
 * one, and set 4 for premium users). The tiles come from the server (through http.c), on a
 * worker thread: GET <server>/tiles/?y1=&x1=&y2=&x2= (corners in degrees) lists the tiles of the
 * area as a JSON array of {"name", "bytes", "version"}; GET <server>/tiles/NAME?token= gives one
 * zipped (one entry, SET/NAME.nv2; the zip is read and its CRC checked through the JVM's
 * java.util.zip). A tile's version is its "V|n" line. Events go to the manager's tilesModule*
 * callbacks.
 */
#include <pthread.h>
#include <stdarg.h>
#include <sys/stat.h>
#include "galberio_navnetwork_NavTileManager.h"

static int http_request(JNIEnv *env, const char *method, const char *url, const char *body, char **reply, int *reply_len);
static void url_encode(char *buf, size_t n, const char *s);
static int java_failed(JNIEnv *env);

#define TILES_T08 0
#define TILES_T32 1
#define TILES_BOTH 2

#define REQUEST_NOT_STARTED 0
#define REQUEST_STARTED 12
#define REQUEST_NOTHING_TO_DOWNLOAD 16
#define REQUEST_NO_MAP 22

#define TILE_STATUS_DOWNLOADED 3
#define TILE_STATUS_ALREADY_INSTALLED 5
#define TILE_STATUS_FINISHED 7
#define TILE_ERROR_NO_CONNECTION 17
#define TILE_ERROR_SERVER 18
#define TILE_ERROR_OTHER 21
#define DM_FINISHED 1

/* manager status, in the order of NavTileManager.Status */
#define TILES_IDLE 0
#define TILES_DOWNLOADING 1
#define TILES_INSTALLING 2
#define TILES_UNINSTALLING 3

/* the regions filter's sets (NavRegionsFilter.RegionFilterSet) */
#define REGIONS_BASIC 3
#define REGIONS_PREMIUM 4
#define USER_PREMIUM 1

#define MAX_TILES 512

static const char *tile_sets[] = { "T08", "T32" };
static const double tile_sides[] = { 32768.0, 131072.0 };   /* metres */

static char tiles_path[1024], tiles_server[256], tiles_token[256];
static int tiles_configured, tiles_user_mode, tiles_request_id;
static volatile int tiles_status, tiles_abort;
static jobject tile_manager;
static JavaVM *tiles_vm;

/* A tile of the server's list. */
typedef struct {
    char name[64];
    long bytes;
    int version;
} tile_entry;

/* The updates found by the last check, for updateTiles. */
static tile_entry pending_updates[MAX_TILES];
static int n_pending_updates;

typedef struct {
    int request, type, autoRequest;
    double west, south, east, north;
    int n;                      /* for an update: the tiles to download */
    tile_entry *tiles;
} tile_request;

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

/* The set, column and row of a tile's name (T08_47_151); 0 when it is not one. */
static int parse_tile_name(const char *name, int *set, long *col, long *row)
{
    char s[4];
    if (sscanf(name, "%3s_%ld_%ld", s, col, row) != 3)
        return 0;
    for (*set = TILES_T08; *set <= TILES_T32; (*set)++)
        if (strncmp(name, tile_sets[*set], 3) == 0 && strcmp(s, tile_sets[*set]) == 0)
            return 1;
    return 0;
}

/* The version of an installed tile file: its V|n line, 0 without one. */
static int tile_version(const char *path)
{
    char line[MAX_LINE];
    int version = 0;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    while (fgets(line, sizeof line, f))
        if (line[0] == 'V' && line[1] == '|') {
            version = atoi(line + 2);
            break;
        }
    fclose(f);
    return version;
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

/* Whether a cell of the sets chosen by type in the rectangle has no tile file. */
static int any_missing_tile(int type, double west, double south, double east, double north)
{
    for (int set = 0; set < 2; set++) {
        if (type != TILES_BOTH && type != set)
            continue;
        long c1, r1, c2, r2;
        tile_range(set, west, south, east, north, &c1, &r1, &c2, &r2);
        for (long c = c1; c <= c2; c++)
            for (long r = r1; r <= r2; r++)
                if (!tile_installed(set, c, r))
                    return 1;
    }
    return 0;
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

/* Whether a region the user may download (basic set, or premium set for premium users) meets the rectangle. */
static int area_has_charts(double west, double south, double east, double north)
{
    for (int i = 0; i < n_regions; i++)
        if ((region_in_set(REGIONS_BASIC, regions[i].code) || (tiles_user_mode == USER_PREMIUM && region_in_set(REGIONS_PREMIUM, regions[i].code)))
                && region_meets_rect(&regions[i], fmin(west, east), fmin(south, north), fmax(west, east), fmax(south, north)))
            return 1;
    return 0;
}

/* Calls back the manager; a Java exception is printed. */
static void tiles_call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, tile_manager);
    (*env)->CallVoidMethodV(env, tile_manager, (*env)->GetMethodID(env, cls, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void report_status(JNIEnv *env, int request, int status)
{
    tiles_call(env, "tilesModuleDidReceiveStatusUpdateWithReqID", "(II)V", request, status);
}

static void report_error(JNIEnv *env, int request, int error)
{
    jintArray codes = (*env)->NewIntArray(env, 1);
    jint code = error;
    (*env)->SetIntArrayRegion(env, codes, 0, 1, &code);
    tiles_call(env, "tilesModuleDidReceiveErrorUpdateWithReqID", "(I[I)V", request, codes);
    (*env)->DeleteLocalRef(env, codes);
}

static void report_install(JNIEnv *env, jlong left, int status)
{
    tiles_call(env, "tilesModuleDidReceiveInstallUpdate", "(JI)V", left, status);
}

static void report_progress(JNIEnv *env, int request, long done, long total)
{
    tiles_call(env, "tilesModuleDidReceiveProgressUpdateWithReqID", "(IJJ)V", request, (jlong) done, (jlong) total);
}

/* The tiles of a JSON list [{"name":..,"bytes":..,"version":..}, ...]; returns their number. */
static int parse_tile_list(const char *json, tile_entry *tiles, int max)
{
    int n = 0;
    const char *p = json;
    while (n < max && (p = strstr(p, "\"name\"")) != NULL) {
        const char *end = strchr(p, '}');
        tile_entry *t = &tiles[n];
        memset(t, 0, sizeof *t);
        if (sscanf(p, "\"name\" : \"%63[^\"]\"", t->name) != 1)
            break;
        const char *b = strstr(p, "\"bytes\""), *v = strstr(p, "\"version\"");
        if (b != NULL && (end == NULL || b < end))
            t->bytes = atol(strchr(b, ':') + 1);
        if (v != NULL && (end == NULL || v < end))
            t->version = atoi(strchr(v, ':') + 1);
        n++;
        p = end != NULL ? end : p + 6;
    }
    return n;
}

/* GET the server's list of the tiles of the rectangle; returns the HTTP status (-1: no server). */
static int fetch_tile_list(JNIEnv *env, double west, double south, double east, double north, tile_entry *tiles, int *n)
{
    char url[1024], *reply;
    int len;
    double lat1, lon1, lat2, lon2;
    mm_to_latlon(fmin(west, east), fmin(south, north), &lat1, &lon1);
    mm_to_latlon(fmax(west, east), fmax(south, north), &lat2, &lon2);
    snprintf(url, sizeof url, "%s/tiles/?y1=%.6f&x1=%.6f&y2=%.6f&x2=%.6f&token=", tiles_server, lat1, lon1, lat2, lon2);
    url_encode(url, sizeof url, tiles_token);
    int status = http_request(env, "GET", url, NULL, &reply, &len);
    *n = status == 200 ? parse_tile_list(reply, tiles, MAX_TILES) : 0;
    free(reply);
    return status;
}

/*
 * The first entry of the zip in data (its content read through java.util.zip, which checks the
 * entry's CRC): its name into name and its bytes, malloc'ed, into *content. 0 for a bad zip.
 */
static int unzip_tile(JNIEnv *env, const char *data, int len, char *name, size_t n, char **content, int *content_len)
{
    int ok = 0;
    *content = NULL;
    if ((*env)->PushLocalFrame(env, 16) < 0)
        return 0;
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
    jclass bin = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
    jclass zin = (*env)->FindClass(env, "java/util/zip/ZipInputStream");
    jclass entryClass = (*env)->FindClass(env, "java/util/zip/ZipEntry");
    jobject in = (*env)->NewObject(env, bin, (*env)->GetMethodID(env, bin, "<init>", "([B)V"), bytes);
    jobject zip = (*env)->NewObject(env, zin, (*env)->GetMethodID(env, zin, "<init>", "(Ljava/io/InputStream;)V"), in);
    jobject entry = (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zin, "getNextEntry", "()Ljava/util/zip/ZipEntry;"));
    if (java_failed(env) || entry == NULL)
        goto done;
    get_string(env, (*env)->CallObjectMethod(env, entry, (*env)->GetMethodID(env, entryClass, "getName", "()Ljava/lang/String;")), name, n);
    jbyteArray read = (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zin, "readAllBytes", "()[B"));
    if (java_failed(env) || read == NULL)
        goto done;
    *content_len = (*env)->GetArrayLength(env, read);
    *content = malloc(*content_len + 1);
    (*env)->GetByteArrayRegion(env, read, 0, *content_len, (jbyte *) *content);
    ok = 1;
done:
    (*env)->PopLocalFrame(env, NULL);
    return ok;
}

/*
 * Downloads a tile and installs it: the file is written under the tiles folder (the zip entry's
 * path, which must be SET/NAME.nv2) and its charts are put on the map. Returns 0, or the error.
 */
static int download_tile(JNIEnv *env, const tile_entry *t)
{
    char url[1024], entry[256], expected[80], path[1400], *reply, *content;
    int len, content_len, set;
    long col, row;
    if (!parse_tile_name(t->name, &set, &col, &row))
        return TILE_ERROR_OTHER;
    snprintf(url, sizeof url, "%s/tiles/%s?token=", tiles_server, t->name);
    url_encode(url, sizeof url, tiles_token);
    int status = http_request(env, "GET", url, NULL, &reply, &len);
    if (status != 200) {
        free(reply);
        return status < 0 ? TILE_ERROR_NO_CONNECTION : TILE_ERROR_SERVER;
    }
    int ok = unzip_tile(env, reply, len, entry, sizeof entry, &content, &content_len);
    free(reply);
    snprintf(expected, sizeof expected, "%s/%s.nv2", tile_sets[set], t->name);
    if (!ok || strcmp(entry, expected) != 0) {
        free(content);
        return TILE_ERROR_OTHER;
    }
    snprintf(path, sizeof path, "%s/%s", tiles_path, tile_sets[set]);
    mkdir(path, 0755);
    tile_file(set, col, row, path, sizeof path);
    FILE *f = fopen(path, "wb");
    ok = f != NULL && fwrite(content, 1, content_len, f) == (size_t) content_len;
    if (f != NULL && fclose(f) != 0)
        ok = 0;
    free(content);
    if (!ok) {
        remove(path);
        return TILE_ERROR_OTHER;
    }
    add_chart(path);
    return 0;
}

/*
 * Downloads the tiles in turn, reporting the progress (not for auto requests); stops at the
 * first error or when aborted. Returns 0, the error, or -1 when aborted.
 */
static int download_tiles(JNIEnv *env, tile_request *r, tile_entry *tiles, int n)
{
    long total = 0, done = 0;
    for (int i = 0; i < n; i++)
        total += tiles[i].bytes;
    if (!r->autoRequest)
        report_progress(env, r->request, 0, total);
    for (int i = 0; i < n; i++) {
        if (tiles_abort)
            return -1;
        int error = download_tile(env, &tiles[i]);
        if (error != 0)
            return error;
        done += tiles[i].bytes;
        if (!r->autoRequest)
            report_progress(env, r->request, done, total);
    }
    return tiles_abort ? -1 : 0;
}

static JNIEnv *tiles_attach(void)
{
    JNIEnv *env;
    (*tiles_vm)->AttachCurrentThread(tiles_vm, (void **) &env, NULL);
    return env;
}

static void tiles_done(tile_request *r)
{
    (*tiles_vm)->DetachCurrentThread(tiles_vm);
    free(r->tiles);
    free(r);
}

/* Ends a download: the manager is idle again, then the events of how it ended. */
static void download_ended(JNIEnv *env, tile_request *r, int error, int installed, int end_status)
{
    tiles_status = TILES_IDLE;
    if (error > 0 && !r->autoRequest)
        report_error(env, r->request, error);
    if (error != 0)
        return;
    if (installed)
        report_install(env, 0, DM_FINISHED);
    if (!r->autoRequest)
        report_status(env, r->request, end_status);
}

/* An area's request: the server's tiles of the area that are not installed. */
static void *area_worker(void *arg)
{
    tile_request *r = arg;
    JNIEnv *env = tiles_attach();
    tile_entry *listed = calloc(MAX_TILES, sizeof *listed);
    int n = 0, wanted = 0, error = 0;
    int status = fetch_tile_list(env, r->west, r->south, r->east, r->north, listed, &n);
    if (status != 200) {
        error = status < 0 ? TILE_ERROR_NO_CONNECTION : TILE_ERROR_SERVER;
    } else {
        for (int i = 0; i < n; i++) {
            int set;
            long col, row;
            if (parse_tile_name(listed[i].name, &set, &col, &row) && (r->type == TILES_BOTH || r->type == set)
                    && !tile_installed(set, col, row))
                listed[wanted++] = listed[i];
        }
        error = download_tiles(env, r, listed, wanted);
    }
    free(listed);
    download_ended(env, r, error, wanted > 0, wanted > 0 ? TILE_STATUS_DOWNLOADED : TILE_STATUS_ALREADY_INSTALLED);
    tiles_done(r);
    return NULL;
}

/* The installed tiles: the bounds of their cells, their number; names and versions into tiles. */
static int installed_tiles(tile_entry *tiles, double *west, double *south, double *east, double *north)
{
    int count = 0;
    *west = *south = 1e12;
    *east = *north = -1e12;
    for (int set = TILES_T08; set <= TILES_T32; set++) {
        char folder[1100], path[1400];
        snprintf(folder, sizeof folder, "%s/%s", tiles_path, tile_sets[set]);
        DIR *dir = opendir(folder);
        struct dirent *e;
        while (dir != NULL && (e = readdir(dir)) != NULL && count < MAX_TILES) {
            size_t len = strlen(e->d_name);
            int s;
            long col, row;
            if (len < 5 || strcmp(e->d_name + len - 4, ".nv2") != 0 || !parse_tile_name(e->d_name, &s, &col, &row) || s != set)
                continue;
            snprintf(tiles[count].name, sizeof tiles[count].name, "%.*s", (int) (len - 4), e->d_name);
            snprintf(path, sizeof path, "%s/%s", folder, e->d_name);
            tiles[count].version = tile_version(path);
            *west = fmin(*west, col * tile_sides[set]);
            *east = fmax(*east, (col + 1) * tile_sides[set]);
            *south = fmin(*south, row * tile_sides[set]);
            *north = fmax(*north, (row + 1) * tile_sides[set]);
            count++;
        }
        if (dir != NULL)
            closedir(dir);
    }
    return count;
}

/* An update check: the server's tiles with a higher version than the installed ones. */
static void *check_worker(void *arg)
{
    tile_request *r = arg;
    JNIEnv *env = tiles_attach();
    tile_entry *installed = calloc(MAX_TILES, sizeof *installed), *listed = calloc(MAX_TILES, sizeof *listed);
    double west, south, east, north;
    int n_installed = installed_tiles(installed, &west, &south, &east, &north), n = 0, status = 200;
    long bytes = 0;
    n_pending_updates = 0;
    if (n_installed > 0)
        status = fetch_tile_list(env, west, south, east, north, listed, &n);
    for (int i = 0; i < n; i++)
        for (int j = 0; j < n_installed; j++)
            if (strcmp(listed[i].name, installed[j].name) == 0 && listed[i].version > installed[j].version) {
                pending_updates[n_pending_updates++] = listed[i];
                bytes += listed[i].bytes;
            }
    free(installed);
    free(listed);
    tiles_status = TILES_IDLE;
    if (status != 200) {
        report_error(env, r->request, status < 0 ? TILE_ERROR_NO_CONNECTION : TILE_ERROR_SERVER);
    } else {
        tiles_call(env, "tilesModuleDidReceiveUpdatesInfo", "(JJ)V", (jlong) n_pending_updates, (jlong) bytes);
        report_status(env, r->request, TILE_STATUS_FINISHED);
    }
    tiles_done(r);
    return NULL;
}

/* The updates found by the last check, downloaded over the installed tiles. */
static void *update_worker(void *arg)
{
    tile_request *r = arg;
    JNIEnv *env = tiles_attach();
    int error = download_tiles(env, r, r->tiles, r->n);
    if (error == 0)
        n_pending_updates = 0;
    download_ended(env, r, error, 1, TILE_STATUS_FINISHED);
    tiles_done(r);
    return NULL;
}

/* Starts worker on r (freed by it) with the manager in status; false when it can't be started. */
static int tiles_start(tile_request *r, void *(*worker)(void *), int status)
{
    pthread_t thread;
    tiles_abort = 0;
    tiles_status = status;
    if (pthread_create(&thread, NULL, worker, r) != 0) {
        tiles_status = TILES_IDLE;
        free(r->tiles);
        free(r);
        return 0;
    }
    pthread_detach(thread);
    return 1;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_init(JNIEnv *env, jobject self, jobject manager, jobject context)
{
    (*env)->GetJavaVM(env, &tiles_vm);
    if (tile_manager)
        (*env)->DeleteGlobalRef(env, tile_manager);
    tile_manager = (*env)->NewGlobalRef(env, manager);
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_free(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavTileManager_Configure(JNIEnv *env, jobject self, jstring path, jstring server)
{
    get_string(env, path, tiles_path, sizeof tiles_path);
    get_string(env, server, tiles_server, sizeof tiles_server);
    tiles_configured = tiles_path[0] != 0;
    tiles_status = TILES_IDLE;
    return tiles_configured ? 0 : -1;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_setToken(JNIEnv *env, jobject self, jstring token)
{
    get_string(env, token, tiles_token, sizeof tiles_token);
}

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavTileManager_requestTiles(JNIEnv *env, jobject self, jint type,
        jfloat west, jfloat south, jfloat east, jfloat north, jboolean autoRequest)
{
    if (!tiles_configured || type < TILES_T08 || type > TILES_BOTH)
        return -1;
    if (tiles_status != TILES_IDLE)
        return REQUEST_NOT_STARTED;
    int request = ++tiles_request_id;
    if (!area_has_charts(west, south, east, north))
        return REQUEST_NO_MAP;
    if (!any_missing_tile(type, west, south, east, north)) {
        if (!autoRequest)
            report_status(env, request, TILE_STATUS_ALREADY_INSTALLED);
        return REQUEST_NOTHING_TO_DOWNLOAD;
    }
    tile_request *r = calloc(1, sizeof *r);
    r->request = request;
    r->type = type;
    r->autoRequest = autoRequest;
    r->west = west;
    r->south = south;
    r->east = east;
    r->north = north;
    return tiles_start(r, area_worker, TILES_DOWNLOADING) ? REQUEST_STARTED : REQUEST_NOT_STARTED;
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

/* With no tile installed there is nothing to update: 0 updates at once, without the server. */
JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_checkUpdate(JNIEnv *env, jobject self, jfloat x, jfloat y, jint what)
{
    tile_request *r = calloc(1, sizeof *r);
    r->request = ++tiles_request_id;
    if (!tiles_start(r, check_worker, tiles_status))
        report_error(env, tiles_request_id, TILE_ERROR_OTHER);
}

/* Installs the updates found by the last check (all of them, whatever all says). */
JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_updateTiles(JNIEnv *env, jobject self, jboolean all)
{
    tile_request *r = calloc(1, sizeof *r);
    r->request = ++tiles_request_id;
    r->n = n_pending_updates;
    r->tiles = calloc(r->n + 1, sizeof *r->tiles);
    memcpy(r->tiles, pending_updates, r->n * sizeof *r->tiles);
    if (!tiles_start(r, update_worker, TILES_DOWNLOADING))
        report_error(env, tiles_request_id, TILE_ERROR_OTHER);
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_abortAll(JNIEnv *env, jobject self)
{
    tiles_abort = 1;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavTileManager_abort(JNIEnv *env, jobject self, jint request)
{
    if (request == tiles_request_id)
        tiles_abort = 1;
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
