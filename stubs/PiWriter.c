/* Stand-in for libPiWriter, the native writer behind PiWriterProxy: it keeps the tracks and
 * outputs and hands the muxing on to FFmpeg's libavformat. */
#include <jni.h>
#include <libavcodec/codec_desc.h>
#include <libavformat/avformat.h>
#include <libavutil/time.h>

#define JNI(name, ...) JNIEXPORT jint JNICALL Java_com_pi_piwriterproxy_PiWriterProxy_##name(JNIEnv *e, jobject self, jlong h, ##__VA_ARGS__)
#define W Writer *w = (Writer *)(intptr_t)h; if (!w) return -10008

typedef struct { int id, fps; AVCodecParameters *par; } Track;
typedef struct { const char *fmt; char url[1024], auth[512]; int timeout, block; AVFormatContext *ctx; } Output;
typedef struct { Track t[8]; Output o[8]; int nt, no; char path[1024]; int64_t start, sent, in; } Writer;

/* The muxer of each output type, named after pi_output_type_. */
static const char *TYPES[] = { "rtmp", "flv", "rtsp", "rtsp", "tcp", "mpegts", "rtp", "rtp_mpegts", "srt", "mpegts", "mp4", "mp4" };

static char *str(JNIEnv *e, jstring s, char *buf, size_t size) {
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(buf, size, "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return buf;
}

static void report(JNIEnv *e, jobject self, int r, const char *url) {
    char msg[1200], err[AV_ERROR_MAX_STRING_SIZE] = "";
    if (r < 0) av_strerror(r, err, sizeof err);
    snprintf(msg, sizeof msg, r < 0 ? "%s: %s" : "%s", url, err);
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, self), "notify", "(ILjava/lang/String;)V");
    (*e)->CallVoidMethod(e, self, m, r, (*e)->NewStringUTF(e, msg));
}

static AVCodecParameters *addTrack(JNIEnv *e, Writer *w, int type, int id, int fps, int br, jstring codec, jbyteArray ext, int len) {
    char name[64];
    const AVCodecDescriptor *d = avcodec_descriptor_get_by_name(str(e, codec, name, sizeof name));
    if (!d || w->nt == 8) return NULL;
    AVCodecParameters *p = avcodec_parameters_alloc();
    p->codec_type = type;
    p->codec_id = d->id;
    p->bit_rate = br;
    if (ext && len > 0) {
        p->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
        p->extradata_size = len;
        (*e)->GetByteArrayRegion(e, ext, 0, len, (jbyte *)p->extradata);
    }
    w->t[w->nt++] = (Track){ id, fps, p };
    return p;
}

static int addOut(JNIEnv *e, Writer *w, jstring type, jstring url, int timeout, int block, const char *auth) {
    char ty[64];
    Output o = { NULL, "", "", timeout, block, NULL };
    str(e, type, ty, sizeof ty);
    for (int i = 0; i < 12; i += 2) if (!strncmp(ty, "pi_output_type_", 15) && !strcmp(ty + 15, TYPES[i])) o.fmt = TYPES[i + 1];
    str(e, url, o.url, sizeof o.url);
    if (auth) snprintf(o.auth, sizeof o.auth, "%s@", auth);
    if (!o.fmt || w->no == 8) return -1;
    w->o[w->no++] = o;
    return 0;
}

static void shut(Output *o, int trailer) {
    if (trailer) av_write_trailer(o->ctx);
    if (!(o->ctx->oformat->flags & AVFMT_NOFILE)) avio_closep(&o->ctx->pb);
    avformat_free_context(o->ctx);
    o->ctx = NULL;
}

static int speed(int64_t bytes, int64_t start) {
    int64_t us = av_gettime() - start;
    return start && us > 0 ? (int)(bytes * 1000000 / us) : 0;
}

JNIEXPORT jlong JNICALL Java_com_pi_piwriterproxy_PiWriterProxy_create(JNIEnv *e, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(Writer));
}

JNI(destroy) {
    W;
    for (int i = 0; i < w->nt; i++) avcodec_parameters_free(&w->t[i].par);
    free(w);
    return 0;
}

JNI(addVideoTrackInfo, jint id, jstring codec, jint width, jint height, jint fps, jint br, jbyteArray ext, jint len) {
    W;
    AVCodecParameters *p = addTrack(e, w, AVMEDIA_TYPE_VIDEO, id, fps, br, codec, ext, len);
    if (!p) return -1;
    p->width = width;
    p->height = height;
    return 0;
}

JNI(addAudioTrackInfo, jint id, jstring codec, jint rate, jint channels, jint bits, jint br, jbyteArray ext, jint len) {
    W;
    AVCodecParameters *p = addTrack(e, w, AVMEDIA_TYPE_AUDIO, id, 0, br, codec, ext, len);
    if (!p) return -1;
    p->sample_rate = rate;
    av_channel_layout_default(&p->ch_layout, channels);
    p->bits_per_coded_sample = bits;
    return 0;
}

