/*
 * Appends timestamped lines to one text file per day in the app cache and sends those files to
 * mqtt/log.jsp one at a time, oldest first. upload posts a file on a worker thread, and the
 * main-looper handler then calls upload2. upload2 deletes the file only when the reply is exactly
 * "ok" and then starts the next upload. Any other reply stops the chain and keeps the file for a
 * later upload call. The uploading flag, path and response tie each reply to the file just sent,
 * and only one upload runs at a time.
 */
package com.calnozo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tools.App;
import tools.MyLog;
import tools.myURL;

/**
 * 长连接日志：按天写入 cache/mqtt/，upload() 逐个上传，服务器回 ok 后删除
 */
public class MqttLog {
    private static MqttLog instance;
    Context context;
    String folder = "";
    String response = "";
    String path = "";
    /**
     * Set before the worker starts and cleared in upload2, so overlapping upload calls return at
     * once.
     */
    boolean uploading = false;//正在上传

    static final int UPLOAD = 1;
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD:
                    upload2();
                    break;
            }
        }
    };

    private MqttLog(Context context) {
        this.context = context;
        // The folder is created once here; log writes assume it exists.
        folder = context.getCacheDir().getAbsolutePath() + "/mqtt/";
        File f = new File(folder);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public static MqttLog getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttLog.class) {
                instance = new MqttLog(context);
            }
        }
        return instance;
    }

    //写入当天的日志文件
    public void log(String str) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        try {
            // Opens in append mode, so each day's lines go to "<yyyy-MM-dd>.txt"; write errors are
            // dropped silently.
            FileWriter writer = new FileWriter(folder + day + ".txt", true);
            writer.write(time + " " + str + "\r\n");
            writer.close();
        } catch (Exception e) {
        }
    }

    //重要的日志，同时显示出来
    public void log2(String str) {
        MyLog.show("mqttlog:" + str);
        log(str);
    }

    //删除全部日志
    public void clear() {
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * 每次上传最早的一个文件
     */
    public void upload() {
        if (uploading) return;
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        if (files.length == 0) return;

        int pos = 0;
        // Picks the file with the smallest modification time; on a tie, the earlier index in the
        // listing wins.
        for (int i = 0; i < files.length; i++) {
            if (files[i].lastModified() < files[pos].lastModified()) pos = i;
        }
        File temp = files[pos];
        // Remembered so that upload2 deletes the same file that was sent.
        path = temp.getPath();
        final String content = Read(path);
        // The file name tells the server which day the content belongs to.
        final String url = App.getServer() + "mqtt/log.jsp?name=" + temp.getName();
        uploading = true;
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("content", content);
                response = myURL.post(url, params);
                handler.sendEmptyMessage(UPLOAD);
            }
        }.start();
    }

    //服务器回 ok 才删除，接着上传下一个
    public void upload2() {
        // Cleared even when the reply is not "ok", so a later upload call can send the same file
        // again.
        uploading = false;
        if (!response.equals("ok")) return;
        new File(path).delete();
        // The chain ends when the folder is empty, since upload returns when no files are left.
        upload();
    }

    public String Read(String fileName) {
        String res = "";
        try {
            File file = new File(fileName);
            // The buffer is sized to the file; any read error returns "", which is then posted as
            // empty content.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream fin = new FileInputStream(file);
            fin.read(buffer);
            fin.close();
            res = new String(buffer, "UTF-8");
        } catch (Exception e) {
        }
        return res;
    }
}
