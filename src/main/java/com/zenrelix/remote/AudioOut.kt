/*
 * Plays raw 16-bit PCM chunks through a single streaming AudioTrack and rebuilds that track only
 * when the sample rate or channel count changes. playPcm16 calls ensure before every write. ensure
 * calls release before it builds a new track, and release can also be called on its own to stop
 * and drop the track. A platform exception leaves the track null or drops the current chunk.
 */
package com.zenrelix.remote

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer

class AudioOut {
    private var track: AudioTrack? = null
    private var rate = 0
    private var channelCount = 0

    fun playPcm16(pcm: ByteArray, off: Int, len: Int, sampleRate: Int, channels: Int) {
        // A non-positive rate, channel count or length drops the chunk without touching the track.
        if (sampleRate <= 0 || channels <= 0 || len <= 0) return
        ensure(sampleRate, channels)
        val audioTrack = track ?: return
        try {
            // The write is non-blocking, so bytes that do not fit in the buffer are dropped rather
            // than stalling the caller.
            audioTrack.write(ByteBuffer.wrap(pcm, off, len), len, AudioTrack.WRITE_NON_BLOCKING)
        } catch (_: Exception) {
        }
    }

    private fun ensure(sampleRate: Int, channels: Int) {
        if (track != null && rate == sampleRate && channelCount == channels) return
        release()
        rate = sampleRate
        channelCount = channels
        // More than two channels still plays as stereo, but the buffer size below uses the raw
        // channel count.
        val chanMask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, chanMask, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least 0.2 s of audio. For example, 48000 Hz stereo gives 48000*2*2/5
        // = 38400 bytes, unless the platform minimum is larger.
        val bufferSize = maxOf(minBuf, sampleRate * channels * 2 / 5)
        try {
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(chanMask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .apply { play() }
        } catch (_: Exception) {
            // A failed build leaves track null, so playPcm16 returns early and the next call tries
            // the build again.
            track = null
        }
    }

    fun release() {
        try { track?.stop() } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        track = null
    }
}
