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
 * silence as long as it ran (50 frames a second), and {@link #decoder()} lets MediaPlayer open such a file (by
 * path, descriptor or URL) with the length its frames give. Registered in robolectric.properties; RunApp.start()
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
            if (s.contains("amr-ms:")) ms = Integer.parseInt(s.substring(s.indexOf("amr-ms:") + 7).replaceAll("\\D.*", ""));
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
        if (sound == null || sound.length < AMR.length || !Arrays.equals(Arrays.copyOf(sound, AMR.length), AMR)) return -1;
        return (sound.length - AMR.length) * 20;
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
