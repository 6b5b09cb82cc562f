/*
 * Runs the screen for recording a voice clip with a press-and-hold button, picking a cover image
 * and publishing both to the server. Network calls run on short-lived threads that store their
 * reply in the shared response field and post a code to handler, which acts on it on the main
 * thread. Publishing goes in a fixed chain: submit runs Limit, the LIMIT code runs Limit2, an "ok"
 * reply starts Upload, SOUND_UPLOAD runs Save, and FEED_ADD confirms it. Any "error" reply in the
 * chain sends -1, which stops it and calls user.NetError.
 */
package com.brilatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.chat.ChatPermission;
import com.dialog.Pop;
import com.dialog.VoiceDialog;
import com.my.MyActivity;
import com.my.MyCheckBox;
import com.almefen.MyVoice;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tools.Alert;
import tools.Say;
import tools.User;
import tools.myURL;

public class VoiceAddActivity extends MyActivity {
    Context context;
    ChatPermission chatPermission;
    VoiceDialog.VoiceListener listener;
    ImageView voice_cover,voice_load;
    TextView voice_record,voice_title;
    /**
     * cover holds the image URL from cover/rand.jsp; act is "add" or "save" and is finally set
     * from the checkbox in Save.
     */
    String cover, act, sid,remark;
    VoiceDialog dlg;
    User user;
    /**
     * Duration reported by VoiceDialog when recording finishes; Save sends it as a query suffix
     * and as a field of the feed content.
     */
    int second;
    Button submit;
    MyCheckBox way;
    File cacheDir;
    MyVoice player;
    /**
     * response is written by worker threads and read in handleMessage, so each handler case reads
     * whatever the most recent thread stored before sending its code.
     */
    String response,id;
    /**
     * Static because the static uploadFile reads it; Upload assigns it before starting the upload
     * thread.
     */
    static File soundFile;

