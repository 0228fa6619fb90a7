/* libvideoconverter, VideoConverter's native half over FFmpeg: one session at a time, in static
 * state; every function answers a VideoConverter.StatusCode value. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* Memory order of a frame's pixels: Android's ARGB_8888 bitmap memory is R,G,B,A. */
#ifndef FRAME_PIX_FMT
#define FRAME_PIX_FMT AV_PIX_FMT_RGBA
#endif
#define RATE 44100
#define PATH 4096
#define FN(name) JNICALL Java_tw_com_evleno_videoconverter_VideoConverter_##name

enum {
    CT_SUCCESS = 0, CT_INVALID_PARAMETERS = -1001, CT_FRAME_SIZE_ERROR = -1002, CT_DECODER_NOT_FOUND = -1003,
    CT_ENCODER_NOT_FOUND = -1004, CT_ALLOC_OUTPUT_CTX_ERROR = -1005, CT_INVALID_DIMENSION = -1006,
    CT_GET_YUV_SWS_CTX_ERROR = -1007, CT_ALLOC_STREAM_ERROR = -1008, CT_OPEN_VIDEO_CODEC_ERROR = -1010,
    CT_ALLOC_VIDEO_FRAME_ERROR = -1011, CT_ENCODE_VIDEO_FRAME_ERROR = -1013, CT_WRITE_VIDEO_FRAME_ERROR = -1014,
    CT_END_OF_FILE = -2001, CT_OPEN_OUTPUT_FILE_ERROR = -2002, CT_WRITE_HEADER_ERROR = -2003,
    CT_WRITE_TAILER_ERROR = -2004, CT_FRAME_NOT_FOUND = -3001, CT_INIT_FIFO_ERROR = -4000, CT_WRITE_FIFO_ERROR = -4002
};

static AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;

/* The session: the MP4 being written and its sound source, the audio file or the microphone. */
static AVFormatContext *out, *in;
static AVCodecContext *venc, *aenc, *adec;
static AVStream *vst, *ast;
static struct SwsContext *sws;
static SwrContext *swr;
static AVAudioFifo *fifo, *sound;
static AVFrame *vframe, *aframe, *dframe;
static AVPacket *pkt;
static int width, height, fps, shortest, ain, eof;
static int64_t apts;
static char path[PATH];

/* The microphone: a thread reading android.media.AudioRecord into mic. */
static AVAudioFifo *mic;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static volatile int recording;
static JavaVM *vm;
static jobject recorder;
static jmethodID readId;
static int micShorts;

static void text(JNIEnv *env, jstring s, char *buf) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, PATH, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static jobject field(JNIEnv *env, jclass c, const char *name) {
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, name, "Ljava/lang/String;"));
}

static void close_session(void) {
    if (out && out->pb) avio_closep(&out->pb);
    avformat_free_context(out);
    out = NULL;
    avformat_close_input(&in);
    avcodec_free_context(&venc);
    avcodec_free_context(&aenc);
    avcodec_free_context(&adec);
    sws_freeContext(sws);
    sws = NULL;
    swr_free(&swr);
    av_audio_fifo_free(fifo);
    fifo = sound = NULL;
    av_frame_free(&vframe);
    av_frame_free(&aframe);
    av_frame_free(&dframe);
    av_packet_free(&pkt);
}

/* Opens a file and its best stream of the type, with a decoder when dec is given. */
static int open_input(AVFormatContext **ic, const char *file, const AVInputFormat *format, int type, AVCodecContext **dec) {
    const AVCodec *codec;
    int i;
    if (avformat_open_input(ic, file, format, NULL) < 0
        || avformat_find_stream_info(*ic, NULL) < 0)
        return CT_INVALID_PARAMETERS;
    if ((i = av_find_best_stream(*ic, type, -1, -1, dec ? &codec : NULL, 0)) < 0
        || (dec && (!(*dec = avcodec_alloc_context3(codec))
            || avcodec_parameters_to_context(*dec, (*ic)->streams[i]->codecpar) < 0 || avcodec_open2(*dec, codec, NULL) < 0)))
        return CT_DECODER_NOT_FOUND;
    return i;
}

