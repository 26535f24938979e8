/* The regions filter: region polygons from the *.rpd files and the sets of enabled regions. */
#include "galberio_navnetwork_NavRegionsFilter.h"

#define MAX_REGIONS 64
#define MAX_VERTICES 128
#define MAX_SETS 8
#define SET_ALL 1

typedef struct {
    char code[32];
    int n;
    double x[MAX_VERTICES], y[MAX_VERTICES];   /* mercator metres */
    double min_x, min_y, max_x, max_y;
} region;

static region regions[MAX_REGIONS];
static int n_regions;
static char region_sets[MAX_SETS][MAX_REGIONS][32];
static int region_set_size[MAX_SETS];
static int user_mode;
static char regions_token[256];
static jobject regions_filter;

static region *find_region(const char *code)
{
    for (int i = 0; i < n_regions; i++)
        if (strcmp(regions[i].code, code) == 0)
            return &regions[i];
    return NULL;
}

/* Reads one polygon (a "lat lon" line a vertex) as region code. */
static void load_region(const char *code, const char *path)
{
    char line[MAX_LINE];
    FILE *f = fopen(path, "r");
    if (f == NULL || n_regions == MAX_REGIONS) {
        if (f)
            fclose(f);
        return;
    }
    region *r = find_region(code);
    if (r == NULL)
        r = &regions[n_regions++];
    memset(r, 0, sizeof *r);
    snprintf(r->code, sizeof r->code, "%s", code);
    r->min_x = r->min_y = 1e12;
    r->max_x = r->max_y = -1e12;
    while (fgets(line, sizeof line, f) && r->n < MAX_VERTICES) {
        double lat, lon;
        if (line[0] == '#' || sscanf(line, "%lf %lf", &lat, &lon) != 2)
            continue;
        latlon_to_mm(lat, lon, &r->x[r->n], &r->y[r->n]);
        r->min_x = fmin(r->min_x, r->x[r->n]);
        r->max_x = fmax(r->max_x, r->x[r->n]);
        r->min_y = fmin(r->min_y, r->y[r->n]);
        r->max_y = fmax(r->max_y, r->y[r->n]);
        r->n++;
    }
    fclose(f);
}

/* Even-odd rule. */
static int region_contains(const region *r, double x, double y)
{
    int inside = 0;
    for (int i = 0, j = r->n - 1; i < r->n; j = i++)
        if ((r->y[i] > y) != (r->y[j] > y) &&
                x < (r->x[j] - r->x[i]) * (y - r->y[i]) / (r->y[j] - r->y[i]) + r->x[i])
            inside = !inside;
    return inside;
}

static int region_in_set(int set, const char *code)
{
    if (set == SET_ALL)
        return find_region(code) != NULL;
    if (set < 0 || set >= MAX_SETS)
        return 0;
    for (int i = 0; i < region_set_size[set]; i++)
        if (strcmp(region_sets[set][i], code) == 0)
            return 1;
    return 0;
}

static void read_point(JNIEnv *env, jobject point, double *x, double *y)
{
    jclass cls = (*env)->GetObjectClass(env, point);
    *x = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, cls, "x", "I"));
    *y = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, cls, "y", "I"));
}

static void read_rect(JNIEnv *env, jobject rect, double *x1, double *y1, double *x2, double *y2)
{
    jclass cls = (*env)->GetObjectClass(env, rect);
    const char *sig = "Lit/brinotor/utils/MercatorPoint;";
    read_point(env, (*env)->GetObjectField(env, rect, (*env)->GetFieldID(env, cls, "lowerLeft", sig)), x1, y1);
    read_point(env, (*env)->GetObjectField(env, rect, (*env)->GetFieldID(env, cls, "upperRight", sig)), x2, y2);
}

