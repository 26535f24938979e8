/*
 * The network logger (galberio.navnetwork.NavNetworkLogger) and the remote configuration
 * (galberio.navnetwork.NavRemoteConfigurationManager). The logger keeps its events, one a line,
 * in events.log of its cache folder and sends them to the server's network_logs; the
 * configuration asks the server's configuration for its key/value pairs.
 */
#include <time.h>

#include "galberio_navnetwork_NavNetworkLogger.h"
#include "galberio_navnetwork_NavRemoteConfigurationManager.h"

static char netlog_file[MAX_LINE + 16];
static char netlog_server[MAX_LINE];
static char netlog_version[128];
static char netlog_token[256];

JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavNetworkLogger_init(JNIEnv *env, jobject self, jstring cacheDir, jstring appVersion,
        jstring userName, jstring serverAddress, jboolean useTempFile)
{
    char dir[MAX_LINE];
    get_string(env, cacheDir, dir, sizeof dir);
    get_string(env, appVersion, netlog_version, sizeof netlog_version);
    get_string(env, userName, netlog_token, sizeof netlog_token);
    get_string(env, serverAddress, netlog_server, sizeof netlog_server);
    snprintf(netlog_file, sizeof netlog_file, "%s/events.log", dir);
    FILE *f = fopen(netlog_file, "a");
    if (f == NULL)
        return -1;
    fclose(f);
    return 0;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavNetworkLogger_free(JNIEnv *env, jobject self)
{
}

/* Appends one event (kind, name, position) to the log file. */
static jboolean netlog_event(JNIEnv *env, const char *kind, jstring name, jobject position)
{
    char n[MAX_LINE];
    int x = 0, y = 0;
    get_string(env, name, n, sizeof n);
    if (position != NULL) {
        jclass cls = (*env)->GetObjectClass(env, position);
        x = (*env)->GetIntField(env, position, (*env)->GetFieldID(env, cls, "x", "I"));
        y = (*env)->GetIntField(env, position, (*env)->GetFieldID(env, cls, "y", "I"));
    }
    FILE *f = fopen(netlog_file, "a");
    if (f == NULL)
        return JNI_FALSE;
    fprintf(f, "%ld %s %d %d %s\n", (long) time(NULL), kind, x, y, n);
    fclose(f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_LogOpenedTideEvent(JNIEnv *env, jobject self, jstring name, jobject position)
{
    return netlog_event(env, "tide", name, position);
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_LogOpenedCurrentEvent(JNIEnv *env, jobject self, jstring name, jobject position)
{
    return netlog_event(env, "current", name, position);
}

JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_LogOpenedInAppProduct(JNIEnv *env, jobject self, jstring storeId)
{
    return netlog_event(env, "product", storeId, NULL);
}

/* Posts the saved events (form: token, app_version, events); once the server has them, the file
 * is emptied. */
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavNetworkLogger_SendLogs(JNIEnv *env, jobject self)
{
    FILE *f = fopen(netlog_file, "r");
    if (f == NULL)
        return JNI_FALSE;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *events = malloc(size + 1);
    size_t got = fread(events, 1, size, f);
    events[got] = 0;
    fclose(f);
    if (got == 0) {
        free(events);
        return JNI_TRUE;
    }
    size_t n = 3 * got + 3 * sizeof netlog_token + 256;
    char *body = malloc(n), url[MAX_LINE + 16], *reply;
    int reply_len;
    strcpy(body, "token=");
    url_encode(body, n, netlog_token);
    strcat(body, "&app_version=");
    url_encode(body, n, netlog_version);
    strcat(body, "&events=");
    url_encode(body, n, events);
    snprintf(url, sizeof url, "%snetwork_logs", netlog_server);
    int status = http_request(env, "POST", url, body, &reply, &reply_len);
    free(reply);
    free(body);
    free(events);
    if (status != 200)
        return JNI_FALSE;
    f = fopen(netlog_file, "w");
    if (f != NULL)
        fclose(f);
    return JNI_TRUE;
}

static int config_requests = 0;

/*
 * Asks the server for the configuration and hands its key/value pairs (the answer's "key=value"
 * lines) to handleRemoteConfiguration: status 2 (completed) with the pairs, or status 3 with the
 * HTTP status (-1: no answer) as the error code. Returns the request's id.
 */
JNIEXPORT jint JNICALL Java_galberio_navnetwork_NavRemoteConfigurationManager_init(JNIEnv *env, jobject self, jstring server,
        jstring appName, jstring appVersion, jstring language, jstring osVersion)
{
    char s[MAX_LINE], url[4 * MAX_LINE], v[MAX_LINE], *reply;
    int reply_len, id = ++config_requests;
    get_string(env, server, s, sizeof s);
    snprintf(url, sizeof url, "%sconfiguration?app_name=", s);
    get_string(env, appName, v, sizeof v);
    url_encode(url, sizeof url, v);
    strcat(url, "&app_version=");
    get_string(env, appVersion, v, sizeof v);
    url_encode(url, sizeof url, v);
    strcat(url, "&language=");
    get_string(env, language, v, sizeof v);
    url_encode(url, sizeof url, v);
    strcat(url, "&os_version=");
    get_string(env, osVersion, v, sizeof v);
    url_encode(url, sizeof url, v);
    int status = http_request(env, "GET", url, NULL, &reply, &reply_len);
    jobject pairs = new_vector(env);
    if (status == 200 && reply != NULL) {
        char *line = strtok(reply, "\n");
        for (; line != NULL; line = strtok(NULL, "\n")) {
            chomp(line);
            char *eq = strchr(line, '=');
            if (eq == NULL)
                continue;
            *eq = 0;
            vector_add_string(env, pairs, line);
            vector_add_string(env, pairs, eq + 1);
        }
    }
    free(reply);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID handle = (*env)->GetMethodID(env, cls, "handleRemoteConfiguration", "(IIILjava/util/Vector;)V");
    (*env)->CallVoidMethod(env, self, handle, id, status == 200 ? 2 : 3, status == 200 ? 0 : status, pairs);
    return id;
}

JNIEXPORT void JNICALL Java_galberio_navnetwork_NavRemoteConfigurationManager_free(JNIEnv *env, jobject self)
{
}
