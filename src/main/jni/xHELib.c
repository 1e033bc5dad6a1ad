/*
 * libxHELib: the native side of com.velrinix.egil.xhelib.xHEPlayer, over libavcodec.
 * ADTS (transport 2) goes through the "aac" parser and decoder, LOAS (10) through "aac_latm".
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libavcodec/avcodec.h>
#include <libavutil/samplefmt.h>

#define TRANSPORT_ADTS 2
#define TRANSPORT_LOAS 10

typedef struct {
	AVCodecParserContext *parser;
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	int frameSize;
	int bitRate;
	int numTotalBytes;
	int numBadBytes;
} Decoder;

static void decoder_free(Decoder *d) {
	if (d->parser) av_parser_close(d->parser);
	if (d->ctx) avcodec_free_context(&d->ctx);
	if (d->pkt) av_packet_free(&d->pkt);
	if (d->frame) av_frame_free(&d->frame);
	free(d);
}

JNIEXPORT jlong JNICALL Java_com_velrinix_egil_xhelib_xHEPlayer_nativeOpen(JNIEnv *env, jobject self,
		jint transport, jobject info) {
	enum AVCodecID id;
	if (transport == TRANSPORT_ADTS) {
		id = AV_CODEC_ID_AAC;
	} else if (transport == TRANSPORT_LOAS) {
		id = AV_CODEC_ID_AAC_LATM;
	} else {
		return 0;
	}
	const AVCodec *codec = avcodec_find_decoder(id);
	Decoder *d = calloc(1, sizeof(Decoder));
	if (!codec || !d) {
		free(d);
		return 0;
	}
	d->parser = av_parser_init(id);
	d->ctx = avcodec_alloc_context3(codec);
	d->pkt = av_packet_alloc();
	d->frame = av_frame_alloc();
	if (!d->parser || !d->ctx || !d->pkt || !d->frame || avcodec_open2(d->ctx, codec, NULL) < 0) {
		decoder_free(d);
		return 0;
	}
	return (jlong) (intptr_t) d;
}

static int sample_at(const AVFrame *f, int ch, int i) {
	int planar = av_sample_fmt_is_planar(f->format);
	int channels = f->ch_layout.nb_channels;
	const uint8_t *plane = f->extended_data[planar ? ch : 0];
	int idx = planar ? i : i * channels + ch;
	switch (av_get_packed_sample_fmt(f->format)) {
	case AV_SAMPLE_FMT_FLT: {
		float v = ((const float *) plane)[idx] * 32767.0f;
		return v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : (int) v);
	}
	case AV_SAMPLE_FMT_S16:
		return ((const int16_t *) plane)[idx];
	case AV_SAMPLE_FMT_S32:
		return ((const int32_t *) plane)[idx] >> 16;
	default:
		return 0;
	}
}

/* Hands every frame the decoder has ready to the listener as interleaved 16-bit PCM. */
static void play_frames(JNIEnv *env, Decoder *d, jobject listener, jmethodID onPlayFrame) {
	while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
		int channels = d->frame->ch_layout.nb_channels;
		int count = d->frame->nb_samples * channels;
		d->frameSize = d->frame->nb_samples;
		if (count > 0) {
			jshort *pcm = malloc(sizeof(jshort) * count);
			for (int i = 0; i < d->frame->nb_samples; i++) {
				for (int ch = 0; ch < channels; ch++) {
					pcm[i * channels + ch] = (jshort) sample_at(d->frame, ch, i);
				}
			}
			jshortArray samples = (*env)->NewShortArray(env, count);
			(*env)->SetShortArrayRegion(env, samples, 0, count, pcm);
			free(pcm);
			(*env)->CallVoidMethod(env, listener, onPlayFrame, samples, count);
			(*env)->DeleteLocalRef(env, samples);
		}
		av_frame_unref(d->frame);
		if ((*env)->ExceptionCheck(env)) {
			return;
		}
	}
}

JNIEXPORT jlong JNICALL Java_com_velrinix_egil_xhelib_xHEPlayer_nativeDecode(JNIEnv *env, jobject self,
		jobject info, jlong handle, jbyteArray in, jint size, jobject listener) {
	Decoder *d = (Decoder *) (intptr_t) handle;
	if (!d) {
		return -1;
	}
	jclass cls = (*env)->GetObjectClass(env, listener);
	jmethodID onPlayFrame = (*env)->GetMethodID(env, cls, "onPlayFrame", "([SI)V");
	jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
	const uint8_t *data = (const uint8_t *) bytes;
	int left = size;
	jlong result = 0;
	d->numTotalBytes += size;
	while (left > 0 && !(*env)->ExceptionCheck(env)) {
		uint8_t *out = NULL;
		int outSize = 0;
		int used = av_parser_parse2(d->parser, d->ctx, &out, &outSize, data, left,
				AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (used < 0) {
			d->numBadBytes += left;
			result = -1;
			break;
		}
		data += used;
		left -= used;
		if (outSize == 0) {
			continue;
		}
		d->pkt->data = out;
		d->pkt->size = outSize;
		int ret = avcodec_send_packet(d->ctx, d->pkt);
		if (ret < 0 && ret != AVERROR(EAGAIN)) {
			d->numBadBytes += outSize;
			result = -1;
			continue;
		}
		play_frames(env, d, listener, onPlayFrame);
		if (d->frameSize > 0 && d->ctx->sample_rate > 0) {
			d->bitRate = (int) ((int64_t) outSize * 8 * d->ctx->sample_rate / d->frameSize);
		}
	}
	(*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
	return result;
}

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int value) {
	jfieldID f = (*env)->GetFieldID(env, cls, name, "I");
	if (f) {
		(*env)->SetIntField(env, obj, f, value);
	}
}

JNIEXPORT void JNICALL Java_com_velrinix_egil_xhelib_xHEPlayer_nativeInfo(JNIEnv *env, jobject self,
		jobject info, jlong handle) {
	Decoder *d = (Decoder *) (intptr_t) handle;
	if (!d || !info) {
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, info);
	set_int(env, info, cls, "sampleRate", d->ctx->sample_rate);
	set_int(env, info, cls, "frameSize", d->frameSize);
	set_int(env, info, cls, "numChannels", d->ctx->ch_layout.nb_channels);
	set_int(env, info, cls, "bitRate", d->ctx->bit_rate > 0 ? (int) d->ctx->bit_rate : d->bitRate);
	set_int(env, info, cls, "numTotalBytes", d->numTotalBytes);
	set_int(env, info, cls, "numBadBytes", d->numBadBytes);
	/* libavcodec's AAC profiles are the audio object types less one: LC 2, HE 5, HE v2 29 */
	set_int(env, info, cls, "aot", d->ctx->profile >= 0 ? d->ctx->profile + 1 : 0);
}

JNIEXPORT void JNICALL Java_com_velrinix_egil_xhelib_xHEPlayer_nativeClose(JNIEnv *env, jobject self,
		jlong handle) {
	Decoder *d = (Decoder *) (intptr_t) handle;
	if (d) {
		decoder_free(d);
	}
}
