/*
 * Stand-in for the native map engine libmMap (a renderer, not rebuilt here).
 * It implements only the native methods of com.pelvoTo.mMap.Native that the project calls,
 * keeping its composites in a small table; every answer is worked out from its input.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_COMPOSITES 256
#define ALL (-1)
#define ZOOM_EVENT 4

typedef struct {
    int live;
    int frames;
    int width;
    int height;
    double zoom;
} Composite;

static Composite composites[MAX_COMPOSITES];
static int next_id = 1;
static int initialized = 0;

static Composite *find(int id) {
    if (id < 1 || id >= MAX_COMPOSITES || !composites[id].live) {
        return NULL;
    }
    return &composites[id];
}

static void destroy_all(void) {
    memset(composites, 0, sizeof composites);
}

JNIEXPORT jint JNICALL Java_com_pelvoTo_mMap_Native_createComposite(JNIEnv *env, jobject self) {
    if (next_id >= MAX_COMPOSITES) {
        return -1;
    }
    Composite *c = &composites[next_id];
    memset(c, 0, sizeof *c);
    c->live = 1;
    c->zoom = 1.0;
    return next_id++;
}

JNIEXPORT jboolean JNICALL Java_com_pelvoTo_mMap_Native_destroyComposite(JNIEnv *env, jobject self, jint id) {
    if (id == ALL) {
        destroy_all();
        return JNI_TRUE;
    }
    Composite *c = find(id);
    if (c == NULL) {
        return JNI_FALSE;
    }
    c->live = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_pelvoTo_mMap_Native_destroy(JNIEnv *env, jobject self) {
    destroy_all();
    initialized = 0;
}

JNIEXPORT void JNICALL Java_com_pelvoTo_mMap_Native_initializeJSON(JNIEnv *env, jobject self, jstring json) {
    initialized = 1;
}

JNIEXPORT void JNICALL Java_com_pelvoTo_mMap_Native_size(JNIEnv *env, jobject self, jint id, jint x, jint y, jint w, jint h) {
    for (int i = 1; i < MAX_COMPOSITES; i++) {
        if (composites[i].live && (id == ALL || id == i)) {
            composites[i].width = w;
            composites[i].height = h;
        }
    }
}

JNIEXPORT void JNICALL Java_com_pelvoTo_mMap_Native_render(JNIEnv *env, jobject self, jint id) {
    Composite *c = find(id);
    if (c != NULL) {
        c->frames++;
    }
}

/* Writes s as a JSON string literal into out (at least 6 * strlen(s) + 3 bytes). */
static void json_quote(const char *s, char *out) {
    *out++ = '"';
    for (; *s; s++) {
        unsigned char ch = (unsigned char) *s;
        if (ch == '"' || ch == '\\') {
            *out++ = '\\';
            *out++ = ch;
        } else if (ch < 0x20) {
            out += sprintf(out, "\\u%04x", ch);
        } else {
            *out++ = ch;
        }
    }
    *out++ = '"';
    *out = '\0';
}

JNIEXPORT jstring JNICALL Java_com_pelvoTo_mMap_Native_execute(JNIEnv *env, jobject self, jint id, jstring command) {
    Composite *c = find(id);
    if (c == NULL) {
        return NULL;
    }
    const char *cmd = command == NULL ? "" : (*env)->GetStringUTFChars(env, command, NULL);
    size_t len = strlen(cmd);
    char *quoted = malloc(6 * len + 3);
    char *answer = malloc(6 * len + 256);
    json_quote(cmd, quoted);
    sprintf(answer, "{\"id\":%d,\"initialized\":%s,\"frames\":%d,\"width\":%d,\"height\":%d,\"zoom\":%g,\"command\":%s}",
            id, initialized ? "true" : "false", c->frames, c->width, c->height, c->zoom, quoted);
    if (command != NULL) {
        (*env)->ReleaseStringUTFChars(env, command, cmd);
    }
    jstring result = (*env)->NewStringUTF(env, answer);
    free(quoted);
    free(answer);
    return result;
}

JNIEXPORT void JNICALL Java_com_pelvoTo_mMap_Native_inputEvent(JNIEnv *env, jobject self, jint id, jint type,
        jfloat screenX, jfloat screenY, jfloat x, jfloat y, jfloat value) {
    Composite *c = find(id);
    if (c == NULL) {
        return;
    }
    if (type == ZOOM_EVENT) {
        c->zoom *= value;
    }
    /* Tell the app, as the engine does when it has something to say. */
    char payload[256];
    snprintf(payload, sizeof payload, "{\"event\":%d,\"target-zoom\":%g,\"screenX\":%g,\"screenY\":%g,\"x\":%g,\"y\":%g}",
             type, c->zoom, screenX, screenY, x, y);
    jclass nativeClass = (*env)->GetObjectClass(env, self);
    jmethodID callBack = (*env)->GetStaticMethodID(env, nativeClass, "callBack", "(ILjava/lang/String;)V");
    jmethodID renderCallback = (*env)->GetStaticMethodID(env, nativeClass, "renderCallback", "(I)V");
    (*env)->CallStaticVoidMethod(env, nativeClass, callBack, id, (*env)->NewStringUTF(env, payload));
    (*env)->CallStaticVoidMethod(env, nativeClass, renderCallback, id);
}

JNIEXPORT jboolean JNICALL Java_com_pelvoTo_mMap_Native_setPOIGroupBitmapImpl(JNIEnv *env, jobject self, jint id,
        jint layerId, jstring groupName, jintArray pixels, jint width, jint height, jint channels) {
    return find(id) != NULL && pixels != NULL && (*env)->GetArrayLength(env, pixels) == width * height;
}
