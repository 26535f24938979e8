/* The engine's state and the chart objects read from the installed chart files. */

#define KIND_POINT 'P'
#define KIND_TIDE 'T'
#define KIND_CURRENT 'C'
#define KIND_UGC 'U'  /* the community's objects: ugc.c */
#define CAT_TIDE 259
#define CAT_CURRENT 260
#define MAX_CATEGORIES 300

typedef struct {
    char chart[64];      /* file name without extension */
    char kind;           /* P, T or C */
    char name[96];
    int cat;
    double lat, lon;
    char data[512];      /* the fields after the position, for tide and current stations */
} chart_object;

static chart_object *objects;
static int n_objects, cap_objects;
static char categories[MAX_CATEGORIES][64];
static char language[8] = "EN";
static int nav_width, nav_height, ugc_active, region_filter_set, s57_mode, ugd_mode;

static void chart_name(const char *path, char *name, size_t n)
{
    const char *base = strrchr(path, '/');
    snprintf(name, n, "%s", base ? base + 1 : path);
    char *dot = strrchr(name, '.');
    if (dot)
        *dot = 0;
}

static void remove_chart(const char *name)
{
    int kept = 0;
    for (int i = 0; i < n_objects; i++)
        if (strcmp(objects[i].chart, name) != 0)
            objects[kept++] = objects[i];
    n_objects = kept;
}

/* Reads the category catalogue (id|name) kept beside the charts. */
static void load_categories(const char *folder)
{
    char path[1100], line[MAX_LINE];
    snprintf(path, sizeof path, "%s/proto.ck", folder);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return;
    while (fgets(line, sizeof line, f)) {
        char *fields[2];
        chomp(line);
        if (line[0] == '#' || split(line, '|', fields, 2) < 2)
            continue;
        int id = atoi(fields[0]);
        if (id > 0 && id < MAX_CATEGORIES)
            snprintf(categories[id], sizeof categories[id], "%s", fields[1]);
    }
    fclose(f);
}

/* Reads a chart file; its objects replace those of a chart with the same name. */
static int add_chart(const char *path)
{
    char name[64], folder[1024], line[MAX_LINE];
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    chart_name(path, name, sizeof name);
    remove_chart(name);
    snprintf(folder, sizeof folder, "%s", path);
    char *slash = strrchr(folder, '/');
    if (slash) {
        *slash = 0;
        load_categories(folder);
    }
    while (fgets(line, sizeof line, f)) {
        char *fields[5];
        chomp(line);
        if (line[0] != KIND_POINT && line[0] != KIND_TIDE && line[0] != KIND_CURRENT)
            continue;
        /* the fifth field keeps the rest of the line: a station's level and constituents */
        if (split(line, '|', fields, 5) < 5)
            continue;
        if (n_objects == cap_objects) {
            cap_objects = cap_objects ? cap_objects * 2 : 256;
            objects = realloc(objects, cap_objects * sizeof *objects);
        }
        chart_object *o = &objects[n_objects];
        memset(o, 0, sizeof *o);
        snprintf(o->chart, sizeof o->chart, "%s", name);
        o->kind = line[0];
        snprintf(o->name, sizeof o->name, "%s", fields[1]);
        if (o->kind == KIND_POINT) {
            o->cat = atoi(fields[2]);
            o->lat = atof(fields[3]);
            o->lon = atof(fields[4]);
        } else {
            o->cat = o->kind == KIND_TIDE ? CAT_TIDE : CAT_CURRENT;
            o->lat = atof(fields[2]);
            o->lon = atof(fields[3]);
            snprintf(o->data, sizeof o->data, "%s", fields[4]);
        }
        n_objects++;
    }
    fclose(f);
    return 1;
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_setLanguage(JNIEnv *env, jobject self, jstring lang)
{
    get_string(env, lang, language, sizeof language);
}

JNIEXPORT jint JNICALL Java_it_brinotor_nativelib_NavManager_initNav(JNIEnv *env, jobject self, jint w, jint h,
        jobjectArray keys, jstring externalStorage, jstring cacheDir, jstring baseString)
{
    nav_width = w;
    nav_height = h;
    return 0;
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_activateUGC(JNIEnv *env, jobject self, jboolean on)
{
    ugc_active = on;
}

JNIEXPORT jobject JNICALL Java_it_brinotor_nativelib_NavManager_getDrawContext(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "galberio/navinterface/NavContext");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return (*env)->NewObject(env, cls, init);
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_setRegionFilter(JNIEnv *env, jobject self, jint set)
{
    region_filter_set = set;
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_addChart(JNIEnv *env, jobject self, jstring path)
{
    char p[1024];
    get_string(env, path, p, sizeof p);
    add_chart(p);
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_removeChart(JNIEnv *env, jobject self, jstring name)
{
    char n[1024], c[64];
    get_string(env, name, n, sizeof n);
    chart_name(n, c, sizeof c);
    remove_chart(c);
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_setParameter(JNIEnv *env, jobject self, jboolean value, jstring key)
{
    char k[64];
    get_string(env, key, k, sizeof k);
    if (strcmp(k, "s57Mode") == 0)
        s57_mode = value;
    else if (strcmp(k, "ugdMode") == 0)
        ugd_mode = value;
}
