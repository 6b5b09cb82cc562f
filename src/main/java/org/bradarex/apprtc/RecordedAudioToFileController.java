/*
 * Receives each recorded audio buffer from the WebRTC audio device module, turns it into a decibel
 * level for an optional listener, and, while recording, appends the raw bytes to a file. The file
 * path comes from the fields given to setData, so setData must run before CreateFile opens the
 * stream, and start must set the running flag before any bytes are written. Writes run on the
 * supplied executor, off the audio callback thread. stop closes the stream and resets the byte
 * count under the shared lock.
 */
package org.bradarex.apprtc;

import android.media.AudioFormat;
import android.os.Environment;
import android.util.Log;

import com.chat.Log2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Implements a SamplesReadyCallback that reports the level of the recorded audio in decibels
 * and writes the recorded samples to an output file.
 */
public class RecordedAudioToFileController implements JavaAudioDeviceModule.SamplesReadyCallback {
  private static final String TAG = "RecordedAudioToFile";

  /**
   * Per-file cap of 58348800 bytes (about 55.6 MiB); once reached, later buffers are dropped until
   * stop resets the count.
   */
  private static final long MAX_FILE_SIZE_IN_BYTES = 58348800L;
  public String pcm_folder;
  public String callid;
  public String role;
  private final ExecutorService executor;
  /**
   * Guards isRunning, the output stream field and the byte-count reset between the audio callback
   * and start/stop.
   */
  private final Object lock = new Object();

  private OutputStream rawAudioFileOutputStream;

  private boolean isRunning;
  private long fileSizeInBytes;
  public DBListener dbListener;

  public interface DBListener {
    void show(int db);
  }

  public RecordedAudioToFileController(ExecutorService executor) {
    Log2.d(TAG, "ctor");
    this.executor = executor;
  }

  public void setDBListener(DBListener dbListener) {
    this.dbListener = dbListener;
  }

  /**
   * Call before CreateFile, which builds the file name from these three values.
   */
  public void setData(String path, String callId, String myRole) {
    pcm_folder = path;
    callid = callId;
    role = myRole;
  }

  /**
   * Only enables writing; no file is opened here, so nothing is saved until CreateFile has set a
   * stream.
   */
  public boolean start() {
    Log2.d(TAG, "start");
    if (!isExternalStorageWritable()) {
      Log2.e(TAG, "Writing to external media is not possible");
      return false;
    }
    synchronized (lock) {
      isRunning = true;
    }
    return true;
  }

  public void check() {
    Log.e("pcm-check", "pcm-check-----isRunning:" + isRunning + "--fileSizeInBytes:" + fileSizeInBytes);
  }

  public void stop() {
    Log2.d(TAG, "stop");
    synchronized (lock) {
      isRunning = false;
      if (rawAudioFileOutputStream != null) {
        try {
          rawAudioFileOutputStream.close();
        } catch (IOException e) {
          Log2.e(TAG, "Failed to close file with saved input audio: " + e);
        }
        // Nulling the field makes write tasks that run after this see no stream and skip the
        // write.
        rawAudioFileOutputStream = null;
      }
      fileSizeInBytes = 0;
    }
  }

  private boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  /**
   * For folder "/x", call id "c1", role "a" and index 2, the path is "/x/c1-a-2.xml". If opening
   * fails, the field keeps its earlier value.
   */
  public void CreateFile(int fileIndex) {
    String filePath = pcm_folder + File.separator + callid + "-" + role + "-" + fileIndex + ".xml";
    File rawAudioFile = new File(filePath);
    try {
      rawAudioFileOutputStream = new FileOutputStream(rawAudioFile);
    } catch (FileNotFoundException e) {
      Log2.e(TAG, "Failed to open audio output file: " + e.getMessage());
    }
    Log2.d(TAG, "Opened file for recording: " + filePath);
  }

  /**
   * Returns the sum of the absolute byte values. For example, {-3, 5} gives 8.
   */
  public int sumOfAbsoluteBytes(byte[] data) {
    int avg = 0;
    byte max = 0;
    byte min = 0;
    for (byte b : data) {
      if (b > max)
        max = b;
      if (b < min)
        min = b;
      avg += Math.abs(b);
    }
    return avg;
  }

  public int calculateDecibels(byte[] pcmData) {
    if (pcmData == null || pcmData.length == 0) {
      return 0;
    }

    long sum = 0;
    int samples = pcmData.length / 2;

    // Little-endian signed 16-bit samples.
    for (int i = 0; i < pcmData.length; i += 2) {
      // Combines a low and a high byte; for example, bytes {0x00, 0x80} give 0x8000 = 32768, which
      // the next step maps to -32768.
      int sample = (pcmData[i + 1] & 0xFF) << 8 | (pcmData[i] & 0xFF);
      if (sample > 32767) {
        sample = sample - 65536;
      }
      sum += sample * sample;
    }

    double mean = (double) sum / samples;
    double rms = Math.sqrt(mean);
    // Uses 0.00002 as the reference against raw sample units; an RMS of 1 gives 20*log10(50000) ≈
    // 94. An all-zero buffer has RMS 0, and log10(0) is negative infinity, which the check below
    // turns into 0.
    double db = 20 * Math.log10(rms / 0.00002);
    if (!Double.isInfinite(db)) {
      return (int) Math.round(db);
    } else {
      return 0; // 如果无穷大，设置为0
    }
  }

  @Override
  public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
    // The level is reported before the format check, so the listener gets a value for every
    // buffer, whatever its encoding.
    int decibels = calculateDecibels(audioSamples.getData());
    if (dbListener != null) {
      dbListener.show(decibels);
    }

    if (audioSamples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
      Log2.e(TAG, "Invalid audio format");
      return;
    }
    synchronized (lock) {
      if (!isRunning)
        return;
      if (rawAudioFileOutputStream == null) {
        fileSizeInBytes = 0;
      }
    }

    executor.execute(() -> {
      // Reads the field once so the null check and the write use the same stream.
      OutputStream outputStream = this.rawAudioFileOutputStream;
      if (outputStream != null) {
        try {
          // The cap is checked before writing, so the final write can push the file past it by up
          // to one buffer.
          if (fileSizeInBytes < MAX_FILE_SIZE_IN_BYTES) {
            outputStream.write(audioSamples.getData());
            fileSizeInBytes += audioSamples.getData().length;
          }
        } catch (IOException e) {
          Log2.e(TAG, "Failed to write audio to file: " + e.getMessage());
        }
      }
    });
  }
}
