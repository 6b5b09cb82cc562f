/*
 * A compound view that shows a voice clip's length beside a speaker icon, plays the clip with
 * MediaPlayer when the icon is tapped and stops it on a second tap. setData splits the clip
 * reference from its length and resolves relative references against the voice server. Play builds
 * a player and prepares it asynchronously, and stop releases it and puts the icons back, so a
 * non-null player is the whole playing-or-preparing state. Completion, playback errors and failed
 * setup all end in stop.
 */
package com.record;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

import tools.App;
import tools.MyToast;

/**
 * Plays one voice clip; a tap starts or stops it. setData takes "file-or-url?seconds" and shows
 * the seconds. A url without http is on the voice server, as in com.almefen.MyPlayer.
 */
public class VoicePlayer extends RelativeLayout implements View.OnClickListener {

    Context context;
    ImageView audio_left, audio_play;
    View audio_body;
    TextView text;
    MediaPlayer player;
    /**
     * Resolved clip location; it stays empty until setData runs.
     */
    String url = "";

    public VoicePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.audio_play, this, true);
        audio_left = (ImageView) findViewById(R.id.audio_left);
        audio_play = (ImageView) findViewById(R.id.audio_play);
        audio_body = findViewById(R.id.audio_body);
        text = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The length label sits to the right of the icon view, centered vertically, with a 20 px
        // gap.
        params.addRule(RIGHT_OF, R.id.audio);
        params.addRule(CENTER_VERTICAL);
        params.leftMargin = 20;
        addView(text, params);
        // Only the icon view toggles playback, not the whole row.
        findViewById(R.id.audio).setOnClickListener(this);
    }

    public void setData(String data) {
        // Any clip still playing is stopped first, so a reused view never plays the old clip under
        // new text.
        stop();
        // The last '?' splits the value: "a/b.amr?12" gives url "a/b.amr" and label "12''";
        // without a '?' the whole string is the url and the label is empty.
        int i = data.lastIndexOf('?');
        url = i == -1 ? data : data.substring(0, i);
        text.setText(i == -1 ? "" : data.substring(i + 1) + "''");
        // Paths starting with / and values containing http anywhere are used as they are; anything
        // else gets the voice server and a slash in front.
        if (!url.startsWith("/") && url.indexOf("http") == -1) {
            url = App.getServerVoice() + "/" + url;
        }
    }

    @Override
    public void onClick(View v) {
        // player is non-null from Play until stop, including while it is still preparing, so a tap
        // during preparation also stops.
        if (player != null) {
            stop();
        } else {
            Play();
        }
    }

    public void Play() {
        audio_left.setImageResource(R.drawable.audio_left_on);
        audio_body.setBackgroundResource(R.drawable.audio_body_on);
        audio_play.setImageResource(R.anim.audio_play);
        ((AnimationDrawable) audio_play.getDrawable()).start();

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins only once asynchronous preparation has finished.
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                MyToast.show(context, "播放失败");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // prepareAsync keeps the UI thread free while a network clip buffers; onPrepared then
            // starts it.
            player.prepareAsync();
        } catch (Exception e) {
            // A bad data source fails here, before any listener runs, so the same reset and
            // message are repeated.
            stop();
            MyToast.show(context, "播放失败");
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        audio_left.setImageResource(R.drawable.audio_left_off);
        audio_body.setBackgroundResource(R.drawable.audio_body_off);
        // Setting a static frame replaces the animation drawable started in Play.
        audio_play.setImageResource(R.drawable.audio_0);
    }
}
