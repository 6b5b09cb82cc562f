/*
 * Records microphone audio as 16 kHz, 16-bit mono PCM on a background thread that streams it into
 * pcmPath. On stop it wraps that raw data in a 44-byte WAV header written to wavPath. setPath must
 * come before start. stop blocks until the capture thread has finished and closed the PCM file
 * before converting it, so the WAV is complete once stop returns; the recording flag is the only
 * signal between the caller and that thread.
 */
package com.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tools.MyLog;

/**
 * Records the microphone as 16 kHz 16-bit mono pcm into pcmPath. stop() ends the recording and
 * has written it as a WAV file to wavPath when it returns.
 */
public class VoiceRecord {

    /**
     * At 2 bytes a sample this is 32000 bytes of audio a second.
     */
    static final int RATE = 16000;

    Context context;
    String pcmPath, wavPath;
    AudioRecord audioRecord;
    Thread thread;
    /**
     * Volatile so the capture thread sees stop() clear it without a lock.
     */
    volatile boolean recording = false;

    public VoiceRecord(Context context) {
        this.context = context;
    }

    public void setPath(String pcmPath, String wavPath) {
        this.pcmPath = pcmPath;
        this.wavPath = wavPath;
    }

    public void start() {
        // 3200 bytes is 100 ms at 32000 bytes a second; a larger device minimum takes precedence.
        final int size = Math.max(3200, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        audioRecord.startRecording();
        recording = true;
        thread = new Thread() {
            public void run() {
                try {
                    FileOutputStream out = new FileOutputStream(pcmPath);
                    byte[] buffer = new byte[size];
                    //VoiceActivity 录满300秒自动停止，文件不会超过这个长度
                    long left = RATE * 2L * 301;
                    // 32000 bytes a second for 301 seconds is 9,632,000 bytes, so the loop ends on
                    // its own even if recording stays true.
                    while (recording && left > 0) {
                        int n = audioRecord.read(buffer, 0, size);
                        // A read returning 0 or a negative error code writes nothing and does not
                        // count against the limit.
                        if (n > 0) {
                            out.write(buffer, 0, n);
                            left -= n;
                        }
                    }
                    out.close();
                } catch (IOException e) {
                    MyLog.show("录音错误：" + e.toString());
                }
            }
        };
        thread.start();
    }

    public void stop() {
        // Returns at once when stop comes without a start, or comes again after the first stop
        // released the recorder.
        if (audioRecord == null) return;
        recording = false;
        try {
            // Joining before stop and release keeps the thread from reading a released recorder
            // and makes sure the PCM file is closed before Wav reads it.
            thread.join();
        } catch (InterruptedException e) {
            MyLog.show(e.toString());
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        try {
            Wav();
        } catch (IOException e) {
            MyLog.show("转换wav错误：" + e.toString());
        }
    }

    //pcm加上44字节的wav头
    void Wav() throws IOException {
        // The capture cap keeps the file under about 9.7 MB, so its length fits in an int.
        int len = (int) new File(pcmPath).length();
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the data plus the 36 remaining header bytes: 10 s of audio is 320000
        // bytes, giving 320036.
        head.put("RIFF".getBytes()).putInt(len + 36).put("WAVE".getBytes());
        // A 16-byte fmt chunk, format 1 for integer PCM, and one channel.
        head.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // A byte rate of 32000 and a block align of 2 follow from one 16-bit channel at 16000
        // samples a second.
        head.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        head.put("data".getBytes()).putInt(len);
        FileOutputStream out = new FileOutputStream(wavPath);
        out.write(head.array());
        FileInputStream in = new FileInputStream(pcmPath);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
