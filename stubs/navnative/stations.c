/*
 * Tide and current stations (NavStation, Tide, Current) and the details of a chart object.
 *
 * A station is a chart object "chart://<index>" of kind T or C. Its predictions come from its
 * harmonic constituents: h(t) = level + sum A cos(speed * (t - epoch) - phase), t in hours, the
 * epoch 1970-01-01 00:00 UTC (Java's time origin), speeds the standard ones in degrees an hour.
 * For a current the sum is the speed in knots along the flood direction (negative: ebb).
 * Sun and moon come from the low-precision formulas of the Astronomical Almanac: positions,
 * Greenwich sidereal time, then the times the body's altitude crosses its rising altitude.
 * A day is the calendar's local day, from its midnight.
 */
#include <stdarg.h>
#include <stdint.h>
#include <strings.h>
#include "it_brinotor_common_NavStation.h"
#include "it_brinotor_tideAndCurrent_Tide.h"
#include "it_brinotor_tideAndCurrent_Current.h"

#define MAX_CONSTITUENTS 24
#define HOUR_MS 3600000.0
#define DAY_MS 86400000.0

typedef struct {
    int k;                         /* its row of SPEEDS */
    double amp, speed, phase;      /* m or kn, degrees an hour, degrees */
} constituent;

typedef struct {
    char kind;                     /* KIND_TIDE or KIND_CURRENT */
    char name[96];
    double lat, lon;
    double level;                  /* a tide's mean level (m), a current's flood direction (deg) */
    int n;
    constituent c[MAX_CONSTITUENTS];
} station;

static const struct {
    const char *name;
    double speed;
} SPEEDS[] = {
    { "M2", 28.9841042 }, { "S2", 30.0 }, { "N2", 28.4397295 }, { "K2", 30.0821373 },
    { "K1", 15.0410686 }, { "O1", 13.9430356 }, { "P1", 14.9589314 }, { "Q1", 13.3986609 },
    { "2N2", 27.8953548 }, { "MU2", 27.9682084 }, { "NU2", 28.5125831 }, { "L2", 29.5284789 },
    { "T2", 29.9589333 }, { "J1", 15.5854433 }, { "OO1", 16.1391017 }, { "M4", 57.9682084 },
    { "MS4", 58.9841042 }, { "MN4", 57.4238337 }, { "S4", 60.0 }, { "M6", 86.9523127 },
    { "MF", 1.0980331 }, { "MM", 0.5443747 }, { "SSA", 0.0821373 }, { "SA", 0.0410686 },
};

/* The chart object that a "chart://<index>" url names; NULL for any other url. */
static chart_object *ugc_object(const char *url);

static chart_object *object_for_url(const char *url)
{
    if (strncmp(url, "ugc://", 6) == 0)
        return ugc_object(url);
    if (strncmp(url, "chart://", 8) != 0 || url[8] < '0' || url[8] > '9')
        return NULL;
    int i = atoi(url + 8);
    return i < n_objects ? &objects[i] : NULL;
}

/* The station of a tide (T) or current (C) object, its data "level|name:amp:phase|..." parsed. */
static int read_station(const chart_object *o, station *s)
{
    char data[sizeof o->data], *save = NULL;
    if (o->kind != KIND_TIDE && o->kind != KIND_CURRENT)
        return 0;
    memset(s, 0, sizeof *s);
    s->kind = o->kind;
    snprintf(s->name, sizeof s->name, "%s", o->name);
    s->lat = o->lat;
    s->lon = o->lon;
    snprintf(data, sizeof data, "%s", o->data);
    char *tok = strtok_r(data, "| ", &save);
    if (tok == NULL)
        return 0;
    s->level = atof(tok);
    while ((tok = strtok_r(NULL, "| ", &save)) != NULL && s->n < MAX_CONSTITUENTS) {
        char *f[3];
        if (split(tok, ':', f, 3) < 3)
            continue;
        for (size_t k = 0; k < sizeof SPEEDS / sizeof SPEEDS[0]; k++) {
            if (strcasecmp(f[0], SPEEDS[k].name) == 0) {
                s->c[s->n].k = k;
                s->c[s->n].amp = atof(f[1]);
                s->c[s->n].speed = SPEEDS[k].speed;
                s->c[s->n].phase = atof(f[2]);
                s->n++;
                break;
            }
        }
    }
    return 1;
}

