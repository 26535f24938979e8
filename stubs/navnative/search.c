/* Search: the chart objects by name (text search) and by category around a point. */

#define MAX_RESULTS 256

/* The last search's records, read back one by one with getSearchNameAtIndex. */
static char search_results[MAX_RESULTS][256];
static int n_results;

static const char *category_name(int cat)
{
    return cat > 0 && cat < MAX_CATEGORIES ? categories[cat] : "";
}

/* Where key stands in name, ignoring case; with word_start only at the start of a word. */
static int name_matches(const char *name, const char *key, int word_start)
{
    size_t n = strlen(key);
    for (const char *p = name; *p; p++) {
        if (word_start && p != name && p[-1] != ' ' && p[-1] != '-' && p[-1] != '\'')
            continue;
        if (strncasecmp(p, key, n) == 0)
            return 1;
    }
    return 0;
}

static int by_name(const void *a, const void *b)
{
    return strcasecmp(objects[*(const int *) a].name, objects[*(const int *) b].name);
}

/* The fields of a record: name, "MD" (it has details), x, y, category id, category, url. */
static void add_record(int index, const char *sep)
{
    chart_object *o = &objects[index];
    double x, y;
    latlon_to_mm(o->lat, o->lon, &x, &y);
    snprintf(search_results[n_results++], sizeof search_results[0], "%s%sMD%s%d%s%d%s%d%s%s%schart://%d",
            o->name, sep, sep, (int) lround(x), sep, (int) lround(y), sep, o->cat, sep, category_name(o->cat), sep, index);
}

/*
 * Text search over the names of the loaded chart objects, in alphabetical order. The local (quick)
 * search (type 1) takes the names with a word starting with name, the full search (type 0) the
 * names holding it anywhere. Records "name^MD^x^y^category id^category^chart://index".
 */
JNIEXPORT jint JNICALL Java_it_brinotor_nativelib_NavManager_search(JNIEnv *env, jobject self, jstring name, jint type)
{
    char key[128];
    static int found[MAX_RESULTS];
    int n = 0;
    get_string(env, name, key, sizeof key);
    n_results = 0;
    if (key[0] == 0)
        return 0;
    for (int i = 0; i < n_objects && n < MAX_RESULTS; i++)
        if (name_matches(objects[i].name, key, type == 1))
            found[n++] = i;
    qsort(found, n, sizeof found[0], by_name);
    for (int k = 0; k < n; k++)
        add_record(found[k], "^");
    return n_results;
}

JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_getSearchNameAtIndex(JNIEnv *env, jobject self, jint i)
{
    return (*env)->NewStringUTF(env, i >= 0 && i < n_results ? search_results[i] : "");
}

static double search_distance[MAX_RESULTS];

/*
 * The objects of the category named name within where metres of (x, y) whose names hold key
 * (any name when key is empty), nearest first. Records
 * "name:::MD:::x:::y:::category id:::category:::chart://index".
 */
JNIEXPORT jint JNICALL Java_it_brinotor_nativelib_NavManager_searchInCategoryAt(JNIEnv *env, jobject self, jstring key,
        jstring name, jint where, jint x, jint y)
{
    char k[128], cat[64];
    int found[MAX_RESULTS], n = 0;
    get_string(env, key, k, sizeof k);
    get_string(env, name, cat, sizeof cat);
    n_results = 0;
    for (int i = 0; i < n_objects; i++) {
        if (strcasecmp(category_name(objects[i].cat), cat) != 0 || (k[0] && !name_matches(objects[i].name, k, 0)))
            continue;
        double ox, oy;
        latlon_to_mm(objects[i].lat, objects[i].lon, &ox, &oy);
        double d = mm_distance(x, y, (int) lround(ox), (int) lround(oy));
        if (d > where || n == MAX_RESULTS)
            continue;
        /* keep the list sorted by distance */
        int j = n++;
        while (j > 0 && search_distance[j - 1] > d) {
            found[j] = found[j - 1];
            search_distance[j] = search_distance[j - 1];
            j--;
        }
        found[j] = i;
        search_distance[j] = d;
    }
    for (int j = 0; j < n; j++)
        add_record(found[j], ":::");
    return n_results;
}

/* The names of the categories of the chart objects, in the order of their ids, '|' between them. */
JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_getCategory(JNIEnv *env, jobject self)
{
    char out[MAX_CATEGORIES * 65] = "";
    for (int i = 1; i < MAX_CATEGORIES; i++) {
        if (categories[i][0] == 0)
            continue;
        if (out[0])
            strcat(out, "|");
        strcat(out, categories[i]);
    }
    return (*env)->NewStringUTF(env, out);
}
