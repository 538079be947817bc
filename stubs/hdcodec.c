/*
 * Stand-in for hd.hdmedia's native libraries (openh264, opustool, hdcodec): every native method
 * of its helpers. Audio hands on to Debian's libopus, video to Debian's libopenh264, and the net
 * is plain UDP to the host:port addresses that the Java code passes in; stubs/HDStandInServer.java
 * is the server at the other end. A packet is a type letter and header fields, each ended by '\n',
 * then the payload:
 *   C (config request; the answer is C and the JSON)   J user room (join or change room)
 *   A user time audio   V user time key video          L user rooms$$$$ (listen; none clears)
 *   P user room data (broadcast)   M json (metric point)   H user (heartbeat)
 */
#include <jni.h>
#include <netdb.h>
#include <opus/opus.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include <wels/codec_api.h>

#define MAX_CODECS 64
#define MAX_PACKET 65536

typedef struct {
    char id[128];
    int width, height, rate, packetSize, fill;
    long long time;
    unsigned char *pcm;
    OpusEncoder *audioEncoder;
    OpusDecoder *audioDecoder;
    ISVCEncoder *videoEncoder;
    ISVCDecoder *videoDecoder;
} Codec;

/* One table for audio and one for video: a stream ID has an encoder or a decoder in each. */
static Codec audioCodecs[MAX_CODECS], videoCodecs[MAX_CODECS];
static pthread_mutex_t codecLock = PTHREAD_MUTEX_INITIALIZER;

static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static Codec *findCodec(Codec *table, const char *id) {
    for (int i = 0; i < MAX_CODECS; i++)
        if (table[i].id[0] && strcmp(table[i].id, id) == 0) return &table[i];
    return NULL;
}

static void freeCodec(Codec *c) {
    if (c->audioEncoder) opus_encoder_destroy(c->audioEncoder);
    if (c->audioDecoder) opus_decoder_destroy(c->audioDecoder);
    if (c->videoEncoder) WelsDestroySVCEncoder(c->videoEncoder);
    if (c->videoDecoder) {
        (*c->videoDecoder)->Uninitialize(c->videoDecoder);
        WelsDestroyDecoder(c->videoDecoder);
    }
    free(c->pcm);
    memset(c, 0, sizeof(*c));
}

/* A new codec for a stream ID replaces the one it had. Called with codecLock held. */
static Codec *newCodec(JNIEnv *env, Codec *table, jstring streamId) {
    char id[128];
    copyString(env, streamId, id, sizeof(id));
    Codec *c = findCodec(table, id);
    if (c) freeCodec(c);
    for (int i = 0; !c && i < MAX_CODECS; i++)
        if (!table[i].id[0]) c = &table[i];
    if (c) snprintf(c->id, sizeof(c->id), "%s", id);
    return c;
}

/* The argument lists of the Java methods that the natives call: data and then these. */
enum { TIME_ID, TIME_FLAG_ID, TIME_ID_FLAG, ID_ROOM };
static const char *signatures[] = {"([BJLjava/lang/String;)V", "([BJZLjava/lang/String;)V",
                                   "([BJLjava/lang/String;Z)V", "([BLjava/lang/String;Ljava/lang/String;)V"};

static void callBack(JNIEnv *env, jobject obj, const char *name, int form, const void *data, int len, jlong time,
                     int flag, const char *id, const char *room) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, signatures[form]);
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
    jstring s = (*env)->NewStringUTF(env, id), r = room ? (*env)->NewStringUTF(env, room) : NULL;
    if (form == TIME_ID) (*env)->CallVoidMethod(env, obj, m, array, time, s);
    else if (form == TIME_FLAG_ID) (*env)->CallVoidMethod(env, obj, m, array, time, (jboolean) flag, s);
    else if (form == TIME_ID_FLAG) (*env)->CallVoidMethod(env, obj, m, array, time, s, (jboolean) flag);
    else (*env)->CallVoidMethod(env, obj, m, array, s, r);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, s);
    if (r) (*env)->DeleteLocalRef(env, r);
}

/* The native pushData and deleteCodec of both helpers: find the stream's codec and hand on. */
typedef void (*Handler)(JNIEnv *env, jobject thiz, Codec *c, unsigned char *data, int len, jlong time);