/* The harmonic sum (without the level) at t (ms), and its rate of change an hour in *rate. */
static double harmonic(const station *s, double t, double *rate)
{
    double hours = t / HOUR_MS, v = 0, r = 0;
    for (int i = 0; i < s->n; i++) {
        double arg = (s->c[i].speed * hours - s->c[i].phase) * DEG;
        v += s->c[i].amp * cos(arg);
        r -= s->c[i].amp * s->c[i].speed * DEG * sin(arg);
    }
    if (rate)
        *rate = r;
    return v;
}

static double harmonic_rate(const station *s, double t)
{
    double r;
    harmonic(s, t, &r);
    return r;
}

static double harmonic_value(const station *s, double t)
{
    return harmonic(s, t, NULL);
}

/* The time in (a, b) where f changes sign, by bisection to a second. */
static double bisect(const station *s, double (*f)(const station *, double), double a, double b)
{
    double fa = f(s, a);
    while (b - a > 1000) {
        double m = (a + b) / 2, fm = f(s, m);
        if ((fm < 0) == (fa < 0)) {
            a = m;
            fa = fm;
        } else {
            b = m;
        }
    }
    return (a + b) / 2;
}

/* ---- Java objects ---- */

static station *station_of(JNIEnv *env, jobject self)
{
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativePointer", "J");
    return (station *) (intptr_t) (*env)->GetLongField(env, self, fid);
}

static jlong calendar_millis(JNIEnv *env, jobject cal)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cal), "getTimeInMillis", "()J");
    return (*env)->CallLongMethod(env, cal, m);
}

/* UTC ms of the midnight that starts the calendar's local day. */
static double day_start(JNIEnv *env, jobject cal)
{
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cal), "get", "(I)I");
    double offset = (*env)->CallIntMethod(env, cal, get, 15) + (*env)->CallIntMethod(env, cal, get, 16);
    double local = (double) calendar_millis(env, cal) + offset;
    return local - fmod(local, DAY_MS) - offset;
}

/* A copy of the calendar (same zone) set to t. */
static jobject calendar_at(JNIEnv *env, jobject cal, double t)
{
    jclass cls = (*env)->GetObjectClass(env, cal);
    jobject copy = (*env)->CallObjectMethod(env, cal, (*env)->GetMethodID(env, cls, "clone", "()Ljava/lang/Object;"));
    (*env)->CallVoidMethod(env, copy, (*env)->GetMethodID(env, cls, "setTimeInMillis", "(J)V"), (jlong) llround(t));
    return copy;
}

static jobject tide_sample(JNIEnv *env, double value, double t)
{
    jclass cls = (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Tide$TideSample");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(FJ)V"), (jfloat) value, (jlong) llround(t));
}

/* A current sample: its speed in knots and the direction it sets to (flood, or flood + 180). */
static jobject current_sample(JNIEnv *env, const station *s, double v, double t)
{
    jclass cls = (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Current$CurrentSample");
    double dir = fmod(v >= 0 ? s->level : s->level + 180, 360);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DDJ)V"), fabs(v), dir, (jlong) llround(t));
}

static jobjectArray array_of(JNIEnv *env, const char *cls, jobject *items, int n)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, cls), NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, items[i]);
    return a;
}

/* ---- NavStation ---- */

