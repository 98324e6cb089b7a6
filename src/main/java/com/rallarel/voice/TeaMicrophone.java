/*
 * Captures 48 kHz mono 16-bit PCM from the voice-communication source and hands it out in fixed
 * frames of 1920 samples, which is 40 ms each. start() opens the recorder and enables echo
 * cancellation and noise suppression where the device offers them. poll() is then called
 * repeatedly, reading without blocking into one shared array until it is full. samples() returns
 * that same array. close() releases everything, and start and poll call it on failure.
 */
package com.rallarel.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

public final class TeaMicrophone {
    /**
     * The array is reused for every frame, so a caller must copy it before the next poll
     * overwrites it.
     */
    private final short[] frame = new short[1920];
    private AudioRecord recorder;
    private AudioEffect echo;
    private AudioEffect noise;
    private int count;

    public boolean start() {
        try {
            int minimum = AudioRecord.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) return false;
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, frame.length * 12));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                close();
                return false;
            }
            int session = recorder.getAudioSessionId();
            // Each effect is optional: a failure is only logged, so capture still starts without
            // it.
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echo = AcousticEchoCanceler.create(session);
                    if (echo != null) echo.setEnabled(true);
                }
            } catch (RuntimeException exception) {
                Log.w("TeaVoice", "Echo control unavailable", exception);
            }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noise = NoiseSuppressor.create(session);
                    if (noise != null) noise.setEnabled(true);
                }
            } catch (RuntimeException exception) {
                Log.w("TeaVoice", "Noise suppression unavailable", exception);
            }
            recorder.startRecording();
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) return true;
        } catch (RuntimeException exception) {
            Log.w("TeaVoice", "Voice capture unavailable", exception);
        }
        close();
        return false;
    }

    /** Returns -1 when capture is closed or failed, 0 while the frame is filling, 1 when a full frame is ready. */
    public int poll() {
        if (recorder == null) return -1;
        // count marks how much of the frame is filled, so a short read resumes where the last one
        // stopped and never writes past the end.
        int read = recorder.read(frame, count, frame.length - count, AudioRecord.READ_NON_BLOCKING);
        if (read < 0) {
            close();
            return -1;
        }
        count += read;
        if (count < frame.length) return 0;
        // Resetting here starts the next frame over the one just returned.
        count = 0;
        return 1;
    }

    public short[] samples() {
        return frame;
    }

    public void close() {
        if (echo != null) {
            echo.release();
            echo = null;
        }
        if (noise != null) {
            noise.release();
            noise = null;
        }
        if (recorder != null) {
            // stop is called only while recording, because start may fail before recording begins.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
            recorder.release();
            recorder = null;
        }
        count = 0;
    }
}
