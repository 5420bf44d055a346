// Encoding and decoding for JavanaNativeInterface with FFmpeg: one encoder and one decoder per
// process. Video is MPEG-4 part 2, audio AAC mono; the container comes from the file name.
#include <jni.h>
#include <mutex>
#include <opencv2/core.hpp>
extern "C" {
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
}

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_soltavex_javana_nativejni_JavanaNativeInterface_##name

// Encoder state; index 0 is video, 1 audio. n counts frames (video) and samples (audio).
static struct {
    AVFormatContext *oc;
    AVCodecContext *c[2];
    AVStream *st[2];
    AVPacket *pkt;
    int64_t n[2];
} en;
// The record thread may still put a frame while another thread finalizes.
static std::mutex enLock;

// Decoder state; index 0 is video, 1 audio.
static struct {
    AVFormatContext *ic;
    AVCodecContext *c[2];
    int idx[2];
    SwsContext *sws;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *f;
    bool eof;
} de;

// Allocates the encoder for stream k; the caller sets it up before addStream(k).
static AVCodecContext *newEncoder(int k, AVCodecID id) {
    return en.c[k] = avcodec_alloc_context3(avcodec_find_encoder(id));
}

// Opens encoder k and adds its stream to the output.
static void addStream(int k) {
    AVCodecContext *c = en.c[k];
    if (en.oc->oformat->flags & AVFMT_GLOBALHEADER) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    avcodec_open2(c, c->codec, nullptr);
    en.st[k] = avformat_new_stream(en.oc, nullptr);
    en.st[k]->time_base = c->time_base;
    avcodec_parameters_from_context(en.st[k]->codecpar, c);
}

// Sends frame f (nullptr flushes) to encoder k and writes the packets it returns.
static void encode(int k, AVFrame *f) {
    avcodec_send_frame(en.c[k], f);
    while (avcodec_receive_packet(en.c[k], en.pkt) == 0) {
        if (k == 0) en.pkt->duration = 1; // one frame; else the mp4 edit list drops the last one
        av_packet_rescale_ts(en.pkt, en.c[k]->time_base, en.st[k]->time_base);
        en.pkt->stream_index = en.st[k]->index;
        av_interleaved_write_frame(en.oc, en.pkt);
    }
}

// 1 while stream k is behind the other in time, else 0 (also with no audio stream).
static int behind(int k) {
    if (!en.c[1]) return 0;
    return av_compare_ts(en.n[k], en.c[k]->time_base, en.n[1 - k], en.c[1 - k]->time_base) < 0;
}

// Opens path with a video stream of width x height at fps and, if sampleRate > 0, mono audio.
JNI(void, InitEncoder)(JNIEnv *env, jclass, jstring path, jint width, jint height, jint fps, jint sampleRate) {
    std::lock_guard<std::mutex> g(enLock);
    const char *p = env->GetStringUTFChars(path, nullptr);
    avformat_alloc_output_context2(&en.oc, nullptr, nullptr, p);
    AVCodecContext *v = newEncoder(0, AV_CODEC_ID_MPEG4);
    v->width = width, v->height = height, v->time_base = {1, fps}, v->framerate = {fps, 1};
    v->pix_fmt = AV_PIX_FMT_YUV420P, v->bit_rate = 4000000, v->gop_size = 12;
    addStream(0);
    if (sampleRate > 0) {
        AVCodecContext *a = newEncoder(1, AV_CODEC_ID_AAC);
        a->sample_fmt = AV_SAMPLE_FMT_FLTP, a->sample_rate = sampleRate, a->time_base = {1, sampleRate};
        a->ch_layout = AV_CHANNEL_LAYOUT_MONO, a->bit_rate = 128000;
        addStream(1);
    }
    avio_open(&en.oc->pb, p, AVIO_FLAG_WRITE);
    avformat_write_header(en.oc, nullptr);
    en.pkt = av_packet_alloc();
    env->ReleaseStringUTFChars(path, p);
}

// Encodes a YV12 Mat (height*3/2 rows x width, CV_8UC1) as the next video frame.
JNI(jint, PutFrame)(JNIEnv *, jclass, jlong addr) {
    std::lock_guard<std::mutex> g(enLock);
    cv::Mat *m = (cv::Mat *)addr;
    if (!en.oc) return 0; // no file open
    if (!m->empty()) {
        AVFrame *f = av_frame_alloc();
        int w = f->width = en.c[0]->width, h = f->height = en.c[0]->height;
        f->format = AV_PIX_FMT_YUV420P;
        f->data[0] = m->data, f->data[1] = m->data + w * h * 5 / 4, f->data[2] = m->data + w * h;
        f->linesize[0] = w, f->linesize[1] = f->linesize[2] = w / 2;
        f->pts = en.n[0]++;
        encode(0, f);
        av_frame_free(&f);
    }
    return behind(0);
}

