/*
 * Stand-in for the game's native engine and renderer, libps005a.so (not rebuilt here).
 * It exports every native method that the Java side declares (Framework, GLRenderer,
 * NeedPortalActivity, snwComm, snwSystem) and logs each call as one line through
 * android.util.Log, tag "engine": the method name and its arguments, arrays element by element,
 * e.g. "JNIonTouchEvent(240, 381, 513)" or "JNIonCreate(pkg, [a=1, b=x])".
 * JNIonCreate and JNIshouldChangeOrientation answer true, snwCommGetAppID a fixed id, and
 * snwCommCheckResponse reports a non-zero status through snwComm.setErrorMessage as the engine does.
 * It never prints to stdout.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define APP_ID 5005

typedef struct { char text[8192]; size_t len; int args; } Line;

static void put(Line *line, const char *s) {
    size_t n = strlen(s);
    if (line->len + n >= sizeof(line->text)) n = sizeof(line->text) - 1 - line->len;
    memcpy(line->text + line->len, s, n);
    line->len += n;
    line->text[line->len] = '\0';
}

static void next(Line *line) { if (line->args++ > 0) put(line, ", "); }

static void begin(Line *line, const char *name) { line->len = 0; line->args = 0; line->text[0] = '\0'; put(line, name); put(line, "("); }

static void arg_int(Line *line, long long v) { char b[32]; next(line); snprintf(b, sizeof b, "%lld", v); put(line, b); }

static void arg_bool(Line *line, jboolean v) { next(line); put(line, v ? "true" : "false"); }

static void put_string(JNIEnv *env, Line *line, jstring s) {
    if (s == NULL) { put(line, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(line, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void arg_string(JNIEnv *env, Line *line, jstring s) { next(line); put_string(env, line, s); }

static void arg_strings(JNIEnv *env, Line *line, jobjectArray a) {
    next(line);
    if (a == NULL) { put(line, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    put(line, "[");
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        if (i > 0) put(line, ", ");
        put_string(env, line, s);
        (*env)->DeleteLocalRef(env, s);
    }
    put(line, "]");
}

static void arg_bytes(JNIEnv *env, Line *line, jbyteArray a) {
    next(line);
    if (a == NULL) { put(line, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    char num[8];
    put(line, "[");
    for (jsize i = 0; i < n; i++) {
        snprintf(num, sizeof num, i > 0 ? ", %d" : "%d", b[i]);
        put(line, num);
    }
    put(line, "]");
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

/* writes the line through android.util.Log.i("engine", line) */
static void end(JNIEnv *env, Line *line) {
    put(line, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, line->text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

static void call0(JNIEnv *env, const char *name) { Line l; begin(&l, name); end(env, &l); }

static void result(JNIEnv *env, const char *name, jint code, jint res, jobjectArray params) {
    Line l; begin(&l, name); arg_int(&l, code); arg_int(&l, res); arg_strings(env, &l, params); end(env, &l);
}

/* net.dalrivik.snwbp.Framework */
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonActivityResult(JNIEnv *env, jclass c, jint code, jint res, jobjectArray params) {
    result(env, "JNIonActivityResult", code, res, params);
}

JNIEXPORT jboolean JNICALL Java_net_dalrivik_snwbp_Framework_JNIonCreate(JNIEnv *env, jclass c, jstring pkg, jobjectArray params) {
    Line l; begin(&l, "JNIonCreate"); arg_string(env, &l, pkg); arg_strings(env, &l, params); end(env, &l);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonDestroy(JNIEnv *env, jclass c) { call0(env, "JNIonDestroy"); }
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonPause(JNIEnv *env, jclass c) { call0(env, "JNIonPause"); }
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonResume(JNIEnv *env, jclass c) { call0(env, "JNIonResume"); }

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonTouchEvent(JNIEnv *env, jclass c, jint x, jint y, jint state) {
    Line l; begin(&l, "JNIonTouchEvent"); arg_int(&l, x); arg_int(&l, y); arg_int(&l, state); end(env, &l);
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonCallMenu(JNIEnv *env, jclass c, jboolean canCancel) {
    Line l; begin(&l, "JNIonCallMenu"); arg_bool(&l, canCancel); end(env, &l);
}

JNIEXPORT jboolean JNICALL Java_net_dalrivik_snwbp_Framework_JNIshouldChangeOrientation(JNIEnv *env, jclass c, jint degree) {
    Line l; begin(&l, "JNIshouldChangeOrientation"); arg_int(&l, degree); end(env, &l);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_SetonServiceConnected(JNIEnv *env, jclass c) { call0(env, "SetonServiceConnected"); }

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIrequestRestart(JNIEnv *env, jclass c, jstring pkg, jobjectArray params) {
    Line l; begin(&l, "JNIrequestRestart"); arg_string(env, &l, pkg); arg_strings(env, &l, params); end(env, &l);
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_JNIonNewIntent(JNIEnv *env, jclass c, jobjectArray params) {
    Line l; begin(&l, "JNIonNewIntent"); arg_strings(env, &l, params); end(env, &l);
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_appSetDialogonClick(JNIEnv *env, jclass c, jint id, jboolean yes) {
    Line l; begin(&l, "appSetDialogonClick"); arg_int(&l, id); arg_bool(&l, yes); end(env, &l);
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_Framework_EndDialog(JNIEnv *env, jclass c) { call0(env, "EndDialog"); }

/* net.dalrivik.snwbp.GLRenderer */
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_GLRenderer_JNIonDrawFrame(JNIEnv *env, jclass c) { call0(env, "JNIonDrawFrame"); }
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_GLRenderer_JNIonSurfaceCreated(JNIEnv *env, jclass c) { call0(env, "JNIonSurfaceCreated"); }
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_GLRenderer_JNIonSurfaceDestroyed(JNIEnv *env, jclass c) { call0(env, "JNIonSurfaceDestroyed"); }

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_GLRenderer_JNIonSurfaceChanged(JNIEnv *env, jclass c, jint w, jint h) {
    Line l; begin(&l, "JNIonSurfaceChanged"); arg_int(&l, w); arg_int(&l, h); end(env, &l);
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_GLRenderer_JNIreturnText(JNIEnv *env, jclass c, jint width, jint textureWidth) {
    Line l; begin(&l, "JNIreturnText"); arg_int(&l, width); arg_int(&l, textureWidth); end(env, &l);
}

/* net.dalrivik.snwbp.NeedPortalActivity */
JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_NeedPortalActivity_JNIonActivityResult(JNIEnv *env, jclass c, jint code, jint res, jobjectArray params) {
    result(env, "JNIonActivityResult", code, res, params);
}

/* net.dalrivik.snwComm.snwComm */
JNIEXPORT jint JNICALL Java_net_dalrivik_snwComm_snwComm_snwCommCheckResponse(JNIEnv *env, jclass c, jint status, jbyteArray data, jboolean async) {
    Line l; begin(&l, "snwCommCheckResponse"); arg_int(&l, status); arg_bytes(env, &l, data); arg_bool(&l, async); end(env, &l);
    if (status == 0) return 0;
    char text[64];
    snprintf(text, sizeof text, "request failed with status %d", (int)status);
    jmethodID set = (*env)->GetStaticMethodID(env, c, "setErrorMessage", "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, c, set, status, message, NULL);
    (*env)->DeleteLocalRef(env, message);
    return status;
}

JNIEXPORT jint JNICALL Java_net_dalrivik_snwComm_snwComm_snwCommGetAppID(JNIEnv *env, jclass c) {
    call0(env, "snwCommGetAppID");
    return APP_ID;
}

JNIEXPORT void JNICALL Java_net_dalrivik_snwComm_snwComm_snwCommSetToken(JNIEnv *env, jclass c, jbyteArray token) {
    Line l; begin(&l, "snwCommSetToken"); arg_bytes(env, &l, token); end(env, &l);
}

/* net.zaldetix.snwLibs.snwSystem */
JNIEXPORT void JNICALL Java_net_zaldetix_snwLibs_snwSystem_SetMemoryInfo(JNIEnv *env, jclass c, jobjectArray info) {
    Line l; begin(&l, "SetMemoryInfo"); arg_strings(env, &l, info); end(env, &l);
}
