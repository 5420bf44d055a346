/*
 * Plays decoded audio on a streaming AudioTrack built with the sample rate, sample format and
 * buffer size that AudioRecorder's probe stored, so a recorder must have been created first. The
 * constructor starts the track, writeAudio feeds it, and stopPlayback stops and releases it.
 */
package com.soltavex.javana.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.opencv.core.Mat;

import com.soltavex.javana.util.log.Logger;

public class AudioPlayer {

    private AudioTrack audioTrack = null;

    public AudioPlayer()
    {
        Logger.debug("JavanaAudioPlayer", " SAMPLE_RATE " + AudioRecorder.sampleRate + " AUDIO_FORMAT " + AudioRecorder.audioFormat + " BUFFER_SIZE " + AudioRecorder.bufferSize);
        audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat, AudioRecorder.bufferSize, AudioTrack.MODE_STREAM);
        // Only a usable track is started.
        if(audioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED)
            audioTrack.play();
    }

    public void stopPlayback()
    {
        Logger.debug("JavanaAudioPlayer"," Track Stopped");
        if(audioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED)
        audioTrack.stop();
        audioTrack.release();
    }

    public void writeAudio(Mat mat,int bufferSize) {
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
            return;
        // bufferSize is a byte count. For example, 2048 bytes become 1024 shorts taken from the
        // start of the Mat's first row.
        short[] samples = new short[bufferSize/2];
        mat.get(0,0,samples);
        // write returns the samples written or a negative code, and only two of those codes are
        // logged.
        int count = audioTrack.write(samples,0,samples.length);
        if(count==AudioTrack.ERROR_BAD_VALUE)
            Logger.debug("JavanaAudioPlayer", " Error  ERROR_BAD_VALUE");
        else if(count==AudioTrack.ERROR_INVALID_OPERATION)
            Logger.debug("JavanaAudioPlayer"," Error  ERROR_INVALID_OPERATION");
    }
}
