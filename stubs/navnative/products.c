/*
 * The in-app products module: the products list, purchases and the products' resources (icons,
 * screenshots), from the store server through http.c. Each request gets an id and is answered on
 * a worker thread through the manager's callbacks (handleProductsList, handleProductPurchased,
 * handleProductPurchaseDeleted, handleProductResource, or errorUpdate with the HTTP status).
 *
 * The server's products list (GET <server>/products) is plain text, one product a line: the 19
 * fields of InAppBillingProduct's constructor in its order, separated by '|'; the two lists
 * (needed store ids, screenshot URLs) comma-separated, booleans 0/1.
 */
#include <pthread.h>
#include <stdarg.h>
#include <sys/stat.h>
#include <unistd.h>
#include "it_brinotor_navinapp_InAppProductsManager.h"

#define PRODUCT_FIELDS 19
#define PRODUCT_SIGNATURE "(Ljava/util/Vector;Ljava/util/Vector;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" \
        "Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;ILjava/lang/String;IIIZZZZ)V"

/* InAppBillingProduct's fields, in its constructor's order. */
static const char *product_fields[PRODUCT_FIELDS][2] = {
    {"mNeeds_Product_Vector", "Ljava/util/Vector;"}, {"mScreenshot_Urls_Vector", "Ljava/util/Vector;"},
    {"mProduct_Name", "Ljava/lang/String;"}, {"mStore_ID", "Ljava/lang/String;"}, {"mRegion_Code", "Ljava/lang/String;"},
    {"mIcon_Url", "Ljava/lang/String;"}, {"mVideo_Url", "Ljava/lang/String;"}, {"mInApp_Product_Type", "I"},
    {"mLast_Modified_By", "I"}, {"mDescription", "Ljava/lang/String;"}, {"mBrinotor_Product_Id", "I"},
    {"mExpired_At", "Ljava/lang/String;"}, {"mRemaining_Duration", "I"}, {"mDuration", "I"}, {"mPriority", "I"},
    {"mExpired", "Z"}, {"mIs_Purchasable", "Z"}, {"mBought", "Z"}, {"mIsLocked", "Z"}
};

static JavaVM *products_vm;
static jobject products_manager;
/* InAppBillingProduct as the manager's class loader has it (worker threads can't find it by name) */
static jclass product_class;
static char products_server[256], products_app_token[256], products_user_token[256];
static char products_download_path[1024], products_cache_path[1024];
static int products_request_id;

typedef struct {
    int id, enforce;
    char method[8], url[2048];
    char *body;
    char store_id[256];
    int n_urls;
    char **urls;
    const char *callback;   /* handleProductPurchased or handleProductPurchaseDeleted */
} products_request;

/* path (size n) = folder/name */
static void path_join(char *path, size_t n, const char *folder, const char *name)
{
    size_t len = strlen(folder);
    snprintf(path, n, "%s%s%s", folder, len > 0 && folder[len - 1] == '/' ? "" : "/", name);
}

/* The whole file, 0-terminated and malloc'ed, or NULL. */
static char *read_file(const char *path, int *len)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return NULL;
    fseek(f, 0, SEEK_END);
    *len = (int) ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc(*len + 1);
    *len = (int) fread(data, 1, *len, f);
    data[*len] = 0;
    fclose(f);
    return data;
}

static int write_file(const char *path, const char *data, int len)
{
    FILE *f = fopen(path, "wb");
    if (f == NULL)
        return 0;
    int ok = fwrite(data, 1, len, f) == (size_t) len;
    return fclose(f) == 0 && ok;
}

/* The query (or form) every request carries: the app's token and the user's. */
static void products_form(char *buf, size_t n)
{
    snprintf(buf, n, "token=");
    url_encode(buf, n, products_app_token);
    strncat(buf, "&user_token=", n - strlen(buf) - 1);
    url_encode(buf, n, products_user_token);
}

/* A Vector of the items of a comma list. */
static jobject string_list(JNIEnv *env, char *list)
{
    char *items[64];
    jobject v = new_vector(env);
    if (*list)
        for (int i = 0, n = split(list, ',', items, 64); i < n; i++)
            vector_add_string(env, v, items[i]);
    return v;
}