    /**
     * Built in the constructor with the no-argument Handler, which binds to the constructing
     * thread's looper; the activity is constructed on the main thread, so handleMessage can touch
     * views.
     */
    final Handler handler;
    final int COVER_LOAD = 1;
    final int SOUND_UPLOAD = 2;
    final int VOICE_ADD = 3;
    final int FEED_ADD = 4;
    final int LIMIT = 5;
    /**
     * Set by Upload to the server's reply, so it holds the uploaded file's URL by the time Save
     * builds its requests.
     */
    String voice_url = "";
    String uid = "";
    private static final int REQUEST_CODE = 100;
    private PermissionsChecker mPermissionsChecker;
    static final String[] PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};

    public VoiceAddActivity() {
        cover = "";
        uid = "";
        act = "add";


        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        // -1 is the shared failure code that every worker thread sends on an
                        // "error" reply.
                        user.NetError();
                        break;
                    case COVER_LOAD:
                        cover = response;
                        if (Util.isOnMainThread())
                            Glide.with(getApplicationContext()).load(cover).placeholder(R.drawable.empty).into(voice_cover);
                        break;
                    case SOUND_UPLOAD:
                        // Save starts only here, so nothing is posted until the upload has
                        // returned a non-error URL.
                        Save();
                        break;

                    case FEED_ADD:
                        Pop.getInstance(context).show("ok2","发布成功");
                        Say.close();
                        // Submit stays hidden until the next finished recording makes it visible
                        // again, so the same clip can't be posted twice by repeated taps.
                        submit.setVisibility(View.INVISIBLE);
                        break;

                    case LIMIT:
                        Limit2();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_add);
        context = this;

        submit = (Button) findViewById(R.id.submit);
        voice_cover = (ImageView) findViewById(R.id.voice_cover);
        voice_record = (TextView) findViewById(R.id.voice_record);
        voice_title = (TextView) findViewById(R.id.voice_title);
        getCoverRand();
        // initVoiceClick must run before a press can reach permissionListener.start, which passes
        // listener to the new VoiceDialog.
        initVoiceClick();
        player = (MyVoice) findViewById(R.id.voice);
        player.init("null", 20);
        user = new User(context);
        uid = user.getUID();
        sid = user.getSID();
        way = (MyCheckBox) findViewById(R.id.gift_way);
        // A null request value falls back to "add"; "save" only pre-checks the box, and Save later
        // reads the box to choose act.
        act = user.Request("act");
        if (act==null)act="add";
        if(act.equals("save"))way.setChecked(true);
        mPermissionsChecker = new PermissionsChecker(this);
        chatPermission=new ChatPermission(context);
        chatPermission.SetPermissionListener(permissionListener);
    }
    public void Check(){
        chatPermission.Check();
    }
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this,REQUEST_CODE, PERMISSIONS);
    }
    private ChatPermission.PermissionListener permissionListener = new ChatPermission.PermissionListener() {
        @Override
        public void start() {
            // The dialog exists only after the permission check succeeds, so touch handling must
            // tolerate dlg being null.
            dlg = new VoiceDialog(context, listener);
            dlg.show();
            voice_record.setBackgroundResource(R.drawable.letter_audio_press);
        }
    };
    public void Problem() {
        String url = getString(R.string.server) + "doc/cannot_record_voice.jsp";
        Intent it = new Intent(context, Web.class);
        Bundle bd = new Bundle();
        bd.putString("url", url);
        it.putExtras(bd);
        context.startActivity(it);
        this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is forwarded to ChatPermission; other codes go only to the
        // superclass.
        if(requestCode==1){
            chatPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setHead() {
        Intent it = new Intent(this, HeadActivity.class);
        Bundle bd = new Bundle();
        bd.putString("from", "voice");
        it.putExtras(bd);
        // Request code 9 opens HeadActivity with "from" set to "voice".
        startActivityForResult(it, 9);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    public void onClick(View view) {
        // Dispatches by view id: cover_change fetches a new random cover, cover_upload opens
        // HeadActivity, problem opens the help page, submit starts the publishing chain.
        switch (view.getId()) {
            case R.id.cover_change:
                getCoverRand();
                break;
            case R.id.cover_upload:
                setHead();
                break;
            case R.id.problem:
                Problem();
                break;
            case R.id.submit:
                Limit();
                break;
        }
    }
    public void Limit() {
        Say.show(context, "loading", "稍后...");

        Thread th = new Thread() {
            @Override
            public void run() {
                // The limit check is a GET keyed by uid; its reply travels through response to
                // Limit2 via the LIMIT code.
                String url = getString(R.string.server) + "feed/limit.check.jsp?uid=" + uid;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(LIMIT);
                }
            }
        };
        th.start();
    }

    public void Limit2() {
        Say.close();
        String str=response;
        try {
            // The reply may be URL-encoded; if decoding throws, str keeps the raw text.
            str = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Only the exact text "ok" continues to Upload; any other reply is shown to the user as
        // the reason.
        if(str.equals("ok")) {
            Upload();
        }else {
            Say.close();
           Alert.show(context,str);

        }
    }
    /**
     * The two posts run in order on one thread. An "error" from voice/add.jsp is reported and the
     * feed/add.jsp post is skipped.
     */
    public void Save(){
        // The checkbox overrides whatever act was read in onCreate.
        if(way.isChecked())act="save";else act="add";
        // The id is whole seconds since the epoch, for example 12345678 ms gives "12345"; the same
        // id is sent to both endpoints.
        long time=System.currentTimeMillis()/1000;
        id=time+"";
       remark=voice_title.getText().toString();
        Pop.getInstance(context).show("loading","正在保存");
       Thread th=new Thread(){
            @Override
            public void run() {
                Map<String,String> map=new HashMap<>();
                map.put("sid",sid);
                map.put("id",id);
                map.put("act",act);
                // The duration is appended as a query, for example a URL U with a 15-second clip
                // becomes "U?15".
                map.put("url",voice_url+"?"+second);
                map.put("cover",cover);
                map.put("remark",remark);

                String url=getString(R.string.server)+"voice/add.jsp";
                response=myURL.post(url,map);
                // A failed first post returns before the feed post, so no feed entry is made for a
                // clip the server did not store.
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                    return;
                }

                // Built by concatenation into single-quoted text, for example
                // {'url':'U','cover':'C','second':'15'}.
                String content = "{'url':'" + voice_url + "','cover':'" + cover + "','second':'" + second + "'}";
                Map<String,String> mp=new HashMap<>();
                mp.put("sid",sid);
                mp.put("id",id);
                mp.put("item","voice");

                mp.put("title",remark);

                mp.put("content",content);
                // latest is the cover URL with "?item=voice" appended.
                mp.put("latest",cover+"?item=voice");
                String url2=getString(R.string.server)+"feed/add.jsp";
                response=myURL.post(url2,mp);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else {
                    handler.sendEmptyMessage(FEED_ADD);
                }
            }
        };
        th.start();
    }

    public void initVoiceClick() {
        listener = new VoiceDialog.VoiceListener() {
            @Override
            public void finish(int second) {
                // Stores the duration and points the player at local_record.amr, the same file
                // name Upload later reads from the cache directory.
                VoiceAddActivity.this.second = second;
                player.init("local_record.amr", second);
                player.setVisibility(View.VISIBLE);
                submit.setVisibility(View.VISIBLE);
            }
        };
        voice_record.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Raw screen coordinates are passed so the dialog can follow the finger across the
                // whole screen.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // A press only starts the permission check; the dialog appears later
                        // through permissionListener.start.
                        Check();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dlg != null)
                            dlg.move(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (dlg != null) {
                            // Release stops the recording and cancel discards it; both clear dlg
                            // so the next press builds a new dialog.
                            dlg.stop();
                            dlg = null;
                        }
                        voice_record.setBackgroundResource(R.drawable.letter_audio);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (dlg != null) {
                            dlg.Cancel();
                            dlg = null;
                        }
                        voice_record.setBackgroundResource(R.drawable.letter_audio);
                        break;
                }
                // Returning true consumes the press, so MOVE and UP events keep coming to this
                // listener.
                return true;
            }
        });
    }

    public void getCoverRand() {
        Thread th = new Thread() {
            @Override
            public void run() {
                // Called from onCreate and on cover_change; the reply becomes cover via
                // COVER_LOAD.
                String url = getString(R.string.server) + "cover/rand.jsp";
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(COVER_LOAD);
                }
            }
        };
        th.start();
    }
    @Override
    protected void onStop() {
        super.onStop();

    }
    public void Upload(){
        cacheDir = user.CacheDir();
        // Assigned on the main thread before the upload thread starts, which uploadFile requires.
        soundFile = new File(cacheDir, "local_record.amr");
        Pop.getInstance(context).show("loading","上传中...");
        Thread th=new Thread(){
            @Override
            public void run() {

                // The upload uses the server_voice base URL, not the server one used by the other
                // calls.
                String url=context.getString(R.string.server_voice)+"tools/upload.voice.jsp?uid="+uid;
                response=VoiceAddActivity.uploadFile(url);
                // A null from uploadFile (an exception) is treated the same as "error".
                if(response==null)response="error";

                // voice_url is assigned even on failure, but Save runs only when the reply is not
                // "error".
                voice_url=response;
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else {
                    handler.sendEmptyMessage(SOUND_UPLOAD);
                }
            }
        };
        th.start();
    }
    /**
     * Posts the static soundFile as one multipart part named "amr" with filename "1.amr", so
     * Upload must assign soundFile before this runs. The result is the response body on HTTP 200,
     * the text "error" on any other status (for example 500), or null if an exception is
     * thrown before the code is read.
     */
    public static String uploadFile(String actionUrl) {

        // A random UUID is the multipart boundary; the same value goes in the Content-Type header
        // and around the single part.
        String BOUNDERY = UUID.randomUUID().toString();  //边界标识 随机生成
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; //内容类型
        String html = null;
        try {
            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setDoInput(true); //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false); //不允许使用缓存
            conn.setRequestMethod("POST"); //请求方式
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDERY);

            /**
             * 把文件包装并且上传
             */
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append(PREFIX);
            sb.append(BOUNDERY);
            sb.append(LINE_END);
            /**
             * 这里重点注意：
             * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
             * filename是文件的名字，包含后缀名的 比如:abc.png
             */
            sb.append("Content-Disposition: form-data; name=\"amr\"; filename=\"1.amr\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
            sb.append(LINE_END);
            dos.write(sb.toString().getBytes());
            FileInputStream fis = new FileInputStream(soundFile);
            fis = new FileInputStream(soundFile);
            // The file is copied into the request body in 1024-byte chunks.
            byte[] buffer = new byte[1024]; //1k
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, len);
            }
            fis.close();
            // The part ends with CRLF, then "--boundary--" and CRLF close the body.
            dos.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDERY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();
            /**
             * 获取响应码 200=成功
             * 当响应成功，获取响应的流
             */
            int res = conn.getResponseCode();
         // Pre-set to "error" so that a non-200 reply is treated as a failure by callers.
         // Callers only treat null or "error" as failure.
         html="error";
            if (res == HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;
                // The body is read one byte at a time, with each byte appended as one char.
                while ((ss = input.read()) != -1) {
                    sb1.append((char) ss);
                }
                html = sb1.toString();
            }
            // If reading a 200 reply throws, the method returns "error", because html was set
            // before the read.
            conn.disconnect();
            return html;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return html;
    }
}
