/* Quick info: the chart objects near a point of the map. */

/*
 * Records "name^-^x^y^category id^category^chart://index" separated by '|', for the objects
 * within radius metres of (x, y), nearest first. A lone tide or current station answers
 * "@TIDE@chart://index:::x:::y|" (or "@CURRENT@...") so that its screen opens at once.
 */
JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_quickInfo(JNIEnv *env, jobject self, jint x, jint y, jint radius)
{
    int found[64], n = 0;
    double dist[64];
    for (int i = 0; i < n_objects; i++) {
        double ox, oy;
        if (objects[i].kind == KIND_UGC && !ugc_active)
            continue;
        latlon_to_mm(objects[i].lat, objects[i].lon, &ox, &oy);
        double d = hypot(ox - x, oy - y);
        if (d > radius)
            continue;
        int j = n < 64 ? n++ : 63;
        if (j == 63 && d >= dist[63])
            continue;
        /* keep the list sorted by distance */
        while (j > 0 && dist[j - 1] > d) {
            found[j] = found[j - 1];
            dist[j] = dist[j - 1];
            j--;
        }
        found[j] = i;
        dist[j] = d;
    }
    char out[8192] = "", record[512];
    for (int k = 0; k < n; k++) {
        chart_object *o = &objects[found[k]];
        double ox, oy;
        latlon_to_mm(o->lat, o->lon, &ox, &oy);
        if (n == 1 && (o->kind == KIND_TIDE || o->kind == KIND_CURRENT))
            snprintf(record, sizeof record, "@%s@chart://%d:::%d:::%d|", o->kind == KIND_TIDE ? "TIDE" : "CURRENT",
                    found[k], (int) lround(ox), (int) lround(oy));
        else if (o->kind == KIND_UGC) {
            int id = 0;
            char code[64] = "";
            sscanf(o->data, "%*c|%d|%63[^|]", &id, code);
            snprintf(record, sizeof record, "%s^-^%d^%d^%d^%s^ugc://%s/%d|", o->name, (int) lround(ox), (int) lround(oy),
                    o->cat, code, code, id);
        } else
            snprintf(record, sizeof record, "%s^-^%d^%d^%d^%s^chart://%d|", o->name, (int) lround(ox), (int) lround(oy),
                    o->cat, o->cat > 0 && o->cat < MAX_CATEGORIES ? categories[o->cat] : "", found[k]);
        strncat(out, record, sizeof out - strlen(out) - 1);
    }
    return (*env)->NewStringUTF(env, out);
}