/* The product of one line of the server's list (split in place), or NULL. */
static jobject product_new(JNIEnv *env, char *line)
{
    char *f[PRODUCT_FIELDS];
    if (split(line, '|', f, PRODUCT_FIELDS) < PRODUCT_FIELDS || (*env)->PushLocalFrame(env, 32) < 0)
        return NULL;
    jobject p = (*env)->NewObject(env, product_class, (*env)->GetMethodID(env, product_class, "<init>", PRODUCT_SIGNATURE),
            string_list(env, f[0]), string_list(env, f[1]), (*env)->NewStringUTF(env, f[2]), (*env)->NewStringUTF(env, f[3]),
            (*env)->NewStringUTF(env, f[4]), (*env)->NewStringUTF(env, f[5]), (*env)->NewStringUTF(env, f[6]),
            atoi(f[7]), atoi(f[8]), (*env)->NewStringUTF(env, f[9]), atoi(f[10]), (*env)->NewStringUTF(env, f[11]),
            atoi(f[12]), atoi(f[13]), atoi(f[14]), (jboolean) (atoi(f[15]) != 0), (jboolean) (atoi(f[16]) != 0),
            (jboolean) (atoi(f[17]) != 0), (jboolean) (atoi(f[18]) != 0));
    return (*env)->PopLocalFrame(env, p);
}

/* Adds to list the products of the lines of reply (changed in place). */
static void products_add(JNIEnv *env, jobject list, char *reply)
{
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    char *line = reply;
    while (line != NULL && *line) {
        char *next = strchr(line, '\n');
        if (next)
            *next++ = 0;
        chomp(line);
        if (line[0] != 0 && line[0] != '#') {
            jobject p = product_new(env, line);
            if (p != NULL) {
                (*env)->CallBooleanMethod(env, list, add, p);
                (*env)->DeleteLocalRef(env, p);
            }
        }
        line = next;
    }
}

