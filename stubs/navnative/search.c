/* Category search: the chart objects of a category around a point, read back one by one. */
#include <strings.h>

#define MAX_RESULTS 64

static char search_results[MAX_RESULTS][256];
static int n_search_results;

/* Whether hay holds needle, case apart (an empty needle is everywhere). */
static int contains_nocase(const char *hay, const char *needle)
{
    size_t n = strlen(needle);
    for (; n == 0 || *hay; hay++)
        if (strncasecmp(hay, needle, n) == 0)
            return 1;
    return 0;
}

/*
 * The objects of the category named name (any for "") whose name holds key, within where metres
 * of (x, y), nearest first. Each result is "name:::-:::x:::y:::category id:::category:::chart://index".
 */
JNIEXPORT jint JNICALL Java_it_brinotor_nativelib_NavManager_searchInCategoryAt(JNIEnv *env, jobject self, jstring key,
        jstring name, jint where, jint x, jint y)
{
    char k[96], cat[64];
    int found[MAX_RESULTS];
    double dist[MAX_RESULTS];
    get_string(env, key, k, sizeof k);
    get_string(env, name, cat, sizeof cat);
    n_search_results = 0;
    for (int i = 0; i < n_objects; i++) {
        chart_object *o = &objects[i];
        const char *oc = o->cat > 0 && o->cat < MAX_CATEGORIES ? categories[o->cat] : "";
        if ((cat[0] && strcasecmp(oc, cat) != 0) || !contains_nocase(o->name, k))
            continue;
        double ox, oy;
        latlon_to_mm(o->lat, o->lon, &ox, &oy);
        double d = mm_distance(x, y, (int) lround(ox), (int) lround(oy));
        if (d > where)
            continue;
        int j = n_search_results < MAX_RESULTS ? n_search_results++ : MAX_RESULTS - 1;
        if (j == MAX_RESULTS - 1 && d >= dist[j])
            continue;
        while (j > 0 && dist[j - 1] > d) {
            found[j] = found[j - 1];
            dist[j] = dist[j - 1];
            j--;
        }
        found[j] = i;
        dist[j] = d;
    }
    for (int r = 0; r < n_search_results; r++) {
        chart_object *o = &objects[found[r]];
        double ox, oy;
        latlon_to_mm(o->lat, o->lon, &ox, &oy);
        snprintf(search_results[r], sizeof search_results[r], "%s:::-:::%d:::%d:::%d:::%s:::chart://%d", o->name,
                (int) lround(ox), (int) lround(oy), o->cat, o->cat > 0 && o->cat < MAX_CATEGORIES ? categories[o->cat] : "",
                found[r]);
    }
    return n_search_results;
}

/* The result i of the last search; "" out of range. */
JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_getSearchNameAtIndex(JNIEnv *env, jobject self, jint i)
{
    return (*env)->NewStringUTF(env, i >= 0 && i < n_search_results ? search_results[i] : "");
}