/* Sends f (NULL flushes) to encoder c and writes its packets to stream st. */
static int encode(AVCodecContext *c, AVStream *st, AVFrame *f) {
    int r = avcodec_send_frame(c, f);
    while (r >= 0 && (r = avcodec_receive_packet(c, pkt)) >= 0) {
        if (c == venc) pkt->duration = 1; /* one picture lasts 1/fps: else the MP4 cuts the last */
        av_packet_rescale_ts(pkt, c->time_base, st->time_base);
        pkt->stream_index = st->index;
        if (av_interleaved_write_frame(out, pkt) < 0) return CT_WRITE_VIDEO_FRAME_ERROR;
    }
    return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? CT_SUCCESS : CT_ENCODE_VIDEO_FRAME_ERROR;
}

/* Opens encoder c, gives it a stream of the output and a frame to fill. */
static int add_stream(AVCodecContext *c, const AVCodec *codec, AVStream **st, AVFrame **f) {
    if (out->oformat->flags & AVFMT_GLOBALHEADER) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(c, codec, NULL) < 0) return CT_OPEN_VIDEO_CODEC_ERROR;
    if (!(*st = avformat_new_stream(out, NULL)) || avcodec_parameters_from_context((*st)->codecpar, c) < 0)
        return CT_ALLOC_STREAM_ERROR;
    if (!(*f = av_frame_alloc())) return CT_ALLOC_VIDEO_FRAME_ERROR;
    (*f)->format = c->codec_type == AVMEDIA_TYPE_VIDEO ? c->pix_fmt : c->sample_fmt;
    (*f)->width = c->width;
    (*f)->height = c->height;
    (*f)->nb_samples = c->frame_size;
    av_channel_layout_copy(&(*f)->ch_layout, &c->ch_layout);
    return av_frame_get_buffer(*f, 0) < 0 ? CT_ALLOC_VIDEO_FRAME_ERROR : CT_SUCCESS;
}

static int open_session(const char *audio) {
    const AVCodec *vc = avcodec_find_encoder_by_name("libx264"), *ac = avcodec_find_encoder(AV_CODEC_ID_AAC);
    int r;
    if (!vc) vc = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    if (!(pkt = av_packet_alloc()) || !(dframe = av_frame_alloc()) || !(venc = avcodec_alloc_context3(vc))
        || avformat_alloc_output_context2(&out, NULL, "mp4", path) < 0)
        return CT_ALLOC_OUTPUT_CTX_ERROR;
    venc->width = width;
    venc->height = height;
    venc->pix_fmt = AV_PIX_FMT_YUV420P;
    venc->time_base = (AVRational){1, fps};
    venc->framerate = (AVRational){fps, 1};
    if ((r = add_stream(venc, vc, &vst, &vframe)) < 0) return r;

    if (*audio) {
        if ((ain = open_input(&in, audio, NULL, AVMEDIA_TYPE_AUDIO, &adec)) < 0) return ain;
        if (swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_FLTP, RATE, &adec->ch_layout, adec->sample_fmt,
                adec->sample_rate, 0, NULL) < 0 || swr_init(swr) < 0
            || !(sound = fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_FLTP, 2, 1)))
            return CT_INIT_FIFO_ERROR;
    } else if (recording) {
        pthread_mutex_lock(&lock);
        av_audio_fifo_reset(sound = mic);
        pthread_mutex_unlock(&lock);
    }
    if (sound) {
        if (!ac || !(aenc = avcodec_alloc_context3(ac))) return CT_ENCODER_NOT_FOUND;
        aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
        aenc->sample_rate = RATE;
        aenc->time_base = (AVRational){1, RATE};
        av_channel_layout_copy(&aenc->ch_layout, &stereo);
        if ((r = add_stream(aenc, ac, &ast, &aframe)) < 0) return r;
    }
    if (avio_open(&out->pb, path, AVIO_FLAG_WRITE) < 0) return CT_OPEN_OUTPUT_FILE_ERROR;
    return avformat_write_header(out, NULL) < 0 ? CT_WRITE_HEADER_ERROR : CT_SUCCESS;
}