/* Calls back the manager: name(id, ...) with the signature sig. A Java exception is printed. */
static void products_call(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, products_manager);
    (*env)->CallVoidMethodV(env, products_manager, (*env)->GetMethodID(env, cls, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void products_error(JNIEnv *env, int id, int status)
{
    products_call(env, "errorUpdate", "(II)V", id, status);
}

static JNIEnv *products_attach(void)
{
    JNIEnv *env;
    (*products_vm)->AttachCurrentThread(products_vm, (void **) &env, NULL);
    return env;
}

static void products_free(products_request *r)
{
    for (int i = 0; i < r->n_urls; i++)
        free(r->urls[i]);
    free(r->urls);
    free(r->body);
    free(r);
}

static void products_done(products_request *r)
{
    (*products_vm)->DetachCurrentThread(products_vm);
    products_free(r);
}

/* Starts worker on r (calloc'ed, freed by the worker); returns r's id. */
static int products_start(products_request *r, void *(*worker)(void *))
{
    pthread_t thread;
    int id = r->id = __sync_add_and_fetch(&products_request_id, 1);
    if (pthread_create(&thread, NULL, worker, r) != 0) {
        products_free(r);
        return -1;
    }
    pthread_detach(thread);
    return id;
}

/*
 * The products list: from the server, or from the last list kept in the cache folder when the
 * request is not enforced and there is one. It is modified when it differs from the cached one.
 */
static void *products_list_worker(void *arg)
{
    products_request *r = arg;
    JNIEnv *env = products_attach();
    char cache[1100], *reply = NULL;
    int len = 0, cached_len = 0, status = 200;
    path_join(cache, sizeof cache, products_cache_path, "products.txt");
    char *cached = read_file(cache, &cached_len);
    if (r->enforce || cached == NULL)
        status = http_request(env, "GET", r->url, NULL, &reply, &len);
    else
        reply = strdup(cached);
    if (status == 200 && reply != NULL) {
        jboolean modified = cached == NULL || strcmp(cached, reply) != 0;
        if (modified)
            write_file(cache, reply, len);
        jobject list = new_vector(env);
        products_add(env, list, reply);
        products_call(env, "handleProductsList", "(IZLjava/util/Vector;)V", r->id, modified, list);
    } else {
        products_error(env, r->id, status);
    }
    free(reply);
    free(cached);
    products_done(r);
    return NULL;
}

/* Each resource URL, downloaded into the download folder under its own name unless it is there. */
static void *products_resources_worker(void *arg)
{
    products_request *r = arg;
    JNIEnv *env = products_attach();
    for (int i = 0; i < r->n_urls; i++) {
        char path[1400], *reply;
        int len, status = 200;
        const char *name = strrchr(r->urls[i], '/');
        path_join(path, sizeof path, products_download_path, name ? name + 1 : r->urls[i]);
        if (access(path, R_OK) != 0) {
            status = http_request(env, "GET", r->urls[i], NULL, &reply, &len);
            if (status == 200 && !write_file(path, reply, len))
                status = -1;
            free(reply);
        }
        if (status != 200) {
            products_error(env, r->id, status);
            break;
        }
        jstring storeId = (*env)->NewStringUTF(env, r->store_id), local = (*env)->NewStringUTF(env, path);
        products_call(env, "handleProductResource", "(ILjava/lang/String;ILjava/lang/String;)V", r->id, storeId, i, local);
        (*env)->DeleteLocalRef(env, storeId);
        (*env)->DeleteLocalRef(env, local);
    }
    products_done(r);
    return NULL;
}

/* A purchase registered, granted or deleted on the server. */
static void *products_purchase_worker(void *arg)
{
    products_request *r = arg;
    JNIEnv *env = products_attach();
    char *reply;
    int len;
    int status = http_request(env, r->method, r->url, r->body, &reply, &len);
    free(reply);
    if (status == 200)
        products_call(env, r->callback, "(ILjava/lang/String;)V", r->id, (*env)->NewStringUTF(env, r->store_id));
    else
        products_error(env, r->id, status);
    products_done(r);
    return NULL;
}

/* A purchase request for storeId: method on path, the store id (and receipt) in the form. */
static int products_purchase(JNIEnv *env, const char *method, const char *path, jstring storeId, jstring receipt, const char *callback)
{
    products_request *r = calloc(1, sizeof *r);
    char form[1024], store[256];
    get_string(env, storeId, r->store_id, sizeof r->store_id);
    products_form(form, sizeof form);
    snprintf(store, sizeof store, "&store_id=");
    url_encode(store, sizeof store, r->store_id);
    snprintf(r->method, sizeof r->method, "%s", method);
    r->callback = callback;
    if (strcmp(method, "DELETE") == 0) {
        snprintf(r->url, sizeof r->url, "%s%s?%s%s", products_server, path, form, store);
    } else {
        const char *text = receipt ? (*env)->GetStringUTFChars(env, receipt, NULL) : "";
        size_t n = strlen(form) + strlen(store) + 3 * strlen(text) + 16;
        r->body = malloc(n);
        snprintf(r->body, n, "%s%s&receipt=", form, store);
        url_encode(r->body, n, text);
        if (receipt)
            (*env)->ReleaseStringUTFChars(env, receipt, text);
        snprintf(r->url, sizeof r->url, "%s%s", products_server, path);
    }
    return products_start(r, products_purchase_worker);
}

JNIEXPORT void JNICALL Java_it_brinotor_navinapp_InAppProductsManager_init(JNIEnv *env, jobject self, jobject manager)
{
    (*env)->GetJavaVM(env, &products_vm);
    if (products_manager)
        (*env)->DeleteGlobalRef(env, products_manager);
    products_manager = (*env)->NewGlobalRef(env, manager);
    if (product_class == NULL)
        product_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "it/brinotor/navinapp/InAppBillingProduct"));
}

