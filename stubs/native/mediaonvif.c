/*
 * Stand-in for the closed native VXG Onvif library (libmediaonvif) behind the native methods of
 * vxg.mediaonvif.sdk.MediaOnvif, built for the host by the pom with gcc. Plain behaviour only: open
 * makes a TCP connection to the given address and port and holds it, play/pause/stop only change the
 * state, properties are kept in memory, PTZ calls answer success, and each state change is told to
 * the callback's Status(int). No licence, no SOAP, no media.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>

/* MediaOnvif.OnvifState values */
enum { OPENING = 0, OPENED = 1, STARTED = 2, PAUSED = 3, STOPPED = 4, CLOSED = 6 };
/* MediaOnvif.OnvifNotifyCodes values */
enum { OK = 20, OUT_OF_RANGE = -5, BUILD_STARTING = 1, CONNECTED = 4, CONNECT_FAILED = 6,
       CLOSE_SUCCESSFUL = 8, PLAY_PLAY = 14, PLAY_PAUSE = 15, PLAY_STOP = 16 };
#define PROPS 37
#define CONNECT_TIMEOUT_MS 5000

typedef struct {
    volatile int state;
    int sock;
    int options;
    jobject callback;
    jmethodID status;
    int prop_int[PROPS];
    char *prop_str[PROPS];
} onvif_t;

static onvif_t *get(JNIEnv *env, jlongArray inst)
{
    jlong h = 0;
    if (inst != NULL)
        (*env)->GetLongArrayRegion(env, inst, 0, 1, &h);
    return (onvif_t *)(intptr_t)h;
}

static void set_state(JNIEnv *env, onvif_t *o, int state, int code)
{
    o->state = state;
    if (o->callback != NULL)
        (*env)->CallIntMethod(env, o->callback, o->status, code);
}

static int connect_to(const char *host, int port)
{
    char service[16];
    struct addrinfo hints, *res, *ai;
    int fd = -1;

    snprintf(service, sizeof service, "%d", port);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        struct pollfd p;
        int err = 0;
        socklen_t len = sizeof err;

        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            p.fd = fd;
            p.events = POLLOUT;
            if (errno != EINPROGRESS || poll(&p, 1, CONNECT_TIMEOUT_MS) != 1
                    || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) {
                close(fd);
                fd = -1;
            }
        }
    }
    freeaddrinfo(res);
    return fd;
}

