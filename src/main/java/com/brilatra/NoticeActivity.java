/*
 * Shows one notice. A background thread fetches the notice's JSON by the id passed in the
 * launching request, and the main-thread handler then fills in the title, time, HTML content and
 * view count. If the notice has a media url longer than ten characters, its extension decides
 * whether an image, an mp4 video or a web page is shown, and a loading overlay appears after 200
 * ms unless that media has already sized its view. A view is then recorded on the server in the
 * background. For video, an ExoPlayer reads through the app's cache while a 100 ms timer keeps the
 * seek bar in step, and finish stops the timer and releases the player.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.my.Load;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.BarUtils;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class NoticeActivity extends MyActivity {
    ImageView c_pic;
    PlayerView playView;
    WebView webview;
    TextView c_time;
    TextView c_title;
    TextView c_content;
    ImageView c_play;
    Context context;
    String id = "";
    SeekBar progressBar;
    User user;
    String item = "";
    /**
     * Raw body of the latest server reply. The getInfo and ViewAdd worker threads write it, and
     * getInfo2 reads it once the INFO message arrives.
     */
    String response = "";
    /**
     * Becomes true once the image, web page or video has sized its view, so the delayed check in
     * getInfo2 skips showing the loading overlay.
     */
    boolean load = false;
    String uid = "0";
    /**
     * Bound to the looper of the thread that builds the activity, so background threads and the
     * timer hand work back to it. Message -1 reports a network error, INFO parses response, and
     * TIME moves the seek bar.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case -1:
                    user.NetError();
                    break;

                case INFO:
                    getInfo2();
                    break;

                case TIME:
                    Time();
                    break;
            }
        }
    };
    static final int INFO = 1;
    static final int TIME = 2;
    ExoPlayer player;
    TextView c_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        BarUtils.setBarMainPage(this);
        context = this;
        setContentView(R.layout.notice);
        user = new User(context);
        id = user.Request("id");
        // Sent with the view-count request in ViewAdd.
        uid = user.getUID2();
        progressBar = findViewById(R.id.progress_bar);
        c_pic = findViewById(R.id.c_pic);
        playView = findViewById(R.id.playerview);
        webview = findViewById(R.id.webview);
        c_time = findViewById(R.id.c_time);
        c_title = findViewById(R.id.c_title);
        c_content = findViewById(R.id.c_content);
        c_play = findViewById(R.id.c_play);
        c_view = findViewById(R.id.c_view);
        getInfo();
    }

    /**
     * Sends the view-count request on a new thread and only logs the reply. The current time in t
     * makes each request url differ. It also overwrites the shared url field, which until then
     * held the notice's media url.
     */
    public void ViewAdd() {
        Thread thread = new Thread() {
            public void run() {
                url = App.getServer() + "notice/view.add.jsp?uid=" + uid + "&id=" + id + "&t=" + System.currentTimeMillis();
                response = myURL.get(url);
                Log.e("-", "url:" + url);
            }
        };
        thread.start();
    }

    /**
     * Holds the media url parsed by getInfo2, and later the view-count url once ViewAdd's thread
     * runs.
     */
    String url = "";

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.title_back:
                finish();
                break;

            // Tapping the player toggles pause and play; Play needs the player that only showVideo
            // creates.
            case R.id.playerview:
                Play();
                break;

            // Opens the list of viewers for this same notice id.
            case R.id.c_view:
                Intent intent = new Intent(context, NoticeViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                intent.putExtras(bundle);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
        }
    }

    /**
     * The timer is stopped and queued TIME messages are dropped before the player is released, so
     * no pending tick calls Time on a released player.
     */
    public void finish() {
        super.finish();
        StopTime();
        handler.removeMessages(TIME);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }

    /**
     * Requests the notice by id and app version on a worker thread. A reply of exactly "error"
     * routes to the network-error case; any other body stays in response and is parsed on the main
     * thread through INFO.
     */
    public void getInfo() {
        final String url = App.getServer() + "notice/info.jsp?id=" + id + "&version=" + user.getVertionCode();
        MyLog.show(url);
        Thread thread = new Thread() {
            public void run() {
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(INFO);
                }
            }
        };
        thread.start();
    }

    /**
     * Every key (title, content, url, time, view) must exist; otherwise the JSONException is shown
     * as a toast and nothing is filled in or counted. Title and content are URL-decoded as UTF-8,
     * and content is hidden when it is blank after trimming.
     */
    public void getInfo2() {
        try {
            JSONObject obj = new JSONObject(response);
            String t = obj.getString("title");
            String c = obj.getString("content");
            url = obj.getString("url");
            String time = obj.getString("time");
            String view = obj.getString("view");
            t = URLDecoder.decode(t, "UTF-8");
            c = URLDecoder.decode(c, "UTF-8");
            c_title.setText(t);
            c_time.setText(time);
            c_content.setText(user.readHTML(c));
            c_content.setMovementMethod(LinkMovementMethod.getInstance());
            if(c.trim().equals("")){
                c_content.setVisibility(View.GONE);
            }

            c_view.setText(view);
            // An empty view count hides its label; any other value shows it, even "0".
            if(view.equals("")){
                c_view.setVisibility(View.GONE);
            }else{
                c_view.setVisibility(View.VISIBLE);
            }

            // A url of ten characters or fewer counts as no media, so only the text is shown.
            if (!url.equals("") && url.length() > 10) {
                //检测是否已经显示完毕
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // If the media has not sized itself within 200 ms, the overlay is shown;
                        // each media path later sets load and closes it.
                        if (load != true) {
                            Load.show(context);
                        }
                    }
                }, 200);
                // The extension is taken after the last dot and compared case-sensitively:
                // ".../a.mp4" gives mp4 and plays as video, while ".../b.PNG" gives PNG and falls
                // through to the web view. A url with no dot gives p = -1, so the whole url
                // becomes ext.
                int p = url.lastIndexOf(".");
                String ext = url.substring(p + 1);
                if (ext.equals("mp4")) {
                    showVideo(url);
                } else if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("webp")) {
                    showPic(url);
                } else {
                    showWeb(url);
                }
            }
            // Counts the view for any notice that parsed, with or without media.
            ViewAdd();
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        } catch (UnsupportedEncodingException e) {

        }
    }

    /**
     * Loads the url as a bitmap and sets the view height to keep the image's aspect ratio at full
     * screen width. For example, a 400x300 image on a 1080-pixel-wide screen gives p = 2.7 and a
     * height of 810.
     */
    public void showPic(String url) {
        c_pic.setVisibility(View.VISIBLE);
        Glide.with(this).load(url).asBitmap()
                .placeholder(R.drawable.empty).error(R.drawable.empty).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (resource != null) {
                    int realWidth = resource.getWidth();
                    int realHeight = resource.getHeight();
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    ViewGroup.LayoutParams layout = c_pic.getLayoutParams();
                    float p = (float) screenWidth / (float) realWidth;
                    layout.height = (int) (p * realHeight);
                    c_pic.setLayoutParams(layout);
                    c_pic.setImageBitmap(resource);
                    load = true;
                    Load.close();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                load = true;
                Load.close();
            }
        });
    }

    /**
     * Enables JavaScript and DOM storage, and once the page finishes, asks it for its body scroll
     * height in CSS pixels. The WebView height is set to that height times the screen density:
     * 500.4 rounds up to 501, and at density 2.75 this gives 1377.
     */
    public void showWeb(String url) {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webview.setVerticalScrollBarEnabled(false); // 不显示垂直滚动条
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // 滚动条覆盖文本视图
        webview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webview.evaluateJavascript("(function() { return document.body.scrollHeight; })();", result -> {
                    try {
                        // The script result arrives as a string. A value that is not a number
                        // throws here and is printed, leaving load false and the overlay open.
                        float offset = Float.parseFloat(result);
                        offset = (float) Math.ceil(offset);
                        float d = getResources().getDisplayMetrics().density;
                        offset = (int) (offset * d);
                        int height = (int) offset;
                        ViewGroup.LayoutParams layout = webview.getLayoutParams();
                        layout.height = height;
                        webview.setLayoutParams(layout);
                        load = true;
                        Load.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });
        webview.loadUrl(url);
    }

    /**
     * The c_play icon is shown while paused and hidden while playing.
     */
    public void Play() {
        if (player.isPlaying()) {
            player.pause();
            playView.onPause();
            c_play.setVisibility(View.VISIBLE);
        } else {
            player.play();
            playView.onResume();
            c_play.setVisibility(View.INVISIBLE);
        }
    }

    public void showVideo(String url) {

        playView.setVisibility(View.VISIBLE);
        // The seek bar works in milliseconds because its max is set to the duration once the
        // player is ready. A user drag therefore maps progress straight to a seek position, while
        // updates made by code pass fromTouch false and do not seek.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromTouch) {
                if (fromTouch) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        App app = (App) getApplication();
        Cache cache = app.getCache();
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // 创建默认数据源（File 或 Http）
        DefaultDataSource.Factory  defaultDataSourceFactory = new DefaultDataSource.Factory(this);
        // 创建缓存数据源工厂
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)  // 设置缓存
                .setUpstreamDataSourceFactory(defaultDataSourceFactory); // 默认上游数据源（File 或 Http）

        // 创建播放器
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory)).build();//创建ExoPlayer播放器
        // Loops the single media item.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);


        playView.setPlayer(player);
        playView.setVisibility(View.VISIBLE);
        // 准备播放
        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // Each time playback becomes ready with playWhenReady set, the bar's max is
                // refreshed from the duration and the timer restarts. StartTime cancels any
                // earlier timer first, so ticks do not pile up.
                if (state == Player.STATE_READY && playWhenReady) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax((int) player.getDuration());
                    player.play();
                    StartTime();
                }
                // Shows the play icon when playback reaches its end state.
                if (state == Player.STATE_ENDED) {
                    c_play.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize video){
                // Uses the same width-to-height ratio as showPic: a 1920x1080 video on a
                // 1080-pixel-wide screen gives p = 0.5625 and a height of 607.
                if(video!=null){
                    int realWidth = video.width;
                    int realHeight = video.height;
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    ViewGroup.LayoutParams layout = playView.getLayoutParams();
                    float p = (float) screenWidth / (float) realWidth;
                    layout.height = (int) (p * realHeight);
                    playView.setLayoutParams(layout);
                    load = true;
                    Load.close();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying){}

        });
        // 准备播放器
        player.prepare();
        // Starts playing as soon as enough media is ready.
        player.setPlayWhenReady(true);
        // 创建Handler用于定时更新进度
        final Handler progressHandler = new Handler(Looper.getMainLooper());

        // 更新进度条Runnable
        final Runnable updateProgress = new Runnable() {
            @Override
            public void run() {
                // Reschedules itself each second only while isPlaying is true. Once it stops it is
                // not posted again here, so the timer started in the listener keeps the bar
                // moving.
                if (player.isPlaying()) {
                    // 更新SeekBar进度
                    progressBar.setProgress((int) player.getCurrentPosition());
                    // 每隔1秒重复
                    progressHandler.postDelayed(this, 1000);
                }
            }
        };

        // 开始定时更新进度
        progressHandler.post(updateProgress);

    }

    /**
     * Runs on the main thread through the TIME message, reading the player position in
     * milliseconds.
     */
    public void Time() {
        progressBar.setProgress((int) player.getCurrentPosition());
    }

    Timer timer;
    TimerTask task;

    /**
     * Always begins with a fresh Timer and TimerTask, because StopTime nulls both and a cancelled
     * Timer cannot be scheduled again. The task posts TIME every 100 ms from the timer's own
     * thread to the main-thread handler.
     */
    public void StartTime() {
        StopTime();

        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                    handler.sendEmptyMessage(TIME);
                }
            };
        }

        if (timer != null && task != null) {
            timer.schedule(task, 0, 100);
        }
    }


    /**
     * Does nothing when no timer is running, so finish and StartTime can both call it at any time.
     */
    public void StopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Resumes playback and hides the play icon whenever a player exists, even if the user had
     * paused it before leaving.
     */
    @Override
    public void onResume() {
        // 启动播放
        if (player != null) {
            player.play();
            c_play.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // 暂停播放
        if (player != null) {
            // Playback pauses while the activity is not in front.
            player.pause();
        }
        super.onPause();
    }
}