JNIEXPORT jint JNICALL Java_it_brinotor_navinapp_InAppProductsManager_configure(JNIEnv *env, jobject self, jstring appName,
        jstring appVersion, jstring appLanguage, jstring appToken, jstring userToken, jstring downloadPath, jstring cachePath,
        jstring serverAddress, jint appPlatform, jobject unmanagedRegions)
{
    get_string(env, appToken, products_app_token, sizeof products_app_token);
    get_string(env, userToken, products_user_token, sizeof products_user_token);
    get_string(env, downloadPath, products_download_path, sizeof products_download_path);
    get_string(env, cachePath, products_cache_path, sizeof products_cache_path);
    get_string(env, serverAddress, products_server, sizeof products_server);
    mkdir(products_download_path, 0755);
    mkdir(products_cache_path, 0755);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_it_brinotor_navinapp_InAppProductsManager_setUserToken(JNIEnv *env, jobject self, jstring userToken)
{
    get_string(env, userToken, products_user_token, sizeof products_user_token);
    return JNI_TRUE;
}

/*
 * A request id; the list comes to handleProductsList. With outProducts (no callback) it is filled
 * at once from the last list kept in the cache folder.
 */
JNIEXPORT jint JNICALL Java_it_brinotor_navinapp_InAppProductsManager_getProducts(JNIEnv *env, jobject self, jobject outProducts, jint lang, jboolean enforceRequest)
{
    if (outProducts != NULL) {
        char cache[1100];
        int len;
        path_join(cache, sizeof cache, products_cache_path, "products.txt");
        char *cached = read_file(cache, &len);
        if (cached != NULL)
            products_add(env, outProducts, cached);
        free(cached);
        return __sync_add_and_fetch(&products_request_id, 1);
    }
    products_request *r = calloc(1, sizeof *r);
    char form[1024];
    products_form(form, sizeof form);
    snprintf(r->url, sizeof r->url, "%s/products?%s", products_server, form);
    r->enforce = enforceRequest;
    return products_start(r, products_list_worker);
}

/* One product from the server, at once, into tmpProduct's fields; false when there is none. */
JNIEXPORT jboolean JNICALL Java_it_brinotor_navinapp_InAppProductsManager_getProductDetails(JNIEnv *env, jobject self, jstring storeId, jobject tmpProduct)
{
    char url[1400], form[1024], id[256], *reply;
    int len;
    get_string(env, storeId, id, sizeof id);
    products_form(form, sizeof form);
    snprintf(url, sizeof url, "%s/products?%s&store_id=", products_server, form);
    url_encode(url, sizeof url, id);
    int status = http_request(env, "GET", url, NULL, &reply, &len);
    jobject p = NULL;
    if (status == 200) {
        char *end = strchr(reply, '\n');
        if (end)
            *end = 0;
        chomp(reply);
        p = product_new(env, reply);
    }
    free(reply);
    if (p == NULL)
        return JNI_FALSE;
    for (int i = 0; i < PRODUCT_FIELDS; i++) {
        jfieldID field = (*env)->GetFieldID(env, product_class, product_fields[i][0], product_fields[i][1]);
        if (product_fields[i][1][0] == 'I')
            (*env)->SetIntField(env, tmpProduct, field, (*env)->GetIntField(env, p, field));
        else if (product_fields[i][1][0] == 'Z')
            (*env)->SetBooleanField(env, tmpProduct, field, (*env)->GetBooleanField(env, p, field));
        else
            (*env)->SetObjectField(env, tmpProduct, field, (*env)->GetObjectField(env, p, field));
    }
    return JNI_TRUE;
}

/* Registers the purchase (with the store's receipt) on the server: handleProductPurchased. */
JNIEXPORT jint JNICALL Java_it_brinotor_navinapp_InAppProductsManager_purchaseProduct(JNIEnv *env, jobject self, jstring storeId, jstring receipt)
{
    return products_purchase(env, "POST", "/purchases", storeId, receipt, "handleProductPurchased");
}

/* Asks the server to grant the product (this app's old bundle): handleProductPurchased. */
JNIEXPORT jint JNICALL Java_it_brinotor_navinapp_InAppProductsManager_fakePurchaseProduct(JNIEnv *env, jobject self, jstring storeId)
{
    return products_purchase(env, "POST", "/purchases/grant", storeId, NULL, "handleProductPurchased");
}

JNIEXPORT jint JNICALL Java_it_brinotor_navinapp_InAppProductsManager_deleteProductPurchase(JNIEnv *env, jobject self, jstring storeId)
{
    return products_purchase(env, "DELETE", "/purchases", storeId, NULL, "handleProductPurchaseDeleted");
}

/* Downloads the resources (absolute URLs): handleProductResource for each, by its index. */
JNIEXPORT jint JNICALL Java_it_brinotor_navinapp_InAppProductsManager_getProductResources(JNIEnv *env, jobject self, jstring storeId, jobject resourceURLs)
{
    products_request *r = calloc(1, sizeof *r);
    jclass cls = (*env)->GetObjectClass(env, resourceURLs);
    jmethodID size = (*env)->GetMethodID(env, cls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
    get_string(env, storeId, r->store_id, sizeof r->store_id);
    r->n_urls = (*env)->CallIntMethod(env, resourceURLs, size);
    r->urls = calloc(r->n_urls, sizeof *r->urls);
    for (int i = 0; i < r->n_urls; i++) {
        char url[1024];
        jstring s = (*env)->CallObjectMethod(env, resourceURLs, get, i);
        get_string(env, s, url, sizeof url);
        r->urls[i] = strdup(url);
        (*env)->DeleteLocalRef(env, s);
    }
    return products_start(r, products_resources_worker);
}