JNI(addOutput, jstring type, jstring url, jint timeout) {
    W;
    return addOut(e, w, type, url, timeout, 0, NULL);
}

JNI(addOutputWithAuth, jstring type, jstring url, jint timeout, jstring user, jstring password) {
    W;
    char u[256], p[256], auth[512];
    snprintf(auth, sizeof auth, "%s:%s", str(e, user, u, sizeof u), str(e, password, p, sizeof p));
    return addOut(e, w, type, url, timeout, 0, auth);
}

JNI(addOutputFile, jstring type, jstring name, jint block) {
    W;
    return addOut(e, w, type, name, 0, block, NULL);
}

JNI(setOutputPath, jstring path) {
    W;
    str(e, path, w->path, sizeof w->path);
    return 0;
}

static int openOutput(Writer *w, Output *o) {
    char url[2600];
    AVDictionary *opt = NULL;
    const char *fmt = o->fmt, *host = strstr(o->url, "://");
    /* The credentials go into the URL, where FFmpeg's clients take them from. */
    if (host) snprintf(url, sizeof url, "%.*s%s%s", (int)(host + 3 - o->url), o->url, o->auth, host + 3);
    else snprintf(url, sizeof url, "%s", o->url);
    if (!strcmp(fmt, "mp4")) {
        /* A file in the output folder; with a block duration, numbered files of that many seconds. */
        const char *dot = strrchr(o->url, '.');
        int stem = dot ? (int)(dot - o->url) : (int)strlen(o->url);
        snprintf(url, sizeof url, "%s/%.*s%s%s", w->path, stem, o->url, o->block > 0 ? "%03d" : "", o->url + stem);
        if (o->block > 0) {
            fmt = "segment";
            av_dict_set(&opt, "segment_format", "mp4", 0);
            av_dict_set_int(&opt, "segment_time", o->block, 0);
            av_dict_set(&opt, "reset_timestamps", "1", 0);
        }
    }
    /* In microseconds; the RTSP muxer takes its own option for it. */
    if (o->timeout > 0) av_dict_set_int(&opt, strcmp(fmt, "rtsp") ? "rw_timeout" : "timeout", o->timeout * 1000LL, 0);
    int r = avformat_alloc_output_context2(&o->ctx, NULL, fmt, url);
    for (int i = 0; r >= 0 && i < w->nt; i++) {
        AVStream *st = avformat_new_stream(o->ctx, NULL);
        avcodec_parameters_copy(st->codecpar, w->t[i].par);
        st->time_base = (AVRational){ 1, 1000000 };
        if (w->t[i].fps > 0) st->avg_frame_rate = (AVRational){ w->t[i].fps, 1 };
    }
    if (r >= 0 && !(o->ctx->oformat->flags & AVFMT_NOFILE))
        r = avio_open2(&o->ctx->pb, url, AVIO_FLAG_WRITE, NULL, &opt);
    if (r >= 0) r = avformat_write_header(o->ctx, &opt);
    av_dict_free(&opt);
    if (r < 0 && o->ctx) shut(o, 0);
    return r < 0 ? r : 0;
}

JNI(open) {
    W;
    int result = 0;
    for (int i = 0; i < w->no; i++) {
        int r = openOutput(w, &w->o[i]);
        report(e, self, r, w->o[i].url);
        if (r < 0) result = r;
    }
    w->start = av_gettime();
    w->sent = w->in = 0;
    return result;
}

JNI(write, jint type, jint id, jbyteArray data, jint len, jlong pts, jboolean key) {
    W;
    int s = 0, result = 0;
    while (s < w->nt && w->t[s].id != id) s++;
    if (s == w->nt) return -1;
    w->in += len;
    AVPacket *pkt = av_packet_alloc();
    av_new_packet(pkt, len);
    (*e)->GetByteArrayRegion(e, data, 0, len, (jbyte *)pkt->data);
    pkt->stream_index = s;
    pkt->flags = key ? AV_PKT_FLAG_KEY : 0;
    for (int i = 0; i < w->no; i++) {
        Output *o = &w->o[i];
        if (!o->ctx) continue;
        /* A reference of its own for each output, since the muxer may take it. */
        AVPacket *p = av_packet_clone(pkt);
        p->pts = p->dts = av_rescale_q(pts, (AVRational){ 1, 1000000 }, o->ctx->streams[s]->time_base);
        int r = av_write_frame(o->ctx, p);
        av_packet_free(&p);
        if (r < 0) report(e, self, result = r, o->url);
        else w->sent += len;
    }
    av_packet_free(&pkt);
    return result;
}

JNI(getSendSpeed) {
    W;
    return speed(w->sent, w->start);
}

JNI(getInInQueueSpeed) {
    W;
    return speed(w->in, w->start);
}

JNI(close) {
    W;
    for (int i = 0; i < w->no; i++) if (w->o[i].ctx) shut(&w->o[i], 1);
    w->start = 0;
    return 0;
}