/* Decodes the audio file into fifo until it holds n samples, or answers CT_END_OF_FILE. */
static int fill(int n) {
    while (av_audio_fifo_size(fifo) < n) {
        int r = avcodec_receive_frame(adec, dframe);
        if (r == AVERROR(EAGAIN)) {
            if (av_read_frame(in, pkt) < 0) avcodec_send_packet(adec, NULL);
            else if (pkt->stream_index == ain) avcodec_send_packet(adec, pkt);
            av_packet_unref(pkt);
        } else if (r < 0) {
            return CT_END_OF_FILE;
        } else {
            uint8_t *buf[2];
            int m = swr_get_out_samples(swr, dframe->nb_samples);
            if (av_samples_alloc(buf, NULL, 2, m, AV_SAMPLE_FMT_FLTP, 0) < 0) return CT_WRITE_FIFO_ERROR;
            m = swr_convert(swr, buf, m, (const uint8_t **)dframe->extended_data, dframe->nb_samples);
            r = m < 0 || av_audio_fifo_write(fifo, (void **)buf, m) < m;
            av_freep(&buf[0]);
            if (r) return CT_WRITE_FIFO_ERROR;
        }
    }
    return CT_SUCCESS;
}

/* Encodes the sound, in whole AAC frames, up to sample upto (all there is when negative). */
static int encode_sound(int64_t upto) {
    int n = aenc ? aenc->frame_size : 0, r = CT_SUCCESS, got = n;
    while (got && r >= 0 && (upto < 0 || apts + n <= upto) && (!in || (r = fill(n)) >= 0)) {
        pthread_mutex_lock(&lock);
        got = av_audio_fifo_size(sound) >= n && av_frame_make_writable(aframe) >= 0
              && av_audio_fifo_read(sound, (void **)aframe->data, n) == n;
        pthread_mutex_unlock(&lock);
        if (got) {
            aframe->pts = apts;
            apts += n;
            r = encode(aenc, ast, aframe);
        }
    }
    eof |= r == CT_END_OF_FILE;
    return eof && r >= 0 ? CT_END_OF_FILE : r;
}

/* Encodes a picture, scaled to the session's size, at pts = index, then the sound up to its end. */
static int encode_picture(uint8_t *const data[], const int linesize[], int format, int w, int h, int index) {
    int r;
    if (eof && shortest) return CT_END_OF_FILE;
    if (!(sws = sws_getCachedContext(sws, w, h, format, width, height, AV_PIX_FMT_YUV420P, SWS_BICUBIC, NULL, NULL, NULL)))
        return CT_GET_YUV_SWS_CTX_ERROR;
    if (av_frame_make_writable(vframe) < 0) return CT_ALLOC_VIDEO_FRAME_ERROR;
    sws_scale(sws, (const uint8_t *const *)data, linesize, 0, h, vframe->data, vframe->linesize);
    vframe->pts = index;
    return (r = encode(venc, vst, vframe)) < 0 ? r : encode_sound((index + 1LL) * RATE / fps);
}

JNIEXPORT jint FN(finishVideoConverter)(JNIEnv *env, jclass cls) {
    int r;
    if (!out) return CT_WRITE_TAILER_ERROR;
    r = shortest ? CT_SUCCESS : encode_sound(-1);
    if (r == CT_END_OF_FILE) r = CT_SUCCESS;
    if (r >= 0) r = encode(venc, vst, NULL);
    if (r >= 0 && aenc) r = encode(aenc, ast, NULL);
    if (av_write_trailer(out) < 0 && r >= 0) r = CT_WRITE_TAILER_ERROR;
    close_session();
    return r;
}

JNIEXPORT jint FN(initVideoConverter)(JNIEnv *env, jclass cls, jstring output, jstring audioFile, jint w, jint h,
        jint rate, jboolean shortestClipEnable) {
    char audio[PATH];
    int r;
    close_session();
    text(env, output, path);
    text(env, audioFile, audio);
    if (rate <= 0) return CT_INVALID_PARAMETERS;
    if (w <= 0 || h <= 0 || w % 2 || h % 2) return CT_INVALID_DIMENSION;
    width = w;
    height = h;
    fps = rate;
    shortest = shortestClipEnable;
    eof = apts = 0;
    if ((r = open_session(audio)) < 0) close_session();
    return r;
}

