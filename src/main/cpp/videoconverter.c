/* libvideoconverter, VideoConverter's native half over FFmpeg: one session at a time, in static
 * state; every function answers a VideoConverter.StatusCode value. */
#include <jni.h>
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
