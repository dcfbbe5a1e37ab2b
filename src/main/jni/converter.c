/*
 * The converter behind tmn.mp3converter.ConverterBackendNative: decodes the audio of the input
 * with FFmpeg and encodes it as MP3 with LAME, reporting progress (0..1) through UpdateProgress
 * and polling isAbort(). Returns 0 on success, non-zero on failure or abort.
 */
#include <jni.h>
#include <stdio.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <lame/lame.h>

#define CHUNK 4096

struct job {
	JNIEnv *env;
	jobject self;
	jmethodID progress, is_abort;
	AVCodecContext *dec;
	SwrContext *swr;
	AVFrame *frame, *pcm;
	int channels;
	lame_global_flags *lame;
	FILE *out;
	unsigned char mp3[CHUNK * 5 / 4 + 7200];
};

/* Non-zero when Java asks to abort, or when the call left a Java exception pending. */
static int stopped(struct job *j)
{
	jint abort = (*j->env)->CallIntMethod(j->env, j->self, j->is_abort);
	return abort || (*j->env)->ExceptionCheck(j->env);
}

static int report(struct job *j, float fraction)
{
	(*j->env)->CallVoidMethod(j->env, j->self, j->progress, (jfloat) fraction);
	return (*j->env)->ExceptionCheck(j->env);
}

static int write_mp3(struct job *j, int len)
{
	return len < 0 || fwrite(j->mp3, 1, len, j->out) != (size_t) len;
}

/* Converts a decoded frame to float planar mono or stereo, and encodes it. */
static int encode(struct job *j, AVFrame *in)
{
	AVFrame *pcm = j->pcm;
	int err, done;

	if (in->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
		av_channel_layout_default(&in->ch_layout, in->ch_layout.nb_channels);
	av_channel_layout_default(&pcm->ch_layout, j->channels);
	pcm->format = AV_SAMPLE_FMT_FLTP;
	pcm->sample_rate = in->sample_rate;
	err = swr_convert_frame(j->swr, pcm, in);
	for (done = 0; !err && done < pcm->nb_samples; done += CHUNK) {
		float *left = (float *) pcm->data[0] + done;
		float *right = (float *) pcm->data[j->channels - 1] + done;
		int n = FFMIN(CHUNK, pcm->nb_samples - done);
		err = write_mp3(j, lame_encode_buffer_ieee_float(j->lame, left, right, n, j->mp3, sizeof j->mp3));
	}
	av_frame_unref(pcm);
	return err;
}

/* Sends a packet (NULL drains the decoder) and encodes every frame that comes back. */
static int decode(struct job *j, AVPacket *pkt)
{
	int err = 0;

	if (avcodec_send_packet(j->dec, pkt) < 0)
		return 0; /* a damaged packet is skipped */
	while (!err && avcodec_receive_frame(j->dec, j->frame) >= 0) {
		err = encode(j, j->frame);
		av_frame_unref(j->frame);
	}
	return err;
}

JNIEXPORT jint JNICALL Java_tmn_mp3converter_ConverterBackendNative_convert(JNIEnv *env, jobject self,
		jstring src, jstring out, jint kbps)
{
	struct job j = { env, self };
	const char *src_path = (*env)->GetStringUTFChars(env, src, NULL);
	const char *out_path = (*env)->GetStringUTFChars(env, out, NULL);
	jclass cls = (*env)->GetObjectClass(env, self);
	AVFormatContext *fmt = NULL;
	AVPacket *pkt = av_packet_alloc();
	const AVCodec *codec;
	int err = 1, stream, percent = -1;
	size_t tag;

	j.progress = (*env)->GetMethodID(env, cls, "UpdateProgress", "(F)V");
	j.is_abort = (*env)->GetMethodID(env, cls, "isAbort", "()I");
	j.frame = av_frame_alloc();
	j.pcm = av_frame_alloc();
	j.swr = swr_alloc();
	if (avformat_open_input(&fmt, src_path, NULL, NULL) < 0 || avformat_find_stream_info(fmt, NULL) < 0)
		goto done;
	stream = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
	if (stream < 0)
		goto done;
	j.dec = avcodec_alloc_context3(codec);
	if (avcodec_parameters_to_context(j.dec, fmt->streams[stream]->codecpar) < 0
			|| avcodec_open2(j.dec, codec, NULL) < 0)
		goto done;
	j.channels = FFMIN(j.dec->ch_layout.nb_channels, 2);
	j.lame = lame_init();
	lame_set_in_samplerate(j.lame, j.dec->sample_rate);
	if (j.dec->sample_rate < 16000) /* LAME keeps MP3s below 16 kHz under 128 kbit/s */
		lame_set_out_samplerate(j.lame, 16000);
	lame_set_num_channels(j.lame, j.channels);
	lame_set_brate(j.lame, kbps);
	if (j.channels < 1 || lame_init_params(j.lame) < 0 || stopped(&j) || !(j.out = fopen(out_path, "wb")))
		goto done;

	err = 0;
	while (!err && av_read_frame(fmt, pkt) >= 0) {
		AVStream *st = fmt->streams[pkt->stream_index];
		if (pkt->stream_index == stream) {
			err = decode(&j, pkt);
			if (!err && pkt->pts != AV_NOPTS_VALUE && fmt->duration > 0) {
				int64_t start = st->start_time == AV_NOPTS_VALUE ? 0 : st->start_time;
				int now = 100 * av_rescale_q(pkt->pts - start, st->time_base, AV_TIME_BASE_Q) / fmt->duration;
				if (now > percent && now <= 100) {
					percent = now;
					err = report(&j, now / 100.0f);
				}
			}
		}
		av_packet_unref(pkt);
		if (!err)
			err = stopped(&j);
	}
	if (!err)
		err = decode(&j, NULL) || write_mp3(&j, lame_encode_flush(j.lame, j.mp3, sizeof j.mp3))
				|| report(&j, 1.0f);
	/* The first frame was written as a placeholder for the LAME info tag, which is only known now. */
	tag = err ? 0 : lame_get_lametag_frame(j.lame, j.mp3, sizeof j.mp3);
	if (tag > 0 && tag <= sizeof j.mp3 && fseek(j.out, 0, SEEK_SET) == 0)
		err = fwrite(j.mp3, 1, tag, j.out) != tag;

done:
	if (j.out && fclose(j.out))
		err = 1;
	if (j.lame)
		lame_close(j.lame);
	swr_free(&j.swr);
	av_frame_free(&j.frame);
	av_frame_free(&j.pcm);
	avcodec_free_context(&j.dec);
	avformat_close_input(&fmt);
	av_packet_free(&pkt);
	(*env)->ReleaseStringUTFChars(env, src, src_path);
	(*env)->ReleaseStringUTFChars(env, out, out_path);
	return err;
}