JNIEXPORT jint FN(encodeVideo)(JNIEnv *env, jclass cls, jobject bitmap, jint index, jint audioChannel) {
    uint8_t *data[4] = {(*env)->GetDirectBufferAddress(env, bitmap)};
    int linesize[4] = {width * 4};
    if (!out) return CT_INVALID_PARAMETERS;
    if ((*env)->GetDirectBufferCapacity(env, bitmap) != (jlong)width * height * 4) return CT_FRAME_SIZE_ERROR;
    return encode_picture(data, linesize, FRAME_PIX_FMT, width, height, index);
}

/* Encodes the PNGs that savePNGDataToAppDir saved, finishes, then tells Java. */
JNIEXPORT jint FN(encodeImageFromPipe)(JNIEnv *env, jclass cls) {
    jclass consts = (*env)->FindClass(env, "tw/com/evleno/videoconverter/Consts");
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    char folder[PATH], name[PATH], pattern[2 * PATH];
    AVFormatContext *ic = NULL;
    AVCodecContext *dec = NULL;
    int r = CT_FRAME_NOT_FOUND, n = 0, e;
    text(env, field(env, consts, "outputFolder"), folder);
    text(env, field(env, consts, "imgForamt"), name);
    snprintf(pattern, sizeof pattern, "%s/%s", folder, name);
    if (out && open_input(&ic, pattern, av_find_input_format("image2"), AVMEDIA_TYPE_VIDEO, &dec) >= 0) r = CT_SUCCESS;
    /* encode_picture is done with a picture before it uses the session's pkt and dframe */
    while (r >= 0 && av_read_frame(ic, pkt) >= 0) {
        avcodec_send_packet(dec, pkt);
        av_packet_unref(pkt);
        while (r >= 0 && avcodec_receive_frame(dec, dframe) >= 0)
            if ((e = encode_picture(dframe->data, dframe->linesize, dframe->format, dframe->width, dframe->height, n++))
                != CT_END_OF_FILE)
                r = e;
    }
    avcodec_free_context(&dec);
    avformat_close_input(&ic);
    e = Java_tw_com_evleno_videoconverter_VideoConverter_finishVideoConverter(env, cls);
    if (r >= 0 && (r = e) >= 0)
        (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "saveToCameraRollFromJNI",
                "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, path));
    (*env)->CallVoidMethod(env, (*env)->AllocObject(env, cls), (*env)->GetMethodID(env, cls, "callbackFromJNI",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Integer;)V"), field(env, consts, "obj"),
            field(env, consts, "method"), (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), r));
    return r;
}

static int next_packet(AVFormatContext *ic, int stream, AVPacket *p) {
    while (av_read_frame(ic, p) >= 0) {
        if (p->stream_index == stream) return 1;
        av_packet_unref(p);
    }
    return 0;
}

/* Copies the first video stream of videoFile and the first audio stream of audioFile into output. */
JNIEXPORT jint FN(mixing)(JNIEnv *env, jclass cls, jstring videoFile, jstring audioFile, jstring output,
        jboolean shortestClipEnable) {
    char name[3][PATH];
    AVFormatContext *ic[2] = {NULL, NULL}, *oc = NULL;
    AVPacket *p[2] = {av_packet_alloc(), av_packet_alloc()};
    AVStream *st;
    AVRational tb[2];
    int idx[2], live[2], i, r;
    text(env, videoFile, name[0]);
    text(env, audioFile, name[1]);
    text(env, output, name[2]);
    r = avformat_alloc_output_context2(&oc, NULL, "mp4", name[2]) < 0 ? CT_ALLOC_OUTPUT_CTX_ERROR : CT_SUCCESS;
    for (i = 0; i < 2 && r == CT_SUCCESS; i++) {
        if ((r = idx[i] = open_input(&ic[i], name[i], NULL, i ? AVMEDIA_TYPE_AUDIO : AVMEDIA_TYPE_VIDEO, NULL)) < 0) break;
        tb[i] = ic[i]->streams[idx[i]]->time_base;
        r = (st = avformat_new_stream(oc, NULL)) && avcodec_parameters_copy(st->codecpar, ic[i]->streams[idx[i]]->codecpar) >= 0
            ? CT_SUCCESS : CT_ALLOC_STREAM_ERROR;
        if (st) st->codecpar->codec_tag = 0;
    }
    if (r == CT_SUCCESS && avio_open(&oc->pb, name[2], AVIO_FLAG_WRITE) < 0) r = CT_OPEN_OUTPUT_FILE_ERROR;
    if (r == CT_SUCCESS && avformat_write_header(oc, NULL) < 0) r = CT_WRITE_HEADER_ERROR;
    if (r == CT_SUCCESS) {
        for (i = 0; i < 2; i++) live[i] = next_packet(ic[i], idx[i], p[i]);
        /* The earlier packet goes first; with shortest, the first input to end ends both. */
        while (shortestClipEnable ? live[0] && live[1] : live[0] || live[1]) {
            i = !live[0] || (live[1] && av_compare_ts(p[1]->dts, tb[1], p[0]->dts, tb[0]) < 0);
            av_packet_rescale_ts(p[i], tb[i], oc->streams[i]->time_base);
            p[i]->stream_index = i;
            p[i]->pos = -1;
            if (av_interleaved_write_frame(oc, p[i]) < 0) {
                r = CT_WRITE_VIDEO_FRAME_ERROR;
                break;
            }
            live[i] = next_packet(ic[i], idx[i], p[i]);
        }
        if (av_write_trailer(oc) < 0 && r == CT_SUCCESS) r = CT_WRITE_TAILER_ERROR;
    }
    if (oc && oc->pb) avio_closep(&oc->pb);
    avformat_free_context(oc);
    for (i = 0; i < 2; i++) {
        avformat_close_input(&ic[i]);
        av_packet_free(&p[i]);
    }
    return r;
}