static int region_meets_rect(const region *r, double x1, double y1, double x2, double y2)
{
    return r->n > 0 && r->min_x <= x2 && r->max_x >= x1 && r->min_y <= y2 && r->max_y >= y1;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavRegionsFilter_init(JNIEnv *env, jobject self, jobject filter, jobject context)
{
    if (regions_filter)
        (*env)->DeleteGlobalRef(env, regions_filter);
    regions_filter = (*env)->NewGlobalRef(env, filter);
}

/*
 * Loads every region file of the regions folder: for each the app is asked where the embedded
 * copy is (regionsModuleIsEmbedded). Returns 0, or -1 when the folder can't be read.
 */
JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavRegionsFilter_Configure(JNIEnv *env, jobject self, jstring bundleName,
        jstring bundleVersion, jstring language, jstring regionsPath, jstring appToken, jint regionsSet, jstring server)
{
    char folder[1024];
    get_string(env, regionsPath, folder, sizeof folder);
    get_string(env, appToken, regions_token, sizeof regions_token);
    DIR *dir = opendir(folder);
    if (dir == NULL)
        return -1;
    jclass refClass = (*env)->FindClass(env, "it/brinotor/utils/StringRef");
    jmethodID refInit = (*env)->GetMethodID(env, refClass, "<init>", "()V");
    jfieldID refString = (*env)->GetFieldID(env, refClass, "string", "Ljava/lang/String;");
    jmethodID isEmbedded = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "regionsModuleIsEmbedded",
            "(Ljava/lang/String;Lit/brinotor/utils/StringRef;Lit/brinotor/utils/StringRef;)Z");
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
        size_t len = strlen(e->d_name);
        if (len < 5 || strcmp(e->d_name + len - 4, ".rpd") != 0)
            continue;
        jobject outPath = (*env)->NewObject(env, refClass, refInit);
        jobject outTime = (*env)->NewObject(env, refClass, refInit);
        jstring name = (*env)->NewStringUTF(env, e->d_name);
        if ((*env)->CallBooleanMethod(env, self, isEmbedded, name, outPath, outTime)) {
            char code[32], path[1024];
            snprintf(code, sizeof code, "%.*s", (int) (len - 4), e->d_name);
            get_string(env, (*env)->GetObjectField(env, outPath, refString), path, sizeof path);
            load_region(code, path);
        }
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, outPath);
        (*env)->DeleteLocalRef(env, outTime);
    }
    closedir(dir);
    return 0;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavRegionsFilter_setUserMode(JNIEnv *env, jobject self, jint mode)
{
    user_mode = mode;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_addRegion(JNIEnv *env, jobject self, jstring code, jint set)
{
    char c[32];
    get_string(env, code, c, sizeof c);
    if (set < 0 || set >= MAX_SETS || set == SET_ALL || region_set_size[set] == MAX_REGIONS)
        return JNI_FALSE;
    if (!region_in_set(set, c))
        snprintf(region_sets[set][region_set_size[set]++], 32, "%s", c);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_setAppToken(JNIEnv *env, jobject self, jstring token)
{
    get_string(env, token, regions_token, sizeof regions_token);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_isSet(JNIEnv *env, jobject self, jint set, jstring code)
{
    char c[32];
    get_string(env, code, c, sizeof c);
    return region_in_set(set, c) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_removeRegion(JNIEnv *env, jobject self, jstring code, jint set)
{
    char c[32];
    get_string(env, code, c, sizeof c);
    if (set < 0 || set >= MAX_SETS)
        return JNI_FALSE;
    for (int i = 0; i < region_set_size[set]; i++) {
        if (strcmp(region_sets[set][i], c) == 0) {
            memmove(region_sets[set][i], region_sets[set][i + 1], (region_set_size[set] - i - 1) * 32);
            region_set_size[set]--;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_galberio_navnetwork_NavRegionsFilter_getRegionListForPoint(JNIEnv *env, jobject self, jobject point, jint set)
{
    double x, y;
    jobject list = new_vector(env);
    read_point(env, point, &x, &y);
    for (int i = 0; i < n_regions; i++)
        if (region_in_set(set, regions[i].code) && region_contains(&regions[i], x, y))
            vector_add_string(env, list, regions[i].code);
    return list;
}

JNIEXPORT jobject JNICALL Java_galberio_navnetwork_NavRegionsFilter_getRegionListForRect(JNIEnv *env, jobject self, jobject rect, jint set)
{
    double x1, y1, x2, y2;
    jobject list = new_vector(env);
    read_rect(env, rect, &x1, &y1, &x2, &y2);
    for (int i = 0; i < n_regions; i++)
        if (region_in_set(set, regions[i].code) && region_meets_rect(&regions[i], x1, y1, x2, y2))
            vector_add_string(env, list, regions[i].code);
    return list;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_checkRectWithSet(JNIEnv *env, jobject self, jobject rect, jint set)
{
    double x1, y1, x2, y2;
    read_rect(env, rect, &x1, &y1, &x2, &y2);
    for (int i = 0; i < n_regions; i++)
        if (region_in_set(set, regions[i].code) && region_meets_rect(&regions[i], x1, y1, x2, y2))
            return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_doesRegionContainPoint(JNIEnv *env, jobject self, jstring code, jobject point)
{
    char c[32];
    double x, y;
    get_string(env, code, c, sizeof c);
    read_point(env, point, &x, &y);
    region *r = find_region(c);
    return r != NULL && region_contains(r, x, y) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_galberio_navnetwork_NavRegionsFilter_getCenterForRegion(JNIEnv *env, jobject self, jstring code)
{
    char c[32];
    get_string(env, code, c, sizeof c);
    region *r = find_region(c);
    if (r == NULL)
        return NULL;
    jclass cls = (*env)->FindClass(env, "it/brinotor/utils/MercatorPoint");
    jobject p = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, cls, "x", "I"), (jint) ((r->min_x + r->max_x) / 2));
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, cls, "y", "I"), (jint) ((r->min_y + r->max_y) / 2));
    return p;
}

/* Region updates come from a server this stand-in does not reach: nothing is downloaded. */
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavRegionsFilter_downloadRegions(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}
