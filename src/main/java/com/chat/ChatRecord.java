package com.chat;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import oss.VoiceCheck;
import oss.YunUpload;

import tools.Alert;
import tools.MyLog;
import tools.myURL;

/**
 * Sends the recording segments of a call. An entry is "file,chat_second,mode,action": file is a
 * recording in cache/pcm (16-bit mono pcm at the sample rate); mode "add" sends the whole file so
 * far, "equal" only its last interval seconds; action "keep" keeps the file (it is still being
 * recorded), "del" deletes it once sent, "nocheck" sends it without moderation. Each piece is
 * uploaded to OSS under its name, reported to pcm_server, and, when pcm is on and the action is
 * not nocheck, handed to VoiceCheck. One entry is sent at a time; one that fails stays first and
 * goes again at the next add() or Last(). The queue and settings outlive the instance, so the
 * screen after the call can finish them.
 */
public class ChatRecord {

    public String role;
    Context context;
    String pcm_folder;

    /**
     * Static so the queue and busy flag outlive the instance; both are guarded by synchronizing on
     * list.
     */
    static ArrayList<String> list = new ArrayList<>();
    static boolean busy = false;
    static int sampleRate = 16000;
    static String pcm_server = "";
    static int pcm = 0;
    static String pcm_mode = "add";
    static int interval = 10;

    public ChatRecord(Context context) {
        this.context = context.getApplicationContext();
        pcm_folder = context.getCacheDir().getAbsolutePath() + "/pcm/";
    }

    public void setSampleRate(int sampleRate) {
        ChatRecord.sampleRate = sampleRate;
    }

    public void setPcmServer(String url) {
        pcm_server = url;
    }

    public void setPcm(int pcm) {
        ChatRecord.pcm = pcm;
    }

    public void setData(String pcm_mode, int interval) {
        ChatRecord.pcm_mode = pcm_mode;
        ChatRecord.interval = interval;
    }

    public void clear() {
        synchronized (list) {
            list.clear();
            busy = false;
        }
    }

    public void add(String entry) {
        synchronized (list) {
            // role becomes the fifth field, e[4], so it must be set before add().
            list.add(entry + "," + role);
        }
        Next();
    }

    /**
     * Drops a recording that is no longer wanted, with its queued entries.
     */
    public void DelPcm(String fileName) {
        synchronized (list) {
            // the first entry stays while it is being sent
            for (int i = list.size() - 1; i >= (busy ? 1 : 0); i--) {
                if (list.get(i).startsWith(fileName + ",")) list.remove(i);
            }
        }
        new File(pcm_folder + fileName).delete();
    }

    /**
     * After the call: sends what is still queued and deletes the recordings nothing waits for.
     */
    public void Last() {
        File[] files = new File(pcm_folder).listFiles();
        synchronized (list) {
            for (int i = 0; files != null && i < files.length; i++) {
                boolean wanted = false;
                for (String item : list) {
                    // Prefix match keeps both a queued file and any leftover "name.second" piece
                    // of it.
                    if (files[i].getName().startsWith(item.split(",")[0])) wanted = true;
                }
                if (!wanted) files[i].delete();
            }
        }
        Next();
    }

    public void show() {
        String s = "mode:" + pcm_mode + " interval:" + interval + " pcm:" + pcm + " busy:" + busy + "\n";
        synchronized (list) {
            for (String item : list) s += item + "\n";
        }
        File[] files = new File(pcm_folder).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            s += files[i].getName() + " " + files[i].length() + "\n";
        }
        Alert.show(context, s);
    }

    void Next() {
        final String item;
        synchronized (list) {
            // busy is set under the lock, so only one send runs at a time.
            if (busy || list.isEmpty()) return;
            busy = true;
            item = list.get(0);
        }
        new Thread() {
            public void run() {
                try {
                    Send(item);
                } catch (Exception e) {
                    MyLog.show("ChatRecord:" + e.toString());
                    // A thrown exception counts as a failure: the entry stays first and waits for
                    // the next add() or Last().
                    Done(item, false);
                }
            }
        }.start();
    }

    void Send(final String item) throws Exception {
        final String[] e = item.split(",");
        final File file = new File(pcm_folder + e[0]);
        if (!file.exists()) {
            // A file that is gone, e.g. removed by DelPcm, counts as sent, so the queue does not
            // stall on it.
            Done(item, true);
            return;
        }
        String name = e[0];
        String path = file.getPath();
        // equal: the last interval seconds as a piece of its own, e.g. a-caller-0.xml at 36 s
        // gives a-caller-0-36.xml
        if (e[2].equals("equal")) {
            name = e[0].replace(".xml", "-" + e[1] + ".xml");
            // The piece is written beside the recording as "name.second" and deleted after a
            // successful upload.
            path = file.getPath() + "." + e[1];
            RandomAccessFile in = new RandomAccessFile(file, "r");
            // 16-bit samples are 2 bytes: 10 s at 16000 Hz is 320000 bytes; a shorter file is sent
            // whole.
            long size = Math.min(in.length(), (long) interval * sampleRate * 2);
            byte[] data = new byte[(int) size];
            in.seek(in.length() - size);
            in.readFully(data);
            in.close();
            FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
        }
        final String piece = path;
        YunUpload.getInstance(context).upload(name, path, new YunUpload.Listener() {
            @Override
            public void fail() {
                Done(item, false);
            }

            @Override
            public void success(final String key) {
                // Deletes only the temporary piece, never the recording itself.
                if (!piece.equals(file.getPath())) new File(piece).delete();
                if (e[3].equals("del")) file.delete();
                if (pcm > 0 && !e[3].equals("nocheck")) {
                    VoiceCheck.getInstance(context).add(e[4], key);
                }
                new Thread() {
                    public void run() {
                        // The report runs in its own thread; its result does not affect the queue.
                        myURL.get(pcm_server + "?name=" + key + "&second=" + e[1] + "&mode=" + e[2] + "&role=" + e[4]);
                    }
                }.start();
                Done(item, true);
            }
        });
    }

    void Done(String item, boolean ok) {
        synchronized (list) {
            busy = false;
            // On failure Next() is not called; the entry stays first until the next add() or
            // Last().
            if (!ok) return;
            // Removes the first equal string, so duplicate entries are removed one per send.
            list.remove(item);
        }
        Next();
    }
}