JNIEXPORT jlong JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifInit(JNIEnv *env, jobject self, jlongArray inst, jobject owner)
{
    onvif_t *o = calloc(1, sizeof *o);
    jlong h = (jlong)(intptr_t)o;

    o->state = CLOSED;
    o->sock = -1;
    (*env)->SetLongArrayRegion(env, inst, 0, 1, &h);
    return h;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifClose(JNIEnv *env, jobject self, jlongArray inst)
{
    onvif_t *o = get(env, inst);

    if (o == NULL || o->sock < 0)
        return 0;
    close(o->sock);
    o->sock = -1;
    set_state(env, o, CLOSED, CLOSE_SUCCESSFUL);
    return 0;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifUninit(JNIEnv *env, jobject self, jlongArray inst)
{
    onvif_t *o = get(env, inst);
    jlong zero = 0;
    int i;

    if (o == NULL)
        return 0;
    if (o->sock >= 0)
        close(o->sock);
    if (o->callback != NULL)
        (*env)->DeleteGlobalRef(env, o->callback);
    for (i = 0; i < PROPS; i++)
        free(o->prop_str[i]);
    free(o);
    (*env)->SetLongArrayRegion(env, inst, 0, 1, &zero);
    return 0;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetCallback(JNIEnv *env, jobject self, jlongArray inst, jobject callback)
{
    onvif_t *o = get(env, inst);

    if (o == NULL)
        return -1;
    if (o->callback != NULL)
        (*env)->DeleteGlobalRef(env, o->callback);
    o->callback = callback == NULL ? NULL : (*env)->NewGlobalRef(env, callback);
    if (callback != NULL)
        o->status = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "Status", "(I)I");
    return 0;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetOptions(JNIEnv *env, jobject self, jlongArray inst, jint options)
{
    onvif_t *o = get(env, inst);

    if (o == NULL)
        return -1;
    o->options = options;
    return 0;
}

/* Connects to the service; 0 when it answered, -1 when nothing did. */
JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifOpen(JNIEnv *env, jobject self, jlongArray inst,
        jstring serviceUrl, jint port, jstring path, jstring login, jstring pass)
{
    onvif_t *o = get(env, inst);
    const char *host;

    if (o == NULL || serviceUrl == NULL)
        return -1;
    set_state(env, o, OPENING, BUILD_STARTING);
    host = (*env)->GetStringUTFChars(env, serviceUrl, NULL);
    o->sock = connect_to(host, port);
    (*env)->ReleaseStringUTFChars(env, serviceUrl, host);
    if (o->sock < 0) {
        set_state(env, o, CLOSED, CONNECT_FAILED);
        return -1;
    }
    set_state(env, o, OPENED, CONNECTED);
    return 0;
}

/* Nonzero once the service has hung up (or was never connected): the session has ended. */
JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifIsPlaying(JNIEnv *env, jobject self, jlongArray inst)
{
    onvif_t *o = get(env, inst);
    char c;
    ssize_t n;

    if (o == NULL || o->sock < 0)
        return 1;
    n = recv(o->sock, &c, 1, MSG_PEEK | MSG_DONTWAIT);
    return n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPlay(JNIEnv *env, jobject self, jlongArray inst, jint options)
{
    onvif_t *o = get(env, inst);

    if (o == NULL || o->sock < 0)
        return -1;
    if (o->state != STARTED)
        set_state(env, o, STARTED, PLAY_PLAY);
    return 0;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPause(JNIEnv *env, jobject self, jlongArray inst)
{
    onvif_t *o = get(env, inst);

    if (o == NULL || o->state != STARTED)
        return -1;
    set_state(env, o, PAUSED, PLAY_PAUSE);
    return 0;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifStop(JNIEnv *env, jobject self, jlongArray inst)
{
    onvif_t *o = get(env, inst);

    if (o == NULL || (o->state != STARTED && o->state != PAUSED))
        return -1;
    set_state(env, o, STOPPED, PLAY_STOP);
    return 0;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifGetState(JNIEnv *env, jobject self, jlongArray inst)
{
    onvif_t *o = get(env, inst);

    return o == NULL ? CLOSED : o->state;
}

JNIEXPORT jstring JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifGetPropString(JNIEnv *env, jobject self, jlongArray inst, jint property)
{
    onvif_t *o = get(env, inst);

    if (o == NULL || property < 0 || property >= PROPS)
        return NULL;
    return (*env)->NewStringUTF(env, o->prop_str[property] == NULL ? "" : o->prop_str[property]);
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifGetPropInt(JNIEnv *env, jobject self, jlongArray inst, jint property)
{
    onvif_t *o = get(env, inst);

    if (o == NULL || property < 0 || property >= PROPS)
        return -1;
    return o->prop_int[property];
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetPropString(JNIEnv *env, jobject self, jlongArray inst, jint property, jstring value)
{
    onvif_t *o = get(env, inst);
    const char *s;

    if (o == NULL || value == NULL)
        return -1;
    if (property < 0 || property >= PROPS)
        return OUT_OF_RANGE;
    s = (*env)->GetStringUTFChars(env, value, NULL);
    free(o->prop_str[property]);
    o->prop_str[property] = strdup(s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    return OK;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifSetPropInt(JNIEnv *env, jobject self, jlongArray inst, jint property, jint value)
{
    onvif_t *o = get(env, inst);

    if (o == NULL)
        return -1;
    if (property < 0 || property >= PROPS)
        return OUT_OF_RANGE;
    o->prop_int[property] = value;
    return OK;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZControl(JNIEnv *env, jobject self, jlongArray inst,
        jint profile, jint type, jfloat panSpeed, jfloat tiltSpeed, jfloat zoomSpeed)
{
    return get(env, inst) == NULL ? -1 : OK;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZRelativeMove(JNIEnv *env, jobject self, jlongArray inst,
        jint profile, jfloat x, jfloat y, jint zoomtype, jfloat z, jfloat panSpeed, jfloat tiltSpeed)
{
    return get(env, inst) == NULL ? -1 : OK;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZAbsoluteMove(JNIEnv *env, jobject self, jlongArray inst,
        jint profile, jfloat x, jfloat y, jint zoomtype, jfloat z, jfloat panSpeed, jfloat tiltSpeed)
{
    return get(env, inst) == NULL ? -1 : OK;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZStop(JNIEnv *env, jobject self, jlongArray inst, jint profile, jint type)
{
    return get(env, inst) == NULL ? -1 : OK;
}

JNIEXPORT jint JNICALL Java_vxg_mediaonvif_sdk_MediaOnvif_nativeOnvifPTZPreset(JNIEnv *env, jobject self, jlongArray inst, jint type, jint token)
{
    return get(env, inst) == NULL ? -1 : OK;
}