static jboolean create_station(JNIEnv *env, jobject self, jstring url, char kind)
{
    char u[256];
    station s;
    get_string(env, url, u, sizeof u);
    chart_object *o = object_for_url(u);
    if (o == NULL || (kind != 0 && o->kind != kind) || !read_station(o, &s))
        return JNI_FALSE;
    station *p = malloc(sizeof *p);
    *p = s;
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativePointer", "J");
    (*env)->SetLongField(env, self, fid, (jlong) (intptr_t) p);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_common_NavStation_create(JNIEnv *env, jobject self, jstring url)
{
    return create_station(env, self, url, 0);
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_tideAndCurrent_Tide_create(JNIEnv *env, jobject self, jstring url)
{
    return create_station(env, self, url, KIND_TIDE);
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_tideAndCurrent_Current_create(JNIEnv *env, jobject self, jstring url)
{
    return create_station(env, self, url, KIND_CURRENT);
}

JNIEXPORT void JNICALL Java_it_brinotor_common_NavStation_free(JNIEnv *env, jobject self)
{
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativePointer", "J");
    free((void *) (intptr_t) (*env)->GetLongField(env, self, fid));
    (*env)->SetLongField(env, self, fid, 0);
}

JNIEXPORT jstring JNICALL Java_it_brinotor_common_NavStation_getStationName(JNIEnv *env, jobject self)
{
    station *s = station_of(env, self);
    return (*env)->NewStringUTF(env, s ? s->name : "");
}

/* ---- sun and moon ---- */

/* Right ascension and declination (degrees) of the sun or the moon at t (ms); the moon's
 * horizontal parallax in *parallax. Also the ecliptic longitude in *lambda. */
static void body_position(int moon, double t, double *ra, double *dec, double *parallax, double *lambda)
{
    double d = t / DAY_MS + 2440587.5 - 2451545.0, T = d / 36525, lam, beta = 0, eps = 23.439 - 0.0000004 * d;
    if (!moon) {
        double L = 280.460 + 0.9856474 * d, g = (357.528 + 0.9856003 * d) * DEG;
        lam = L + 1.915 * sin(g) + 0.020 * sin(2 * g);
    } else {
        lam = 218.32 + 481267.881 * T + 6.29 * sin((135.0 + 477198.87 * T) * DEG)
            - 1.27 * sin((259.3 - 413335.36 * T) * DEG) + 0.66 * sin((235.7 + 890534.22 * T) * DEG)
            + 0.21 * sin((269.9 + 954397.74 * T) * DEG) - 0.19 * sin((357.5 + 35999.05 * T) * DEG)
            - 0.11 * sin((186.5 + 966404.03 * T) * DEG);
        beta = 5.13 * sin((93.3 + 483202.02 * T) * DEG) + 0.28 * sin((228.2 + 960400.89 * T) * DEG)
            - 0.28 * sin((318.3 + 6003.15 * T) * DEG) - 0.17 * sin((217.6 - 407332.21 * T) * DEG);
        *parallax = 0.9508 + 0.0518 * cos((135.0 + 477198.87 * T) * DEG)
            + 0.0095 * cos((259.3 - 413335.36 * T) * DEG) + 0.0078 * cos((235.7 + 890534.22 * T) * DEG)
            + 0.0028 * cos((269.9 + 954397.74 * T) * DEG);
    }
    double l = cos(beta * DEG) * cos(lam * DEG);
    double m = cos(eps * DEG) * cos(beta * DEG) * sin(lam * DEG) - sin(eps * DEG) * sin(beta * DEG);
    double n = sin(eps * DEG) * cos(beta * DEG) * sin(lam * DEG) + cos(eps * DEG) * sin(beta * DEG);
    *ra = atan2(m, l) / DEG;
    *dec = asin(n) / DEG;
    *lambda = fmod(fmod(lam, 360) + 360, 360);
}

/* The body's altitude at t above the altitude at which its upper limb touches the horizon. */
static double altitude_over_horizon(int moon, double lat, double lon, double t)
{
    double ra, dec, parallax = 0, lambda;
    body_position(moon, t, &ra, &dec, &parallax, &lambda);
    double d = t / DAY_MS + 2440587.5 - 2451545.0;
    double hour_angle = (280.46061837 + 360.98564736629 * d + lon - ra) * DEG;
    double alt = asin(sin(lat * DEG) * sin(dec * DEG) + cos(lat * DEG) * cos(dec * DEG) * cos(hour_angle)) / DEG;
    return alt - (moon ? 0.7275 * parallax - 0.5667 : -0.833);
}

/* RiseAndSet of the sun or the moon for the calendar's day at lat, lon; null times when the
 * body does not rise or set that day. */
static jobject rise_and_set(JNIEnv *env, int moon, double lat, double lon, jobject cal)
{
    double start = day_start(env, cal), step = 600000, rise = -1, set = -1;
    double prev = altitude_over_horizon(moon, lat, lon, start);
    for (double t = start + step; t <= start + DAY_MS && (rise < 0 || set < 0); t += step) {
        double alt = altitude_over_horizon(moon, lat, lon, t);
        if ((prev < 0) != (alt < 0)) {
            double a = t - step, b = t;
            while (b - a > 1000) {
                double m = (a + b) / 2;
                if ((altitude_over_horizon(moon, lat, lon, m) < 0) == (prev < 0))
                    a = m;
                else
                    b = m;
            }
            if (prev < 0 && rise < 0)
                rise = (a + b) / 2;
            else if (prev >= 0 && set < 0)
                set = (a + b) / 2;
        }
        prev = alt;
    }
    jclass cls = (*env)->FindClass(env, "it/brinotor/common/NavStation$RiseAndSet");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/util/Calendar;Ljava/util/Calendar;)V");
    return (*env)->NewObject(env, cls, init, rise < 0 ? NULL : calendar_at(env, cal, rise),
            set < 0 ? NULL : calendar_at(env, cal, set));
}

JNIEXPORT jobject JNICALL Java_it_brinotor_common_NavStation_getSunsetAndSunrise__Ljava_util_Calendar_2(JNIEnv *env, jobject self, jobject cal)
{
    station *s = station_of(env, self);
    return rise_and_set(env, 0, s->lat, s->lon, cal);
}

JNIEXPORT jobject JNICALL Java_it_brinotor_common_NavStation_getMoonsetAndMoonrise__Ljava_util_Calendar_2(JNIEnv *env, jobject self, jobject cal)
{
    station *s = station_of(env, self);
    return rise_and_set(env, 1, s->lat, s->lon, cal);
}

/* The static forms take the position as the app keeps it: mercator metres, northing then easting. */
JNIEXPORT jobject JNICALL Java_it_brinotor_common_NavStation_getSunsetAndSunrise__IILjava_util_Calendar_2(JNIEnv *env, jclass cls, jint y, jint x, jobject cal)
{
    double lat, lon;
    mm_to_latlon(x, y, &lat, &lon);
    return rise_and_set(env, 0, lat, lon, cal);
}

JNIEXPORT jobject JNICALL Java_it_brinotor_common_NavStation_getMoonsetAndMoonrise__IILjava_util_Calendar_2(JNIEnv *env, jclass cls, jint y, jint x, jobject cal)
{
    double lat, lon;
    mm_to_latlon(x, y, &lat, &lon);
    return rise_and_set(env, 1, lat, lon, cal);
}

/* The moon's elongation from the sun in eight parts of 45 degrees, new moon centred on 0. */
JNIEXPORT jint JNICALL Java_it_brinotor_common_NavStation_getMoonPhase(JNIEnv *env, jclass cls, jobject cal)
{
    double t = (double) calendar_millis(env, cal), ra, dec, parallax, sun, moon;
    body_position(0, t, &ra, &dec, &parallax, &sun);
    body_position(1, t, &ra, &dec, &parallax, &moon);
    double elongation = fmod(moon - sun + 360 + 22.5, 360);
    return (jint) (elongation / 45) % 8;
}

/* ---- Tide ---- */

/* Samples every 15 minutes of the day, both midnights included. */
JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Tide_getDailyPrediction(JNIEnv *env, jobject self, jobject cal)
{
    station *s = station_of(env, self);
    double start = day_start(env, cal);
    jobject items[97];
    for (int i = 0; i < 97; i++) {
        double t = start + i * HOUR_MS / 4;
        items[i] = tide_sample(env, s->level + harmonic_value(s, t), t);
    }
    return array_of(env, "it/brinotor/tideAndCurrent/Tide$TideSample", items, 97);
}

/* Heights every hour for the seven days from the calendar's day. */
JNIEXPORT jfloatArray JNICALL Java_it_brinotor_tideAndCurrent_Tide_getWeekTidePrediction(JNIEnv *env, jobject self, jobject cal)
{
    station *s = station_of(env, self);
    double start = day_start(env, cal);
    jfloat h[7 * 24];
    for (int i = 0; i < 7 * 24; i++)
        h[i] = (jfloat) (s->level + harmonic_value(s, start + i * HOUR_MS));
    jfloatArray a = (*env)->NewFloatArray(env, 7 * 24);
    (*env)->SetFloatArrayRegion(env, a, 0, 7 * 24, h);
    return a;
}

/* Extremes of the day: [LOW_LEVEL_EVENTS] the low waters, [HIGH_LEVEL_EVENTS] the high waters. */
JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Tide_getDailyEvents(JNIEnv *env, jobject self, jobject cal)
{
    station *s = station_of(env, self);
    double start = day_start(env, cal), step = HOUR_MS / 10;
    jobject ev[2][16];
    int n[2] = { 0, 0 };
    double prev = harmonic_rate(s, start);
    for (double t = start + step; t <= start + DAY_MS; t += step) {
        double r = harmonic_rate(s, t);
        if ((prev < 0) != (r < 0)) {
            int high = prev >= 0;
            double e = bisect(s, harmonic_rate, t - step, t);
            if (n[high] < 16)
                ev[high][n[high]++] = tide_sample(env, s->level + harmonic_value(s, e), e);
        }
        prev = r;
    }
    jobjectArray lows = array_of(env, "it/brinotor/tideAndCurrent/Tide$TideSample", ev[0], n[0]);
    jobjectArray highs = array_of(env, "it/brinotor/tideAndCurrent/Tide$TideSample", ev[1], n[1]);
    jobject both[2] = { lows, highs };
    return array_of(env, "[Lit/brinotor/tideAndCurrent/Tide$TideSample;", both, 2);
}

/* ---- Current ---- */

static jobjectArray current_samples(JNIEnv *env, jobject self, jobject cal, int count, double step)
{
    station *s = station_of(env, self);
    double start = day_start(env, cal);
    jobjectArray a = (*env)->NewObjectArray(env, count,
            (*env)->FindClass(env, "it/brinotor/tideAndCurrent/Current$CurrentSample"), NULL);
    for (int i = 0; i < count; i++) {
        double t = start + i * step;
        jobject sample = current_sample(env, s, harmonic_value(s, t), t);
        (*env)->SetObjectArrayElement(env, a, i, sample);
        (*env)->DeleteLocalRef(env, sample);
    }
    return a;
}

/* Samples every 15 minutes of the day, both midnights included. */
JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Current_getDailyPrediction(JNIEnv *env, jobject self, jobject cal)
{
    return current_samples(env, self, cal, 97, HOUR_MS / 4);
}

/* Every hour for the seven days from the calendar's day. */
JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Current_getWeekCurrentPrediction(JNIEnv *env, jobject self, jobject cal)
{
    return current_samples(env, self, cal, 7 * 24, HOUR_MS);
}

/* Events of the day: [FLOOD_EVENTS] the strongest flood, [EBB_EVENTS] the strongest ebb of
 * each stream, [SLACK_EVENTS] the slack waters (the stream turns). */
JNIEXPORT jobjectArray JNICALL Java_it_brinotor_tideAndCurrent_Current_getDailyEvents(JNIEnv *env, jobject self, jobject cal)
{
    station *s = station_of(env, self);
    double start = day_start(env, cal), step = HOUR_MS / 10;
    jobject ev[3][16];
    int n[3] = { 0, 0, 0 };
    double prev_v = harmonic(s, start, NULL), prev_r = harmonic_rate(s, start);
    for (double t = start + step; t <= start + DAY_MS; t += step) {
        double r, v = harmonic(s, t, &r);
        if ((prev_v < 0) != (v < 0) && n[2] < 16) {
            double e = bisect(s, harmonic_value, t - step, t);
            ev[2][n[2]++] = current_sample(env, s, 0, e);
        }
        if ((prev_r < 0) != (r < 0)) {
            double e = bisect(s, harmonic_rate, t - step, t), ve = harmonic_value(s, e);
            /* a flood's peak is a maximum above zero, an ebb's a minimum below */
            int kind = ve > 0 && prev_r >= 0 ? 0 : ve < 0 && prev_r < 0 ? 1 : -1;
            if (kind >= 0 && n[kind] < 16)
                ev[kind][n[kind]++] = current_sample(env, s, ve, e);
        }
        prev_v = v;
        prev_r = r;
    }
    const char *cls = "it/brinotor/tideAndCurrent/Current$CurrentSample";
    jobject all[3];
    for (int k = 0; k < 3; k++)
        all[k] = array_of(env, cls, ev[k], n[k]);
    return array_of(env, "[Lit/brinotor/tideAndCurrent/Current$CurrentSample;", all, 3);
}

/* ---- details of a chart object ---- */

static void append(char *out, size_t n, const char *fmt, ...)
{
    size_t len = strlen(out);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(out + len, n - len, fmt, ap);
    va_end(ap);
}

static void append_angle(char *out, size_t n, double deg, char pos, char neg)
{
    double a = fabs(deg);
    int whole = (int) a;
    append(out, n, "%d\xc2\xb0%06.3f'%c", whole, (a - whole) * 60, deg < 0 ? neg : pos);
}

/*
 * Called as (url, name, x, y, isUgc) by both callers. The object's details, one a line: name,
 * category, position, chart; a station adds its mean level or flood direction and constituents.
 * "error" for a url that names no object.
 */
JNIEXPORT jstring JNICALL Java_it_brinotor_nativelib_NavManager_getDetailedInfoForUrl(JNIEnv *env, jobject self,
        jstring url, jstring name, jint x, jint y, jboolean isUgc)
{
    char u[256], out[2048] = "";
    station s;
    get_string(env, url, u, sizeof u);
    chart_object *o = object_for_url(u);
    if (o == NULL)
        return (*env)->NewStringUTF(env, "error");
    append(out, sizeof out, "%s\n%s\n", o->name, o->cat > 0 && o->cat < MAX_CATEGORIES ? categories[o->cat] : "");
    append_angle(out, sizeof out, o->lat, 'N', 'S');
    append(out, sizeof out, " ");
    append_angle(out, sizeof out, o->lon, 'E', 'W');
    if (o->kind == KIND_UGC)
        append(out, sizeof out, "\nBy: %s%s", strrchr(o->data, '|') + 1, o->data[0] == '1' ? "\nDeleted" : "");
    else
        append(out, sizeof out, "\nChart: %s", o->chart);
    if (read_station(o, &s)) {
        if (s.kind == KIND_TIDE)
            append(out, sizeof out, "\nMean level: %.2f m", s.level);
        else
            append(out, sizeof out, "\nFlood direction: %.0f\xc2\xb0", s.level);
        append(out, sizeof out, "\nConstituents:");
        for (int i = 0; i < s.n; i++)
            append(out, sizeof out, "\n%s %.2f %s %.0f\xc2\xb0", SPEEDS[s.c[i].k].name, s.c[i].amp,
                    s.kind == KIND_TIDE ? "m" : "kn", s.c[i].phase);
    }
    return (*env)->NewStringUTF(env, out);
}