static void pushToCodec(JNIEnv *env, jobject thiz, Codec *table, jstring streamId, jbyteArray data, jlong time,
                        Handler handle) {
    char id[128];
    copyString(env, streamId, id, sizeof(id));
    int len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&codecLock);
    Codec *c = findCodec(table, id);
    if (c) handle(env, thiz, c, (unsigned char *) bytes, len, time);
    pthread_mutex_unlock(&codecLock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

static void deleteCodec(JNIEnv *env, Codec *table, jstring streamId) {
    char id[128];
    copyString(env, streamId, id, sizeof(id));
    pthread_mutex_lock(&codecLock);
    Codec *c = findCodec(table, id);
    if (c) freeCodec(c);
    pthread_mutex_unlock(&codecLock);
}

/* ---- HDAudioCodecNativeHelper: Opus, mono ---- */

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initCodec(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initEncode(JNIEnv *env, jobject thiz, jstring streamId,
        jstring roomId, jint sampleRate, jint bitRate, jint videoBitRate, jint packetSize) {
    pthread_mutex_lock(&codecLock);
    Codec *c = newCodec(env, audioCodecs, streamId);
    if (c) {
        int err;
        c->audioEncoder = opus_encoder_create(sampleRate, 1, OPUS_APPLICATION_VOIP, &err);
        opus_encoder_ctl(c->audioEncoder, OPUS_SET_BITRATE(bitRate));
        c->rate = sampleRate;
        c->packetSize = packetSize;
        c->pcm = malloc(packetSize);
    }
    pthread_mutex_unlock(&codecLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_initDecode(JNIEnv *env, jobject thiz, jstring streamId,
        jint sampleRate, jint bitRate, jint packetSize) {
    pthread_mutex_lock(&codecLock);
    Codec *c = newCodec(env, audioCodecs, streamId);
    if (c) {
        int err;
        c->audioDecoder = opus_decoder_create(sampleRate, 1, &err);
        c->rate = sampleRate;
    }
    pthread_mutex_unlock(&codecLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_deleteCodec(JNIEnv *env, jobject thiz, jstring streamId) {
    deleteCodec(env, audioCodecs, streamId);
}

/* An encoder sends a packet for each full packetSize bytes of PCM, timed by its first sample. */
static void audioData(JNIEnv *env, jobject thiz, Codec *c, unsigned char *data, int len, jlong time) {
    if (c->audioEncoder) {
        for (int pos = 0; pos < len;) {
            if (c->fill == 0) c->time = time + (long long) pos / 2 * 1000000 / c->rate;
            int n = len - pos < c->packetSize - c->fill ? len - pos : c->packetSize - c->fill;
            memcpy(c->pcm + c->fill, data + pos, n);
            c->fill += n;
            pos += n;
            if (c->fill == c->packetSize) {
                unsigned char packet[4000];
                int size = opus_encode(c->audioEncoder, (const opus_int16 *) c->pcm, c->packetSize / 2, packet, sizeof(packet));
                c->fill = 0;
                if (size > 0) callBack(env, thiz, "nativeEncodeDataCallback", TIME_ID, packet, size, c->time, 0, c->id, NULL);
            }
        }
    } else {
        opus_int16 pcm[5760];
        int samples = opus_decode(c->audioDecoder, data, len, pcm, 5760, 0);
        if (samples > 0) callBack(env, thiz, "nativeDecodeDataCallback", TIME_ID, pcm, samples * 2, time, 0, c->id, NULL);
    }
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDAudioCodecNativeHelper_pushData(JNIEnv *env, jobject thiz, jstring streamId,
        jbyteArray data, jlong time) {
    pushToCodec(env, thiz, audioCodecs, streamId, data, time, audioData);
}

/* ---- HDVideoCodecNativeHelper: H.264 through openh264, planar YUV 4:2:0 ---- */

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initCodec(JNIEnv *env, jobject thiz) {}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initEncode(JNIEnv *env, jobject thiz, jstring streamId,
        jint width, jint height, jint bitRate) {
    pthread_mutex_lock(&codecLock);
    Codec *c = newCodec(env, videoCodecs, streamId);
    if (c && WelsCreateSVCEncoder(&c->videoEncoder) == 0) {
        SEncParamBase param = {CAMERA_VIDEO_REAL_TIME, width, height, bitRate, RC_BITRATE_MODE, 15};
        (*c->videoEncoder)->Initialize(c->videoEncoder, &param);
        c->width = width;
        c->height = height;
    }
    pthread_mutex_unlock(&codecLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_initDecode(JNIEnv *env, jobject thiz, jstring streamId,
        jint width, jint height) {
    pthread_mutex_lock(&codecLock);
    Codec *c = newCodec(env, videoCodecs, streamId);
    if (c && WelsCreateDecoder(&c->videoDecoder) == 0) {
        SDecodingParam param;
        memset(&param, 0, sizeof(param));
        param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_AVC;
        (*c->videoDecoder)->Initialize(c->videoDecoder, &param);
        c->width = width;
        c->height = height;
    }
    pthread_mutex_unlock(&codecLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_deleteCodec(JNIEnv *env, jobject thiz, jstring streamId) {
    deleteCodec(env, videoCodecs, streamId);
}

static void encodeFrame(JNIEnv *env, jobject thiz, Codec *c, unsigned char *yuv, jlong time) {
    int w = c->width, h = c->height;
    SSourcePicture pic;
    memset(&pic, 0, sizeof(pic));
    pic.iColorFormat = videoFormatI420;
    pic.iPicWidth = w;
    pic.iPicHeight = h;
    pic.iStride[0] = w;
    pic.iStride[1] = pic.iStride[2] = w / 2;
    pic.pData[0] = yuv;
    pic.pData[1] = yuv + w * h;
    pic.pData[2] = yuv + w * h * 5 / 4;
    pic.uiTimeStamp = time / 1000;
    SFrameBSInfo info;
    memset(&info, 0, sizeof(info));
    if ((*c->videoEncoder)->EncodeFrame(c->videoEncoder, &pic, &info) != 0 || info.eFrameType == videoFrameTypeSkip) return;
    unsigned char *out = malloc(info.iFrameSizeInBytes);
    int size = 0;
    for (int l = 0; l < info.iLayerNum; l++) {
        SLayerBSInfo *layer = &info.sLayerInfo[l];
        int layerSize = 0;
        for (int n = 0; n < layer->iNalCount; n++) layerSize += layer->pNalLengthInByte[n];
        memcpy(out + size, layer->pBsBuf, layerSize);
        size += layerSize;
    }
    int iframe = info.eFrameType == videoFrameTypeIDR || info.eFrameType == videoFrameTypeI;
    callBack(env, thiz, "nativeEncodeDataCallback", TIME_FLAG_ID, out, size, time, iframe, c->id, NULL);
    free(out);
}

/* A decoded picture comes back as exactly width x height, the size that HDVideoPlayer checks. */
static void decodeFrame(JNIEnv *env, jobject thiz, Codec *c, unsigned char *data, int len, jlong time) {
    unsigned char *planes[3] = {0};
    SBufferInfo info;
    memset(&info, 0, sizeof(info));
    (*c->videoDecoder)->DecodeFrameNoDelay(c->videoDecoder, data, len, planes, &info);
    if (info.iBufferStatus != 1) return;
    int w = c->width, h = c->height;
    SSysMEMBuffer *pic = &info.UsrData.sSystemBuffer;
    unsigned char *out = calloc(w * h * 3 / 2, 1);
    for (int p = 0; p < 3; p++) {
        int div = p ? 2 : 1, outW = w / div, inW = pic->iWidth / div, rows = (h < pic->iHeight ? h : pic->iHeight) / div;
        unsigned char *dst = out + (p ? w * h + (p - 1) * (w * h / 4) : 0);
        for (int r = 0; r < rows; r++)
            memcpy(dst + r * outW, planes[p] + r * pic->iStride[p ? 1 : 0], outW < inW ? outW : inW);
    }
    callBack(env, thiz, "nativeDecodeDataCallback", TIME_ID, out, w * h * 3 / 2, time, 0, c->id, NULL);
    free(out);
}

static void videoData(JNIEnv *env, jobject thiz, Codec *c, unsigned char *data, int len, jlong time) {
    if (c->videoEncoder && len >= c->width * c->height * 3 / 2) encodeFrame(env, thiz, c, data, time);
    else if (c->videoDecoder) decodeFrame(env, thiz, c, data, len, time);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDVideoCodecNativeHelper_pushData(JNIEnv *env, jobject thiz, jstring streamId,
        jbyteArray data, jlong time) {
    pushToCodec(env, thiz, videoCodecs, streamId, data, time, videoData);
}

/* ---- HDNetHelper, HDPublishHelper, HDRoomStatusHelper, HDMediaConfigHelper: UDP ---- */

static JavaVM *vm;
static jobject netHelper, publishHelper;
static int sock = -1;
static struct sockaddr_storage mediaAddr, metricAddr, publishAddrs[16];
static int hasMedia, hasMetric, publishCount;
static char self[128], room[128];
static pthread_mutex_t netLock = PTHREAD_MUTEX_INITIALIZER;

static long long nowMicros(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* "host:port" into an address; 0 when it does not resolve. */
static int parseAddr(const char *text, struct sockaddr_storage *addr) {
    char host[256];
    snprintf(host, sizeof(host), "%s", text);
    char *colon = strrchr(host, ':');
    if (!colon) return 0;
    *colon = 0;
    struct addrinfo hints = {0}, *res;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, colon + 1, &hints, &res) != 0) return 0;
    memcpy(addr, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    return 1;
}

static void sendPacket(int fd, struct sockaddr_storage *to, const char *head, const void *data, int len) {
    static unsigned char packet[MAX_PACKET];
    int headLen = strlen(head);
    if (headLen + len > MAX_PACKET) return;
    memcpy(packet, head, headLen);
    if (len) memcpy(packet + headLen, data, len);
    sendto(fd, packet, headLen + len, 0, (struct sockaddr *) to, sizeof(struct sockaddr_in));
}

static void sendToMedia(const char *head, const void *data, int len) {
    pthread_mutex_lock(&netLock);
    if (hasMedia) sendPacket(sock, &mediaAddr, head, data, len);
    pthread_mutex_unlock(&netLock);
}

static void sendJoin(void) {
    char head[300];
    snprintf(head, sizeof(head), "J\n%s\n%s\n", self, room);
    if (room[0]) sendToMedia(head, NULL, 0);
}

/* The next '\n'-ended field of a packet, or NULL when there is none. */
static char *nextField(char **pos, char *end) {
    char *start = *pos, *nl = memchr(start, '\n', end - start);
    if (!nl) return NULL;
    *nl = 0;
    *pos = nl + 1;
    return start;
}

/* Calls go to the helper objects that the natives were called on. */
static void *receiveLoop(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    static char buf[MAX_PACKET + 1];
    for (;;) {
        int len = recv(sock, buf, MAX_PACKET, 0);
        if (len < 2) continue;
        char *pos = buf + 2, *end = buf + len, type = buf[0];
        char *user = nextField(&pos, end), *second = user ? nextField(&pos, end) : NULL;
        if (!second) continue;
        if (type == 'A' && netHelper)
            callBack(env, netHelper, "onNetAudio", TIME_ID_FLAG, pos, end - pos, atoll(second), strcmp(user, self) == 0, user, NULL);
        else if (type == 'V' && netHelper && nextField(&pos, end))
            callBack(env, netHelper, "onNetVideo", TIME_ID, pos, end - pos, atoll(second), 0, user, NULL);
        else if (type == 'P' && publishHelper)
            callBack(env, publishHelper, "onNetPublish", ID_ROOM, pos, end - pos, 0, 0, user, second);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    return NULL;
}

/* The socket and its receive thread start with the first call that needs them; keep, where given,
 * takes the helper that the receive thread calls. */
static void startNet(JNIEnv *env, jobject thiz, jobject *keep) {
    pthread_mutex_lock(&netLock);
    if (keep && !*keep) *keep = (*env)->NewGlobalRef(env, thiz);
    if (sock < 0) {
        (*env)->GetJavaVM(env, &vm);
        sock = socket(AF_INET, SOCK_DGRAM, 0);
        int size = 4 << 20;
        setsockopt(sock, SOL_SOCKET, SO_RCVBUF, &size, sizeof(size));
        pthread_t thread;
        pthread_create(&thread, NULL, receiveLoop, NULL);
        pthread_detach(thread);
    }
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_initNativeNet(JNIEnv *env, jobject thiz) {
    startNet(env, thiz, &netHelper);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_setSelfNative(JNIEnv *env, jobject thiz, jstring userId, jstring roomId) {
    startNet(env, thiz, &netHelper);
    copyString(env, userId, self, sizeof(self));
    copyString(env, roomId, room, sizeof(room));
    sendJoin();
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_setMyIdNative(JNIEnv *env, jobject thiz, jstring userId) {
    startNet(env, thiz, &netHelper);
    copyString(env, userId, self, sizeof(self));
    sendJoin();
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_changeRoom(JNIEnv *env, jobject thiz, jstring roomId) {
    copyString(env, roomId, room, sizeof(room));
    sendJoin();
}

static void pushMedia(JNIEnv *env, jbyteArray data, const char *head) {
    int len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    sendToMedia(head, bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* Audio and video carry the sender's time on one clock, so the receiver can keep them in sync. */
JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_pushAudio(JNIEnv *env, jobject thiz, jbyteArray data) {
    char head[200];
    snprintf(head, sizeof(head), "A\n%s\n%lld\n", self, nowMicros());
    pushMedia(env, data, head);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDNetHelper_pushVideo(JNIEnv *env, jobject thiz, jbyteArray data, jboolean isKey) {
    char head[200];
    snprintf(head, sizeof(head), "V\n%s\n%lld\n%d\n", self, nowMicros(), isKey ? 1 : 0);
    pushMedia(env, data, head);
}

/* Asks the server for the configuration and hands the answer to onConfig; media go there too. */
JNIEXPORT void JNICALL Java_hd_hdmedia_HDMediaConfigHelper_getConfig(JNIEnv *env, jobject thiz, jstring server) {
    char text[256];
    struct sockaddr_storage addr;
    copyString(env, server, text, sizeof(text));
    if (!parseAddr(text, &addr)) return;
    pthread_mutex_lock(&netLock);
    mediaAddr = addr;
    hasMedia = 1;
    pthread_mutex_unlock(&netLock);
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct timeval timeout = {3, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    sendto(fd, "C\n", 2, 0, (struct sockaddr *) &addr, sizeof(struct sockaddr_in));
    static char answer[MAX_PACKET + 1];
    int len = recv(fd, answer, MAX_PACKET, 0);
    close(fd);
    if (len < 2 || answer[0] != 'C') {
        fprintf(stderr, "hdcodec: no configuration from %s\n", text);
        return;
    }
    answer[len] = 0;
    jstring json = (*env)->NewStringUTF(env, answer + 2);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onConfig", "(Ljava/lang/String;)V"), json);
}

/* The addresses come as "a$$$$b$$$$". */
JNIEXPORT void JNICALL Java_hd_hdmedia_HDPublishHelper_setConfigAddr(JNIEnv *env, jobject thiz, jstring config) {
    startNet(env, thiz, &publishHelper);
    static char text[4096];
    copyString(env, config, text, sizeof(text));
    pthread_mutex_lock(&netLock);
    publishCount = 0;
    for (char *p = text, *next; *p && publishCount < 16; p = next) {
        next = strstr(p, "$$$$");
        if (next) *next = 0, next += 4;
        else next = p + strlen(p);
        if (parseAddr(p, &publishAddrs[publishCount])) publishCount++;
    }
    pthread_mutex_unlock(&netLock);
}

static void sendListen(JNIEnv *env, jobject thiz, jstring rooms) {
    startNet(env, thiz, &publishHelper);
    static char head[4400];
    char text[4096];
    copyString(env, rooms, text, sizeof(text));
    snprintf(head, sizeof(head), "L\n%s\n%s\n", self, text);
    pthread_mutex_lock(&netLock);
    for (int i = 0; i < publishCount; i++) sendPacket(sock, &publishAddrs[i], head, NULL, 0);
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDPublishHelper_setListenRoom(JNIEnv *env, jobject thiz, jstring rooms) {
    sendListen(env, thiz, rooms);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDPublishHelper_clearListen(JNIEnv *env, jobject thiz) {
    sendListen(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_startMetric(JNIEnv *env, jobject thiz, jstring server) {
    char text[256];
    copyString(env, server, text, sizeof(text));
    startNet(env, thiz, NULL);
    pthread_mutex_lock(&netLock);
    hasMetric = parseAddr(text, &metricAddr);
    pthread_mutex_unlock(&netLock);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_stopMetric(JNIEnv *env, jobject thiz) {
    hasMetric = 0;
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_addPoint(JNIEnv *env, jobject thiz, jstring point) {
    const char *json = (*env)->GetStringUTFChars(env, point, NULL);
    pthread_mutex_lock(&netLock);
    if (hasMetric) sendPacket(sock, &metricAddr, "M\n", json, strlen(json));
    pthread_mutex_unlock(&netLock);
    (*env)->ReleaseStringUTFChars(env, point, json);
}

JNIEXPORT void JNICALL Java_hd_hdmedia_HDRoomStatusHelper_checkNetStatus(JNIEnv *env, jobject thiz) {
    char head[200];
    snprintf(head, sizeof(head), "H\n%s\n", self);
    sendToMedia(head, NULL, 0);
}
