/* Helpers shared by the parts of the engine stand-in. */

#define MAX_LINE 1024

/* Copies a Java string into buf (size n); an empty string for null. */
static void get_string(JNIEnv *env, jstring s, char *buf, size_t n)
{
    buf[0] = 0;
    if (s == NULL)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* A new java.util.Vector. */
static jobject new_vector(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/util/Vector");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return (*env)->NewObject(env, cls, init);
}

static void vector_add_string(JNIEnv *env, jobject vector, const char *s)
{
    jclass cls = (*env)->GetObjectClass(env, vector);
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    jstring js = (*env)->NewStringUTF(env, s);
    (*env)->CallBooleanMethod(env, vector, add, js);
    (*env)->DeleteLocalRef(env, js);
}

/* Splits line in place at each sep; returns the number of fields (at most max: the last keeps
 * the rest of the line). */
static int split(char *line, char sep, char **fields, int max)
{
    int n = 0;
    char *p = line;
    while (n < max) {
        fields[n++] = p;
        if (n == max || (p = strchr(p, sep)) == NULL)
            break;
        *p++ = 0;
    }
    return n;
}

/* Strips the line end. */
static void chomp(char *line)
{
    size_t len = strlen(line);
    while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
        line[--len] = 0;
}
