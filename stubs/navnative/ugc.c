/*
 * The community's objects (UGC). UgcNetManager downloads the UGC tiles of the store server into
 * the app's ugc folder; updateUgcTile loads one (its objects replace those of the same tile) as
 * chart objects of kind U, whose data is "deleted|id|category code|user" and whose url is
 * "ugc://code/id". The user's changes (move, delete, undelete, name and category) apply to the
 * loaded object at once and are written as a UGC change file, "<millis>_<op>.xml", into the ugc
 * folder, which UgcNetManager.uploadUgcData sends (abuse reports into its spam/ folder, sent by
 * reportAbuse). Tile:
 *   <ugc><object id="1" category="marina" name="..." lat="44.1" lng="9.2" user="..." deleted="0"/></ugc>
 */
#include <strings.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#include "it_brinotor_nativelib_NavManager.h"

static char ugc_folder[1024];

/* The value of attribute name of the element elem, entities decoded; 0 when it has none. */
static int xml_attr(const char *elem, const char *name, char *out, size_t n)
{
    char key[64];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *p = strstr(elem, key);
    out[0] = 0;
    if (p == NULL)
        return 0;
    p += strlen(key);
    size_t len = 0;
    while (*p && *p != '"' && len + 1 < n) {
        static const char *ent[][2] = { { "&amp;", "&" }, { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" } };
        int done = 0;
        for (int i = 0; i < 5 && !done; i++)
            if (strncmp(p, ent[i][0], strlen(ent[i][0])) == 0) {
                out[len++] = ent[i][1][0];
                p += strlen(ent[i][0]);
                done = 1;
            }
        if (!done)
            out[len++] = *p++;
    }
    out[len] = 0;
    return 1;
}

static void xml_escape(const char *s, char *out, size_t n)
{
    size_t len = 0;
    out[0] = 0;
    for (; *s && len + 7 < n; s++) {
        const char *r = *s == '&' ? "&amp;" : *s == '<' ? "&lt;" : *s == '>' ? "&gt;" : *s == '"' ? "&quot;" : NULL;
        if (r) {
            strcpy(out + len, r);
            len += strlen(r);
        } else {
            out[len++] = *s;
        }
    }
    out[len] = 0;
}

/* The category id of raw/proto whose name is the code (marina, anchorage, fuel), else 0. */
static int ugc_category(const char *code)
{
    for (int i = 1; i < MAX_CATEGORIES; i++)
        if (categories[i][0] && strcasecmp(categories[i], code) == 0)
            return i;
    return 0;
}

/* The loaded object that url "ugc://code/id" names, or NULL. */
static chart_object *ugc_object(const char *url)
{
    const char *slash = strrchr(url, '/');
    if (strncmp(url, "ugc://", 6) != 0 || slash == NULL || slash[1] < '0' || slash[1] > '9')
        return NULL;
    int id = atoi(slash + 1);
    for (int i = 0; i < n_objects; i++) {
        int oid;
        if (objects[i].kind == KIND_UGC && sscanf(objects[i].data, "%*c|%d", &oid) == 1 && oid == id)
            return &objects[i];
    }
    return NULL;
}

static void ugc_fields(const chart_object *o, int *id, char *code, char *user)
{
    *id = 0;
    code[0] = user[0] = 0;
    sscanf(o->data, "%*c|%d|%63[^|]|%95[^\n]", id, code, user);
}

static void set_folder(const char *path)
{
    snprintf(ugc_folder, sizeof ugc_folder, "%s", path);
    char *slash = strrchr(ugc_folder, '/');
    if (slash)
        *slash = 0;
}

/* Writes the change (an element of <ugc>) as folder/<millis>_<op>.xml, a new name each time. */
static void write_change(const char *folder, const char *op, const char *element)
{
    char path[1200];
    struct timeval tv;
    gettimeofday(&tv, NULL);
    long long ms = (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
    mkdir(folder, 0777);
    do
        snprintf(path, sizeof path, "%s/%013lld_%s.xml", folder, ms++, op);
    while (access(path, F_OK) == 0);
    FILE *f = fopen(path, "w");
    if (f == NULL)
        return;
    fprintf(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ugc version=\"1\">\n  %s\n</ugc>\n", element);
    fclose(f);
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_updateUgcTile(JNIEnv *env, jobject self, jstring tile)
{
    char path[1024], name[64];
    get_string(env, tile, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return;
    set_folder(path);
    chart_name(path, name, sizeof name);
    remove_chart(name);
    char line[MAX_LINE];
    while (fgets(line, sizeof line, f)) {
        char id[16], code[64], user[96], deleted[4], lat[32], lng[32];
        if (strstr(line, "<object ") == NULL || !xml_attr(line, "id", id, sizeof id) || !xml_attr(line, "lat", lat, sizeof lat)
                || !xml_attr(line, "lng", lng, sizeof lng))
            continue;
        if (n_objects == cap_objects) {
            cap_objects = cap_objects ? cap_objects * 2 : 256;
            objects = realloc(objects, cap_objects * sizeof *objects);
        }
        chart_object *o = &objects[n_objects++];
        memset(o, 0, sizeof *o);
        snprintf(o->chart, sizeof o->chart, "%s", name);
        o->kind = KIND_UGC;
        xml_attr(line, "name", o->name, sizeof o->name);
        xml_attr(line, "category", code, sizeof code);
        xml_attr(line, "user", user, sizeof user);
        xml_attr(line, "deleted", deleted, sizeof deleted);
        o->cat = ugc_category(code);
        o->lat = atof(lat);
        o->lon = atof(lng);
        snprintf(o->data, sizeof o->data, "%c|%d|%s|%s", deleted[0] == '1' ? '1' : '0', atoi(id), code, user);
    }
    fclose(f);
}

/*
 * {"isEditable":false} for a chart object; for a community object {"isEditable":true,
 * "isAdded":false,"isDeleted":..,"id":..,"category":"..","user":".."}; {} for any other url.
 */
JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_ugcGetMetainfoForURL(JNIEnv *env, jclass cls, jstring url)
{
    char u[256], out[512], code[64], user[96];
    int id;
    get_string(env, url, u, sizeof u);
    chart_object *o = ugc_object(u);
    if (strncmp(u, "chart://", 8) == 0)
        return (*env)->NewStringUTF(env, "{\"isEditable\":false}");
    if (o == NULL)
        return (*env)->NewStringUTF(env, "{}");
    ugc_fields(o, &id, code, user);
    snprintf(out, sizeof out, "{\"isEditable\":true,\"isAdded\":false,\"isDeleted\":%s,\"id\":%d,\"category\":\"%s\",\"user\":\"%s\"}",
            o->data[0] == '1' ? "true" : "false", id, code, user);
    return (*env)->NewStringUTF(env, out);
}

/* The object moves to (x, y) (mercator metres); the change goes into destination. */
JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_ugcMove(JNIEnv *env, jclass cls, jint x, jint y,
        jstring url, jstring destination)
{
    char u[256], folder[1024], element[256], code[64], user[96];
    int id;
    get_string(env, url, u, sizeof u);
    get_string(env, destination, folder, sizeof folder);
    chart_object *o = ugc_object(u);
    if (o == NULL)
        return;
    mm_to_latlon(x, y, &o->lat, &o->lon);
    ugc_fields(o, &id, code, user);
    snprintf(element, sizeof element, "<move id=\"%d\" lat=\"%.6f\" lng=\"%.6f\"/>", id, o->lat, o->lon);
    write_change(folder, "move", element);
}

static void set_deleted(JNIEnv *env, jstring url, jstring blackList, char deleted)
{
    char u[256], folder[1024], element[128], code[64], user[96];
    int id;
    get_string(env, url, u, sizeof u);
    get_string(env, blackList, folder, sizeof folder);
    chart_object *o = ugc_object(u);
    if (o == NULL)
        return;
    o->data[0] = deleted;
    ugc_fields(o, &id, code, user);
    snprintf(element, sizeof element, "<%s id=\"%d\"/>", deleted == '1' ? "delete" : "undelete", id);
    write_change(folder, deleted == '1' ? "delete" : "undelete", element);
}

/* The object is marked deleted (it is no longer drawn); the change goes into blackList, a folder. */
JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_ugcDelete(JNIEnv *env, jclass cls, jstring url, jstring blackList)
{
    set_deleted(env, url, blackList, '1');
}

JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_ugcUndelete(JNIEnv *env, jclass cls, jstring url, jstring blackList)
{
    set_deleted(env, url, blackList, '0');
}

/* who reports the object as abuse: the report goes into the spam/ folder of the ugc folder. */
JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_ugcReportAbuse(JNIEnv *env, jclass cls, jstring url, jstring who)
{
    char u[256], w[96], ew[600], element[700], folder[1100], code[64], user[96];
    int id;
    get_string(env, url, u, sizeof u);
    get_string(env, who, w, sizeof w);
    chart_object *o = ugc_object(u);
    if (o == NULL || ugc_folder[0] == 0)
        return;
    ugc_fields(o, &id, code, user);
    xml_escape(w, ew, sizeof ew);
    snprintf(element, sizeof element, "<spam id=\"%d\" user=\"%s\"/>", id, ew);
    snprintf(folder, sizeof folder, "%s/spam", ugc_folder);
    write_change(folder, "spam", element);
}

/*
 * The object ID gets a new name and category (categories: its code; cat is not used); user
 * makes the change, which goes into the ugc folder.
 */
JNIEXPORT void JNICALL Java_it_brinotor_nativelib_NavManager_ugcUpdateInfos(JNIEnv *env, jclass cls, jstring name, jint ID,
        jint cat, jstring categories_code, jstring user)
{
    char n[96], code[64], who[96], en[600], ec[400], element[1100];
    get_string(env, name, n, sizeof n);
    get_string(env, categories_code, code, sizeof code);
    get_string(env, user, who, sizeof who);
    for (int i = 0; i < n_objects; i++) {
        int id;
        if (objects[i].kind != KIND_UGC || sscanf(objects[i].data, "%*c|%d", &id) != 1 || id != ID)
            continue;
        snprintf(objects[i].name, sizeof objects[i].name, "%s", n);
        objects[i].cat = ugc_category(code);
        char deleted = objects[i].data[0];
        snprintf(objects[i].data, sizeof objects[i].data, "%c|%d|%s|%s", deleted, id, code, who);
        xml_escape(n, en, sizeof en);
        xml_escape(code, ec, sizeof ec);
        snprintf(element, sizeof element, "<edit id=\"%d\" name=\"%s\" category=\"%s\"/>", id, en, ec);
        if (ugc_folder[0])
            write_change(ugc_folder, "edit", element);
        return;
    }
}
