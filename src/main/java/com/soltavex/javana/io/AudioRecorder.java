/*
 * Opens the microphone by probing sample rates from 44100 down to 8000 Hz, trying 16-bit before
 * 8-bit, and keeps the first AudioRecord that initializes. The chosen rate, format, channel and
 * minimum buffer size go into public static fields that AudioPlayer and JavanaBase read. The
 * recorder is static as well, so every instance shares it. stopRecording releases it, and
 * startRecording probes again when it is gone.
 */
package com.soltavex.javana.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import com.soltavex.javana.util.log.Logger;

public class AudioRecorder {

    private static int[] sampleRates = new int[]{44100, 22050, 11025, 8000};

    public static int sampleRate;
    public static int channelConfig;
    public static int audioFormat;
    public static int bufferSize;

    private static AudioRecord recorder;
    private int minBufferSize = 0;
    private Mat audioMat = null;

    public AudioRecorder() {
        initRecorder();
        audioMat = new Mat(1, 1024, CvType.CV_16SC1);
        Logger.debug("tag", "audio size = " + audioMat.total());
    }

    private void initRecorder() {
        for (int rate : sampleRates) {
            for (short encoding : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channel : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_MONO}) {
                    try {
                        // An unsupported combination makes getMinBufferSize return
                        // ERROR_BAD_VALUE. Such a combination is skipped without building a
                        // recorder.
                        minBufferSize = AudioRecord.getMinBufferSize(rate, channel, encoding);
                        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE)
                            continue;
                        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT
                                , rate, channel, encoding, minBufferSize);
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            sampleRate = rate;
                            bufferSize = minBufferSize;
                            audioFormat = encoding;
                            channelConfig = channel;
                            Logger.debug("Audio", "sample rate = " + sampleRate);
                            return;
                        }
                        // A recorder that failed to initialize is released before the next try. If
                        // no combination works, the static fields keep their earlier values.
                        recorder.release();
                    } catch (Exception e) {
                        Logger.error("Audio", "Erorr Init Audio REcorder e = " + e.getMessage());
                    }
                }
            }
        }

    }

    public int read(short[] buffer, int offset, int bufferSize) {
        return recorder.read(buffer, 0, bufferSize);
    }

    public void startRecording() {
        Logger.debug("Audio", "startRecording");
        if (recorder == null) {
            Logger.debug("Audio", "startRecording but mAudioRecord = null");
            initRecorder();
        }
        // An uninitialized recorder is released and probed again.
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            recorder = null;
            initRecorder();
        }

        try {
            // Exceptions from startRecording are swallowed, so a failure to start shows only as
            // failed reads.
            recorder.startRecording();
        } catch (Exception e) {

        }
    }

    public void stopRecording() {
        Logger.debug("Audio", "stopRecording");
        try {
            // Setting recorder to null makes the next startRecording probe again. Any exception
            // here, including one from a null recorder, is swallowed.
            recorder.stop();
            recorder.release();
            recorder = null;
        } catch (Exception e) {

        }
    }
}