// Encodes a 1x1024 CV_16SC1 Mat of mono samples as the next audio frame.
JNI(jint, PutAudio)(JNIEnv *, jclass, jlong addr) {
    std::lock_guard<std::mutex> g(enLock);
    cv::Mat *m = (cv::Mat *)addr;
    // No audio stream, no file open, or no samples (a Muxer with no sources): nothing to ask for.
    if (!en.c[1] || m->empty()) return 0;
    cv::Mat fl;
    m->convertTo(fl, CV_32F, 1.0 / 32768);
    AVFrame *f = av_frame_alloc();
    f->format = AV_SAMPLE_FMT_FLTP, f->sample_rate = en.c[1]->sample_rate;
    av_channel_layout_copy(&f->ch_layout, &en.c[1]->ch_layout);
    f->nb_samples = (int)m->total();
    f->data[0] = fl.data;
    f->linesize[0] = f->nb_samples * 4;
    f->pts = en.n[1];
    en.n[1] += f->nb_samples;
    encode(1, f);
    av_frame_free(&f);
    return behind(1);
}

// Flushes both encoders, writes the trailer and closes the file.
JNI(void, FinalizeEncoder)(JNIEnv *, jclass) {
    std::lock_guard<std::mutex> g(enLock);
    for (int k = 0; k < 2; k++)
        if (en.c[k]) encode(k, nullptr), avcodec_free_context(&en.c[k]);
    av_write_trailer(en.oc);
    avio_closep(&en.oc->pb);
    avformat_free_context(en.oc);
    av_packet_free(&en.pkt);
    en = {};
}

// Opens path and a decoder for its best video and audio streams.
JNI(void, InitDecoder)(JNIEnv *env, jclass, jstring path) {
    const char *p = env->GetStringUTFChars(path, nullptr);
    avformat_open_input(&de.ic, p, nullptr, nullptr);
    env->ReleaseStringUTFChars(path, p);
    avformat_find_stream_info(de.ic, nullptr);
    AVMediaType types[2] = {AVMEDIA_TYPE_VIDEO, AVMEDIA_TYPE_AUDIO};
    for (int k = 0; k < 2; k++) {
        const AVCodec *codec;
        de.idx[k] = av_find_best_stream(de.ic, types[k], -1, -1, &codec, 0);
        if (de.idx[k] < 0) continue;
        de.c[k] = avcodec_alloc_context3(codec);
        avcodec_parameters_to_context(de.c[k], de.ic->streams[de.idx[k]]->codecpar);
        avcodec_open2(de.c[k], codec, nullptr);
    }
    de.pkt = av_packet_alloc();
    de.f = av_frame_alloc();
}

// Writes the decoded video frame into m as RGB, at m's size if it has one.
static jint toRgb(cv::Mat *m) {
    AVFrame *f = de.f;
    if (m->empty()) m->create(f->height, f->width, CV_8UC3);
    de.sws = sws_getCachedContext(de.sws, f->width, f->height, (AVPixelFormat)f->format, m->cols, m->rows,
                                  AV_PIX_FMT_RGB24, SWS_BILINEAR, nullptr, nullptr, nullptr);
    uint8_t *d[1] = {m->data};
    int ls[1] = {(int)m->step};
    sws_scale(de.sws, f->data, f->linesize, 0, f->height, d, ls);
    return 0;
}

// Writes up to 1024 decoded samples into m as mono s16; returns their size in bytes.
static jint toS16(cv::Mat *m) {
    AVFrame *f = de.f;
    if (!de.swr) {
        AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
        swr_alloc_set_opts2(&de.swr, &mono, AV_SAMPLE_FMT_S16, f->sample_rate, &f->ch_layout,
                            (AVSampleFormat)f->format, f->sample_rate, 0, nullptr);
        swr_init(de.swr);
    }
    uint8_t *d[1] = {m->data};
    return 2 * swr_convert(de.swr, d, 1024, (const uint8_t **)f->extended_data, f->nb_samples);
}

// Decodes the next frame: video -> 0, audio -> byte count, end of file or no file -> -1.
JNI(jint, GrabFrame)(JNIEnv *, jclass, jlong videoAddr, jlong audioAddr) {
    if (!de.ic) return -1;
    for (;;) {
        for (int k = 0; k < 2; k++)
            if (de.c[k] && avcodec_receive_frame(de.c[k], de.f) == 0)
                return k == 0 ? toRgb((cv::Mat *)videoAddr) : toS16((cv::Mat *)audioAddr);
        if (de.eof) return -1;
        if (av_read_frame(de.ic, de.pkt) < 0) {
            de.eof = true;
            for (int k = 0; k < 2; k++)
                if (de.c[k]) avcodec_send_packet(de.c[k], nullptr);
            continue;
        }
        for (int k = 0; k < 2; k++)
            if (de.c[k] && de.pkt->stream_index == de.idx[k]) avcodec_send_packet(de.c[k], de.pkt);
        av_packet_unref(de.pkt);
    }
}

// Closes the decoders and the file.
JNI(void, FinalizeDecoder)(JNIEnv *, jclass) {
    for (int k = 0; k < 2; k++) avcodec_free_context(&de.c[k]);
    avformat_close_input(&de.ic);
    sws_freeContext(de.sws);
    swr_free(&de.swr);
    av_packet_free(&de.pkt);
    av_frame_free(&de.f);
    de = {};
}
