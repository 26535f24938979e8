/*
 * The old tile store (NavTile) and NativeUtils' tile path, as the old tile service uses them:
 * tiles are the files of the tile module (tiles.c), <tiles folder>/<set>/<set>_<col>_<row>.nv2;
 * a tile installs when its name is a tile's and it holds its "V|n" version line. Areas are in
 * mercator metres.
 */
#include <dirent.h>
#include "it_brinotor_common_NativeUtils.h"

/* The set of a name argument: "T08" or "T32", anything else both. */
static int store_type(JNIEnv *env, jstring name)
{
    char s[8];
    get_string(env, name, s, sizeof s);
    return strcmp(s, "T08") == 0 ? TILES_T08 : strcmp(s, "T32") == 0 ? TILES_T32 : TILES_BOTH;
}

/* Loads the tile file at path onto the map if it is a tile; 0 when it is not. */
static int store_install(const char *path)
{
    char name[64];
    int set;
    long col, row;
    chart_name(path, name, sizeof name);
    if (!parse_tile_name(name, &set, &col, &row) || tile_version(path) <= 0)
        return 0;
    return add_chart(path);
}

/* The names (JSON array) of the tiles of the rectangle installed (present) or not; "null\n" for none. */
static jstring store_list(JNIEnv *env, int type, double x1, double y1, double x2, double y2, int present, int downloadable_only)
{
    size_t cap = 4096, len = 0;
    char *out = malloc(cap), name[64];
    out[len++] = '[';
    for (int set = 0; set < 2; set++) {
        if (type != TILES_BOTH && type != set)
            continue;
        long c1, r1, c2, r2;
        tile_range(set, x1, y1, x2, y2, &c1, &r1, &c2, &r2);
        for (long c = c1; c <= c2; c++)
            for (long r = r1; r <= r2; r++) {
                double side = tile_sides[set];
                if (tile_installed(set, c, r) != present
                        || (downloadable_only && !area_has_charts(c * side, r * side, (c + 1) * side, (r + 1) * side)))
                    continue;
                tile_name(set, c, r, name, sizeof name);
                if (len + 80 > cap)
                    out = realloc(out, cap *= 2);
                len += sprintf(out + len, "%s\"%s\"", len > 1 ? "," : "", name);
            }
    }
    out[len] = 0;
    jstring result = (*env)->NewStringUTF(env, len > 1 ? strcat(out, "]") : "null\n");
    free(out);
    return result;
}

/* The tile's file under base: base/SET/NAME for a tile's name, base/NAME otherwise. */
JNIEXPORT jstring JNICALL Java_it_brinotor_common_NativeUtils_getTileDownloadPath(JNIEnv *env, jclass cls, jstring base, jstring fileName)
{
    char b[1024], f[256], name[64], path[1400];
    int set;
    long col, row;
    get_string(env, base, b, sizeof b);
    get_string(env, fileName, f, sizeof f);
    size_t n = strlen(b);
    if (n > 0 && b[n - 1] == '/')
        b[n - 1] = 0;
    chart_name(f, name, sizeof name);
    if (parse_tile_name(name, &set, &col, &row))
        snprintf(path, sizeof path, "%s/%s/%s", b, tile_sets[set], f);
    else
        snprintf(path, sizeof path, "%s/%s", b, f);
    return (*env)->NewStringUTF(env, path);
}

/* Moves the tiles of a folder (a staged set) into the tiles folder and loads them; others stay. */
JNIEXPORT void JNICALL Java_it_brinotor_NavTile_install(JNIEnv *env, jobject self, jstring dir)
{
    char d[1024], from[1400], to[1400], name[64];
    int set;
    long col, row;
    get_string(env, dir, d, sizeof d);
    DIR *folder = opendir(d);
    if (folder == NULL)
        return;
    struct dirent *e;
    while ((e = readdir(folder)) != NULL) {
        chart_name(e->d_name, name, sizeof name);
        if (!parse_tile_name(name, &set, &col, &row))
            continue;
        snprintf(from, sizeof from, "%s/%s", d, e->d_name);
        if (tile_version(from) <= 0)
            continue;
        snprintf(to, sizeof to, "%s/%s", tiles_path, tile_sets[set]);
        mkdir(to, 0755);
        tile_file(set, col, row, to, sizeof to);
        if (rename(from, to) == 0)
            add_chart(to);
    }
    closedir(folder);
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_NavTile_singleInstall(JNIEnv *env, jobject self, jstring file)
{
    char p[1024];
    get_string(env, file, p, sizeof p);
    return store_install(p) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_NavTile_hcsSingleInstall(JNIEnv *env, jobject self, jstring file)
{
    return Java_it_brinotor_NavTile_singleInstall(env, self, file);
}

/* Removes the installed tiles of the rectangle (their charts and files); returns their names. */
JNIEXPORT jstring JNICALL Java_it_brinotor_NavTile_uninstall(JNIEnv *env, jobject self, jstring name, jint x1, jint y1, jint x2, jint y2)
{
    int type = store_type(env, name);
    jstring removed = store_list(env, type, x1, y1, x2, y2, 1, 0);
    drop_tiles(type, x1, y1, x2, y2, 1);
    return removed;
}

/*
 * The tiles of the rectangle: routable false, those installed; true, those still to download
 * (where a region the user may download lies).
 */
JNIEXPORT jstring JNICALL Java_it_brinotor_NavTile_check(JNIEnv *env, jobject self, jstring name, jint x1, jint y1, jint x2, jint y2, jboolean routable)
{
    return store_list(env, store_type(env, name), x1, y1, x2, y2, !routable, routable);
}

/* The manual download's folder, when the tile module has none yet: <external>/Brinotor/<map>/tiles. */
JNIEXPORT jint JNICALL Java_it_brinotor_NavTile_startManualDownload(JNIEnv *env, jobject self, jstring mapName, jstring externalFolder)
{
    char map[128], ext[800];
    if (tiles_path[0] == 0) {
        get_string(env, mapName, map, sizeof map);
        get_string(env, externalFolder, ext, sizeof ext);
        snprintf(tiles_path, sizeof tiles_path, "%s/Brinotor/%s/tiles", ext, map);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_it_brinotor_NavTile_stopManualDownload(JNIEnv *env, jobject self, jstring mapName, jstring externalFolder)
{
    return 0;
}
