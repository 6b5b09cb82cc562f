// Stands in for the device's microphone and audio decoder, which Robolectric lacks (a shadow of MediaRecorder).
package device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the phone's microphone and audio decoder, which Robolectric lacks: its MediaRecorder writes no
 * file and its MediaPlayer knows no media. Here a recorder that stops leaves at its output path an AMR-NB file of
 * silence as long as it ran (50 frames a second), and {@link #decoder()} lets MediaPlayer open such a file, or an
 * MP3 such as the app's raw sounds (by path, descriptor, URL or android.resource:// address), with the length its
 * frames give. Registered in robolectric.properties; RunApp.start()
 * installs the decoder.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    static final byte[] AMR = "#!AMR\n".getBytes(StandardCharsets.ISO_8859_1);
    static final byte NO_DATA = 0x7c; // an AMR-NB frame without speech: one byte, 20 ms

    long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() == null) return;
        // The file is always AMR-NB silence, whatever output format and encoder were set; a device
        // records real sound in the format asked for.
        int frames = (int) ((System.currentTimeMillis() - started) / 20);
        byte[] sound = Arrays.copyOf(AMR, AMR.length + frames);
        Arrays.fill(sound, AMR.length, sound.length, NO_DATA);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(sound);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** MediaPlayer's sources: a descriptor is read for its length; a path or URL, read when it is opened. */
    public static void decoder() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "amr-ms:" + length(descriptor(fd)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = name(source);
            int ms = -1;
            if (s.contains("amr-ms:")) ms = Integer.parseInt(s.substring(s.indexOf("amr-ms:") + 7).replaceAll("[^-\\d].*", ""));
            else if (s.startsWith("android.resource://")) ms = length(raw(s.substring(s.lastIndexOf('/') + 1)));
            else if (s.contains("http://") || s.contains("https://")) ms = length(url(s.substring(s.indexOf("http"))));
            else if (s.contains("/")) ms = length(file(s.substring(s.indexOf('/'))));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    /** The string a DataSource keeps (it has no accessor). */
    static String name(DataSource source) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(source));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int length(byte[] sound) {
        if (sound == null || sound.length < AMR.length || !Arrays.equals(Arrays.copyOf(sound, AMR.length), AMR)) return mp3(sound);
        return (sound.length - AMR.length) * 20;
    }

    /** An MP3's length from its Layer III frame headers (the app's raw sounds are such), -1 for anything else. */
    static int mp3(byte[] sound) {
        int[][] rates = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        double ms = 0;
        int i = 0;
        while (sound != null && i + 4 <= sound.length && (sound[i] & 0xff) == 0xff && (sound[i + 1] & 0xe6) == 0xe2) {
            int version = (sound[i + 1] >> 3) & 3, bitrate = (sound[i + 2] >> 4) & 15, rate = (sound[i + 2] >> 2) & 3;
            if (version == 1 || rate == 3 || bitrate == 0 || bitrate == 15) break;
            int hz = rates[version][rate], kbps = (version == 3 ? kbps1 : kbps2)[bitrate], samples = version == 3 ? 1152 : 576;
            i += samples / 8 * kbps * 1000 / hz + ((sound[i + 2] >> 1) & 1);
            ms += samples * 1000.0 / hz;
        }
        return i == 0 || i > sound.length ? -1 : (int) ms;
    }

    /** A raw resource of the app, by id. */
    static byte[] raw(String id) {
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(id))) {
            return in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] descriptor(FileDescriptor fd) {
        try {
            return new FileInputStream(fd).readAllBytes(); // not closed: the descriptor is the app's
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] url(String u) {
        try (InputStream in = new URL(u.replaceAll("[\\s,}\\]].*", "")).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] file(String path) {
        try (InputStream in = new FileInputStream(new File(path.replaceAll("[\\s,}\\]].*", "")))) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
