/*
 * HTTP for the engine's modules, done through the JVM's java.net.HttpURLConnection: the JVM
 * resolves the store's host (its hosts file maps it), C's own resolver does not.
 */

/* Clears a pending Java exception; true when there was one. */
static int java_failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/*
 * Sends method to url, with body (a form, application/x-www-form-urlencoded) when not NULL.
 * Returns the HTTP status, or -1 when the server can't be reached; the reply (0-terminated,
 * *reply_len bytes) is malloc'ed into *reply, to be freed by the caller, or NULL.
 */
static int http_request(JNIEnv *env, const char *method, const char *url, const char *body, char **reply, int *reply_len)
{
    int status = -1;
    *reply = NULL;
    *reply_len = 0;
    if ((*env)->PushLocalFrame(env, 32) < 0)
        return -1;
    jclass urlClass = (*env)->FindClass(env, "java/net/URL");
    jclass connClass = (*env)->FindClass(env, "java/net/HttpURLConnection");
    jclass inClass = (*env)->FindClass(env, "java/io/InputStream");
    jclass outClass = (*env)->FindClass(env, "java/io/OutputStream");
    jobject u = (*env)->NewObject(env, urlClass, (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, url));
    if (java_failed(env))
        goto done;
    jobject conn = (*env)->CallObjectMethod(env, u, (*env)->GetMethodID(env, urlClass, "openConnection", "()Ljava/net/URLConnection;"));
    if (java_failed(env))
        goto done;
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connClass, "setConnectTimeout", "(I)V"), 10000);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connClass, "setReadTimeout", "(I)V"), 10000);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connClass, "setRequestMethod", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, method));
    if (java_failed(env))
        goto done;
    if (body != NULL) {
        jsize n = (jsize) strlen(body);
        jbyteArray bytes = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) body);
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connClass, "setDoOutput", "(Z)V"), JNI_TRUE);
        (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connClass, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, "Content-Type"), (*env)->NewStringUTF(env, "application/x-www-form-urlencoded"));
        jobject out = (*env)->CallObjectMethod(env, conn, (*env)->GetMethodID(env, connClass, "getOutputStream", "()Ljava/io/OutputStream;"));
        if (java_failed(env))
            goto done;
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, outClass, "write", "([B)V"), bytes);
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, outClass, "close", "()V"));
        if (java_failed(env))
            goto done;
    }
    int code = (*env)->CallIntMethod(env, conn, (*env)->GetMethodID(env, connClass, "getResponseCode", "()I"));
    if (java_failed(env))
        goto done;
    status = code;
    jobject in = (*env)->CallObjectMethod(env, conn, (*env)->GetMethodID(env, connClass,
            code >= 400 ? "getErrorStream" : "getInputStream", "()Ljava/io/InputStream;"));
    if (java_failed(env) || in == NULL)
        goto done;
    jbyteArray data = (*env)->CallObjectMethod(env, in, (*env)->GetMethodID(env, inClass, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, inClass, "close", "()V"));
    if (java_failed(env) || data == NULL)
        goto done;
    *reply_len = (*env)->GetArrayLength(env, data);
    *reply = malloc(*reply_len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, *reply_len, (jbyte *) *reply);
    (*reply)[*reply_len] = 0;
done:
    (*env)->PopLocalFrame(env, NULL);
    return status;
}

/* Appends s to buf (size n) with every byte but [A-Za-z0-9._~-] as %XX, as a form value. */
static void url_encode(char *buf, size_t n, const char *s)
{
    size_t len = strlen(buf);
    for (; *s && len + 4 < n; s++) {
        unsigned char c = (unsigned char) *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("._~-", c))
            buf[len++] = c;
        else
            len += snprintf(buf + len, n - len, "%%%02X", c);
    }
    buf[len] = 0;
}
