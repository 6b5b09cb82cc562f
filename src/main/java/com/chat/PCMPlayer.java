/*
 * Plays a raw PCM file as 16 kHz mono 16-bit audio on its own thread. init must be called with the
 * file before start; run then streams the file into an AudioTrack buffer by buffer, and stops and
 * closes everything when the file ends.
 */
package com.chat;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PCMPlayer extends Thread {

    FileInputStream inputStream;
    public AudioTrack mAudioTrack;
    protected int mMiniBufferSize;
    protected byte[] mBuffer;
    File file;

    public void init(File file) {

        try {
            inputStream = new FileInputStream(file);
            mMiniBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat
                    .CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat
                    .CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mMiniBufferSize,
                    AudioTrack.MODE_STREAM);
            // The read buffer matches the track's minimum buffer size, so each write hands over at
            // most that many bytes.
            mBuffer = new byte[mMiniBufferSize];
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void run() {

        // init failed: nothing to play
        if (inputStream == null || mAudioTrack == null) return;
        mAudioTrack.play();

        int reader;

        try {
            // In stream mode write blocks until the bytes are queued, which paces the loop to
            // playback; only the count actually read is written, so a short final read plays no
            // leftover bytes.
            while ((reader = inputStream.read(mBuffer)) != -1) {
                try {
                    mAudioTrack.write(mBuffer, 0, reader);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAudioTrack.stop();
        mAudioTrack = null;
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}