/* Reads 16-bit stereo from the recorder into mic, as planar floats. */
static void *read_mic(void *arg) {
    JNIEnv *env;
    jshortArray array;
    float *planes[2];
    int n, i;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    array = (*env)->NewShortArray(env, micShorts);
    planes[1] = (planes[0] = malloc(micShorts * sizeof(float))) + micShorts / 2;
    while (recording && (n = (*env)->CallIntMethod(env, recorder, readId, array, 0, micShorts) / 2) >= 0) {
        jshort *pcm = (*env)->GetShortArrayElements(env, array, NULL);
        for (i = 0; i < 2 * n; i++) planes[i % 2][i / 2] = pcm[i] / 32768.0f;
        (*env)->ReleaseShortArrayElements(env, array, pcm, JNI_ABORT);
        pthread_mutex_lock(&lock);
        av_audio_fifo_write(mic, (void **)planes, n);
        pthread_mutex_unlock(&lock);
    }
    free(planes[0]);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint FN(startRecordFromMic)(JNIEnv *env, jclass cls, jint bufferSizeInBytes) {
    jclass k = (*env)->FindClass(env, "android/media/AudioRecord");
    jobject rec;
    if (recording) return CT_INVALID_PARAMETERS;
    if (!mic && !(mic = av_audio_fifo_alloc(AV_SAMPLE_FMT_FLTP, 2, 1))) return CT_INIT_FIFO_ERROR;
    /* MIC, 44100 Hz, CHANNEL_IN_STEREO, ENCODING_PCM_16BIT */
    rec = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "(IIIII)V"), 1, RATE, 12, 2, bufferSizeInBytes);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, rec, (*env)->GetMethodID(env, k, "startRecording", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return CT_INVALID_PARAMETERS;
    }
    (*env)->GetJavaVM(env, &vm);
    readId = (*env)->GetMethodID(env, k, "read", "([SII)I");
    recorder = (*env)->NewGlobalRef(env, rec);
    micShorts = bufferSizeInBytes / 2;
    recording = 1;
    pthread_create(&reader, NULL, read_mic, NULL);
    return CT_SUCCESS;
}

JNIEXPORT jint FN(stopRecordFromMic)(JNIEnv *env, jclass cls) {
    jclass k;
    if (!recording) return CT_INVALID_PARAMETERS;
    k = (*env)->GetObjectClass(env, recorder);
    recording = 0;
    (*env)->CallVoidMethod(env, recorder, (*env)->GetMethodID(env, k, "stop", "()V"));
    pthread_join(reader, NULL);
    (*env)->CallVoidMethod(env, recorder, (*env)->GetMethodID(env, k, "release", "()V"));
    (*env)->DeleteGlobalRef(env, recorder);
    return CT_SUCCESS;
}
