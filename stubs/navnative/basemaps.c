/*
 * The basemaps downloader's downloads: the basemap of each region asked for, unless the app
 * embeds it (basemapsModuleIsBasemapEmbedded), from the server: GET <server>/basemaps/CODE.zip
 * (one entry, CODE.nv2; 404 when the region has none). On a worker thread each is unzipped into
 * <download folder>/CODE/ and handed to the app to install (basemapsModuleDidReceiveInstall
 * UpdateWithPath; status 1 for a region the server has none of), with the progress and status
 * callbacks; a failed download, or a request with nothing to install, ends the request with
 * basemapsModuleDidReceiveErrorUpdateWithReqID.
 */

#define BASEMAPS_STATUS_DONE 0
#define BASEMAPS_ERROR_NETWORK 1
#define BASEMAPS_ERROR_INSTALL 2

typedef struct {
    int id, n;
    char **codes;
} basemaps_request;

static int basemaps_request_id;

static void basemaps_call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, basemaps_downloader);
    (*env)->CallVoidMethodV(env, basemaps_downloader, (*env)->GetMethodID(env, cls, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* Whether the app embeds the basemap of code (asked as CODE.zip). */
static int basemap_embedded(JNIEnv *env, const char *code)
{
    char zip[64];
    snprintf(zip, sizeof zip, "%s.zip", code);
    jmethodID init = (*env)->GetMethodID(env, string_ref_class, "<init>", "()V");
    jobject path = (*env)->NewObject(env, string_ref_class, init), date = (*env)->NewObject(env, string_ref_class, init);
    jstring name = (*env)->NewStringUTF(env, zip);
    jclass cls = (*env)->GetObjectClass(env, basemaps_downloader);
    jboolean embedded = (*env)->CallBooleanMethod(env, basemaps_downloader, (*env)->GetMethodID(env, cls, "basemapsModuleIsBasemapEmbedded",
            "(Ljava/lang/String;Lit/brinotor/utils/StringRef;Lit/brinotor/utils/StringRef;)Z"), name, path, date);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, path);
    (*env)->DeleteLocalRef(env, date);
    return embedded;
}

/* Downloads and unzips the basemap of code into folder; 1 done, 0 none on the server, -1 error. */
static int basemap_download(JNIEnv *env, const char *code, const char *folder)
{
    char url[1024], entry[256], path[1800], *reply, *content;
    int len, content_len;
    snprintf(url, sizeof url, "%s/basemaps/%s.zip", basemaps_server, code);
    int status = http_request(env, "GET", url, NULL, &reply, &len);
    if (status != 200) {
        free(reply);
        return status == 404 ? 0 : -1;
    }
    int ok = unzip_tile(env, reply, len, entry, sizeof entry, &content, &content_len);
    free(reply);
    if (ok && (strchr(entry, '/') != NULL || strstr(entry, "..") != NULL))
        ok = 0;
    if (ok) {
        mkdir(basemaps_download_path, 0755);
        mkdir(folder, 0755);
        path_join(path, sizeof path, folder, entry);
        ok = write_file(path, content, content_len);
    }
    free(content);
    return ok ? 1 : -1;
}

static void *basemaps_worker(void *arg)
{
    basemaps_request *r = arg;
    JNIEnv *env;
    (*products_vm)->AttachCurrentThread(products_vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, basemaps_downloader);
    jmethodID install = (*env)->GetMethodID(env, cls, "basemapsModuleDidReceiveInstallUpdateWithPath", "(Ljava/lang/String;I)Z");
    int error = 0, installs = 0;
    for (int i = 0; i < r->n && !error; i++) {
        char folder[1200];
        if (basemap_embedded(env, r->codes[i]))
            continue;
        path_join(folder, sizeof folder, basemaps_download_path, r->codes[i]);
        int got = basemap_download(env, r->codes[i], folder);
        basemaps_call(env, "basemapsModuleDidReceiveProgressUpdateWithReqID", "(III)V", r->id, i + 1, r->n);
        if (got < 0) {
            error = BASEMAPS_ERROR_NETWORK;
        } else {
            /* a region with no basemap on the server is reported as nothing to install (status 1) */
            strncat(folder, "/", sizeof folder - strlen(folder) - 1);
            jstring path = (*env)->NewStringUTF(env, folder);
            if (!(*env)->CallBooleanMethod(env, basemaps_downloader, install, path, got > 0 ? 0 : 1) && got > 0)
                error = BASEMAPS_ERROR_INSTALL;
            (*env)->DeleteLocalRef(env, path);
            installs++;
        }
    }
    /* a request with nothing to install (no region, or all embedded) ends with an empty error mask */
    if (error || installs == 0)
        basemaps_call(env, "basemapsModuleDidReceiveErrorUpdateWithReqID", "(II)V", r->id, error);
    else
        basemaps_call(env, "basemapsModuleDidReceiveStatusUpdateWithReqID", "(II)V", r->id, BASEMAPS_STATUS_DONE);
    (*env)->DeleteLocalRef(env, cls);
    for (int i = 0; i < r->n; i++)
        free(r->codes[i]);
    free(r->codes);
    free(r);
    (*products_vm)->DetachCurrentThread(products_vm);
    return NULL;
}

/* Starts the download of the regions' basemaps on a worker thread; false when it can't be started. */
JNIEXPORT jboolean JNICALL Java_galberio_navnetwork_NavBasemapsDownloader_downloadBasemapsForRegions(JNIEnv *env, jobject self, jobjectArray regionCodes)
{
    pthread_t thread;
    if (basemaps_server[0] == 0 || regionCodes == NULL)
        return JNI_FALSE;
    if (products_vm == NULL)
        (*env)->GetJavaVM(env, &products_vm);
    basemaps_request *r = calloc(1, sizeof *r);
    r->id = ++basemaps_request_id;
    r->n = (*env)->GetArrayLength(env, regionCodes);
    r->codes = calloc(r->n + 1, sizeof *r->codes);
    for (int i = 0; i < r->n; i++) {
        char code[64];
        get_string(env, (*env)->GetObjectArrayElement(env, regionCodes, i), code, sizeof code);
        r->codes[i] = strdup(code);
    }
    if (pthread_create(&thread, NULL, basemaps_worker, r) != 0)
        return JNI_FALSE;
    pthread_detach(thread);
    return JNI_TRUE;
}
