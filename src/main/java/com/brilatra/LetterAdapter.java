/*
 * Shows a chat conversation in a list, one JSONObject per row taken from array, using four row
 * layouts: sent text, received text, sent voice and received voice. getItemViewType picks the
 * layout from each item's role and URL-decoded content. getView fills the row's cached views and
 * hides a timestamp that comes within ten minutes of the previous message. A long press on a row's
 * content opens a report, copy or delete menu; report and delete post to the server on background
 * threads and report the result through handler, which closes the progress popup and may show a
 * toast.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.RoundImageView;
import com.almefen.MyPlayer;
import com.almefen.MyVoice;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class LetterAdapter extends BaseAdapter {

    User user;
    /**
     * These four values are the view-type ids. They must stay 0..3 and distinct, because
     * getViewTypeCount returns 4.
     */
    private final int TYPE_OUT = 0;
    private final int TYPE_IN = 1;
    private final int VOICE_OUT = 2;
    private final int VOICE_IN = 3;
    public LayoutInflater inflater;
    public ArrayList array;
    /**
     * Position of the sent row that shows the spinning loading icon. The default of -1 matches no
     * position, so no spinner shows until setCur names a row.
     */
    public int cur = -1;
    /**
     * Id of the current user from the "brilatra" preferences, or "0" when none is stored. It is
     * sent as uid2 in reports and as uid in delete requests.
     */
    String myuid = "";
    public View voice_view = null;
    public String voice_type = "";
    public int voice_play = -1;

    public LetterAdapter(Context context) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.user = new User(context);
        this.preferences = context.getSharedPreferences("brilatra", Context.MODE_PRIVATE);
        // preferences must be assigned on the line above before this read, because the field
        // starts as null.
        this.myuid = preferences.getString("uid", "0");
    }

    public JSONArray jsons;
    public Context context;
    SharedPreferences preferences;

    public void setJSONS(JSONArray jsons) {
        this.jsons = jsons;
    }

    public void setArray(ArrayList array) {
        this.array = array;
    }

    public void setCur(int cur) {
        this.cur = cur;
    }

    @Override
    public int getCount() {
        // getCount returns zero until setArray supplies a list, so an adapter with no data draws
        // an empty list instead of failing.
        if (array == null) return 0;
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for any position at or past getCount, and also when jsons.get throws; the
        // value comes from jsons, not from array.
        if (position >= getCount()) return null;
        try {
            return jsons.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int dip2px(float f) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, f = 3 gives
        // 4.5 + 0.5 = 5.0, so 5; at density 2, f = 10 gives 20.5, which truncates to 20.
        return (int) (f * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    ;
    /**
     * A message is treated as voice when its URL-decoded content is a JSON object holding "url"
     * and "second". A role of "out" means sent; any other
     * role, or a parse failure, means received.
     */
    @Override
    public int getItemViewType(int pos) {
        // The defaults stand when a read fails. A missing role leaves key as "", which is not
        // "out", so the row counts as received.
        String key = "";
        String content = "";
        JSONObject json = null;
        try {
            json = (JSONObject) array.get(pos);
            key = json.getString("role");
            content = json.getString("content");
            // Content is stored URL-encoded, so it is decoded before it is tested as JSON; a "+"
            // in stored content becomes a space.
            content = URLDecoder.decode(content, "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
        }
        boolean voice = false;
        try {
            // Plain text throws here and leaves voice false. Content such as
            // {"url":"x","second":5} has both keys and selects a voice layout, while {"url":"x"}
            // alone stays text.
            JSONObject v = new JSONObject(content);
            voice = v.has("url") && v.has("second");
        } catch (JSONException e) {
        }
        if (voice) {
            if (key.equals("out")) return VOICE_OUT;
            return VOICE_IN;
        }
        if (key.equals("out")) return TYPE_OUT;
        return TYPE_IN;
    }

    @Override
    public boolean isEnabled(int position) {
        // With isEnabled and areAllItemsEnabled both false, rows cannot be selected as list items.
        // All taps go to the child listeners set in getView.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        String time = "";
        String head = "";
        String uid = "";
        String content = "";
        String item = "";
        String remark = "";
        // Fields are read in order inside one try, so the first missing key stops every later
        // read. A missing "id" leaves remark as "" and skips the time check, so time keeps its raw
        // value. The discarded getString calls for role and id still throw when those keys are
        // absent.
        try {
            JSONObject json = (JSONObject) array.get(position);
            time = json.getString("time");
            head = json.getString("head");
            content = json.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
            json.getString("role");
            uid = json.getString("uid");
            item = json.getString("item");
            json.getString("id");
            remark = json.getString("remark");
            long second = json.getLong("second");
            long second_pre = 0;
            // Row 0 compares with 0, so its time is hidden only when its own second is below 600.
            if (position >= 1) {
                JSONObject json_pre = (JSONObject) array.get(position - 1);
                second_pre = json_pre.getLong("second");
            }
            // hide the time when less than 10 minutes after the previous message
            if (second - second_pre < 600) time = "null";
        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
        }
        Log.i("type", "type:" + type);

        ViewCache viewCache = null;
        ViewCache2 viewCache2 = null;
        VoiceCache voiceCache = null;
        VoiceCache2 voiceCache2 = null;
        // A fresh row inflates the layout for its type and stores a holder of its child views in
        // the tag, so later binds skip findViewById.
        if (convertView == null) {
            switch (type) {
                case TYPE_IN:
                    viewCache2 = new ViewCache2();
                    convertView = inflater.inflate(R.layout.letter_in, parent, false);
                    // findView
                    viewCache2.item_time = (TextView) convertView.findViewById(R.id.item_time);
                    viewCache2.item_remark = (TextView) convertView.findViewById(R.id.item_remark);
                    viewCache2.item_head = (RoundImageView) convertView.findViewById(R.id.item_head);
                    viewCache2.item_content = (TextView) convertView.findViewById(R.id.item_content);

                    convertView.setTag(viewCache2);
                    break;
                case TYPE_OUT:
                    viewCache = new ViewCache();
                    convertView = inflater.inflate(R.layout.letter_out, parent, false);
                    // findView
                    viewCache.item_time = (TextView) convertView.findViewById(R.id.item_time);
                    viewCache.item_remark = (TextView) convertView.findViewById(R.id.item_remark);
                    viewCache.item_head = (RoundImageView) convertView.findViewById(R.id.item_head);
                    viewCache.item_content = (TextView) convertView.findViewById(R.id.item_content);
                    viewCache.loading = (ImageView) convertView.findViewById(R.id.item_loading);

                    convertView.setTag(viewCache);
                    break;
                case VOICE_OUT:
                    voiceCache = new VoiceCache();
                    convertView = inflater.inflate(R.layout.letter_voice_out, parent, false);
                    voiceCache.item_time = (TextView) convertView.findViewById(R.id.item_time);
                    voiceCache.item_remark = (TextView) convertView.findViewById(R.id.item_remark);
                    voiceCache.item_head = (RoundImageView) convertView.findViewById(R.id.item_head);
                    voiceCache.loading = (ImageView) convertView.findViewById(R.id.item_loading);
                    voiceCache.voice = (MyVoice) convertView.findViewById(R.id.voice);

                    convertView.setTag(voiceCache);
                    break;
                case VOICE_IN:
                    voiceCache2 = new VoiceCache2();
                    convertView = inflater.inflate(R.layout.letter_voice_in, parent, false);
                    voiceCache2.item_time = (TextView) convertView.findViewById(R.id.item_time);
                    voiceCache2.item_remark = (TextView) convertView.findViewById(R.id.item_remark);
                    voiceCache2.item_head = (RoundImageView) convertView.findViewById(R.id.item_head);
                    voiceCache2.voice = (MyVoice) convertView.findViewById(R.id.voice);

                    voiceCache2.voice.init("http://voice.example/m/2015/03/10/1425953825644_1000.amr", 120);
                    convertView.setTag(voiceCache2);
                    break;
            }
        } else {
            // The ListView hands back only a recycled view of the same view type, so the tag holds
            // the holder class that matches the switch case.
            switch (type) {
                case TYPE_IN:
                    viewCache2 = (ViewCache2) convertView.getTag();
                    break;
                case TYPE_OUT:
                    viewCache = (ViewCache) convertView.getTag();
                    break;
                case VOICE_OUT:
                    voiceCache = (VoiceCache) convertView.getTag();
                    break;
                case VOICE_IN:
                    voiceCache2 = (VoiceCache2) convertView.getTag();
                    break;
            }
        }

        // Every view state is set again on each bind, both visible and gone, because a recycled
        // row keeps whatever the last position left in it.
        switch (type) {
            case TYPE_IN:
                Glide.with(context.getApplicationContext())
                        .load(head)
                        .placeholder(R.drawable.empty_circle)
                        .into(viewCache2.item_head);
                viewCache2.item_time.setText(time);
                if (time.equals("null"))
                    viewCache2.item_time.setVisibility(View.GONE);
                else
                    viewCache2.item_time.setVisibility(View.VISIBLE);
                viewCache2.item_content.setText(user.readHTML(content));
                viewCache2.item_content.setMovementMethod(LinkMovementMethod.getInstance());
                // The sender's uid rides in the avatar's content description, and head_click reads
                // it from there to open that user's profile.
                viewCache2.item_head.setContentDescription(uid);
                viewCache2.item_head.setOnClickListener(head_click);
                // The position tag is how longclick and remark_click find the item again in array.
                viewCache2.item_content.setTag(position);
                viewCache2.item_content.setOnLongClickListener(longclick);
                // Rows whose item is "home" hide the remark line. All other item values show it,
                // and remark_click opens the related page.
                if (item.equals("home"))
                    viewCache2.item_remark.setVisibility(View.GONE);
                else
                    viewCache2.item_remark.setVisibility(View.VISIBLE);
                viewCache2.item_remark.setText(remark);
                viewCache2.item_remark.setTag(position);
                viewCache2.item_remark.setOnClickListener(remark_click);
                break;
            case TYPE_OUT:
                Glide.with(context.getApplicationContext())
                        .load(head)
                        .placeholder(R.drawable.empty_circle)
                        .into(viewCache.item_head);
                viewCache.item_time.setText(time);
                if (time.equals("null"))
                    viewCache.item_time.setVisibility(View.GONE);
                else
                    viewCache.item_time.setVisibility(View.VISIBLE);
                viewCache.item_content.setText(user.readHTML(content));
                viewCache.item_content.setMovementMethod(LinkMovementMethod.getInstance());
                // Only the row at cur gets the spinner. Every other row clears its animation, so a
                // recycled view does not keep spinning for the wrong message.
                if (position == cur) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
                    LinearInterpolator lir = new LinearInterpolator();
                    animation.setInterpolator(lir);
                    viewCache.loading.setVisibility(View.VISIBLE);
                    viewCache.loading.startAnimation(animation);
                    animation.startNow();
                } else {
                    viewCache.loading.setVisibility(View.GONE);
                    viewCache.loading.clearAnimation();
                }
                viewCache.item_head.setContentDescription(uid);
                viewCache.item_head.setOnClickListener(head_click);
                viewCache.item_content.setTag(position);
                viewCache.item_content.setOnLongClickListener(longclick);
                if (item.equals("home"))
                    viewCache.item_remark.setVisibility(View.GONE);
                else
                    viewCache.item_remark.setVisibility(View.VISIBLE);
                viewCache.item_remark.setText(remark);
                viewCache.item_remark.setTag(position);
                viewCache.item_remark.setOnClickListener(remark_click);
                break;
            case VOICE_OUT:
                Glide.with(context.getApplicationContext())
                        .load(head)
                        .placeholder(R.drawable.empty_circle)
                        .into(voiceCache.item_head);
                voiceCache.item_time.setText(time);
                if (time.equals("null"))
                    voiceCache.item_time.setVisibility(View.GONE);
                else
                    voiceCache.item_time.setVisibility(View.VISIBLE);
                // The decoded content holds the clip url and its length in seconds. If either is
                // missing the voice view keeps its earlier setup.
                try {
                    JSONObject json = new JSONObject(content);
                    voiceCache.voice.init(json.getString("url"), json.getInt("second"));
                    Log.i("", "------------url:" + json.getString("url") + "-second:" + json.getInt("second"));
                } catch (JSONException e) {
                }
                if (position == cur) {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
                    LinearInterpolator lir = new LinearInterpolator();
                    animation.setInterpolator(lir);
                    voiceCache.loading.setVisibility(View.VISIBLE);
                    voiceCache.loading.startAnimation(animation);
                    animation.startNow();
                } else {
                    voiceCache.loading.setVisibility(View.GONE);
                    voiceCache.loading.clearAnimation();
                }
                voiceCache.item_head.setContentDescription(uid);
                voiceCache.item_head.setOnClickListener(head_click);
                voiceCache.voice.setTag(position);
                voiceCache.voice.setIndex(position);
                voiceCache.voice.setOnLongClickListener(longclick);
                // The playing flag comes from the shared player's index, so the row that is being
                // played keeps its state when it scrolls out and back into view.
                if (MyPlayer.getInstance(context).index == position) {
                    voiceCache.voice.playing = true;
                } else {
                    voiceCache.voice.playing = false;
                }
                voiceCache.voice.UI(1);
                if (item.equals("home"))
                    voiceCache.item_remark.setVisibility(View.GONE);
                else
                    voiceCache.item_remark.setVisibility(View.VISIBLE);
                voiceCache.item_remark.setText(remark);
                voiceCache.item_remark.setTag(position);
                voiceCache.item_remark.setOnClickListener(remark_click);
                break;
            case VOICE_IN:
                Glide.with(context.getApplicationContext())
                        .load(head)
                        .placeholder(R.drawable.empty_circle)
                        .into(voiceCache2.item_head);
                voiceCache2.item_time.setText(time);
                if (time.equals("null"))
                    voiceCache2.item_time.setVisibility(View.GONE);
                else
                    voiceCache2.item_time.setVisibility(View.VISIBLE);
                try {
                    JSONObject json = new JSONObject(content);
                    voiceCache2.voice.init(json.getString("url"), json.getInt("second"));
                } catch (JSONException e) {
                }
                // Received voice rows never show the spinner, unlike sent ones, and so never read
                // cur.
                voiceCache2.item_head.setContentDescription(uid);
                voiceCache2.item_head.setOnClickListener(head_click);
                voiceCache2.voice.setTag(position);
                voiceCache2.voice.setIndex(position);
                voiceCache2.voice.setOnLongClickListener(longclick);
                if (MyPlayer.getInstance(context).index == position) {
                    voiceCache2.voice.playing = true;
                } else {
                    voiceCache2.voice.playing = false;
                }
                voiceCache2.voice.UI(1);
                if (item.equals("home"))
                    voiceCache2.item_remark.setVisibility(View.GONE);
                else
                    voiceCache2.item_remark.setVisibility(View.VISIBLE);
                voiceCache2.item_remark.setText(remark);
                voiceCache2.item_remark.setTag(position);
                voiceCache2.item_remark.setOnClickListener(remark_click);
                break;
        }
        return convertView;
    }

    /**
     * Holder for sent text rows, the only text layout that has a loading icon.
     */
    private final class ViewCache {
        public TextView item_time;
        public TextView item_remark;
        public RoundImageView item_head;
        public ImageView loading;
        public TextView item_content;
    }

    /**
     * Holder for received text rows.
     */
    private final class ViewCache2 {
        public TextView item_time;
        public TextView item_remark;
        public RoundImageView item_head;
        public TextView item_content;
    }

    /**
     * Holder for sent voice rows; loading is the spinner driven by cur.
     */
    private final class VoiceCache {
        public TextView item_time;
        public TextView item_remark;
        public RoundImageView item_head;
        public ImageView loading;
        public MyVoice voice;
    }

    /**
     * Holder for received voice rows. Its loading field is never looked up or used by getView.
     */
    private final class VoiceCache2 {
        public TextView item_time;
        public TextView item_remark;
        public RoundImageView item_head;
        public ImageView loading;
        public MyVoice voice;
    }

    /**
     * Opens UserActivity for the uid kept in the avatar's content description. The cast assumes
     * the adapter was built with an Activity context.
     */
    private View.OnClickListener head_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String uid = (String) v.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    /**
     * Finds the item by the remark's position tag. An item of "notice" opens NoticeActivity, and
     * anything else opens UserFeed, both given uid and id.
     */
    private View.OnClickListener remark_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int p = (Integer) (view.getTag());
            String uid = null, item = "", id = null;
            try {
                JSONObject json = (JSONObject) array.get(p);
                uid = json.getString("uid");
                id = json.getString("id");
                item = json.getString("item");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, UserFeed.class);
            if (item.equals("notice")) intent = new Intent(context, NoticeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putString("id", id);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    };
    /**
     * Opens the three-entry action menu for the long-pressed row. The entry ids report, copy and
     * delete are routed in Select to Report, CopyContent and DelLetter.
     */
    private View.OnLongClickListener longclick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // The position comes from the view tag set in getView. It is captured here so the
            // dialog callback acts on the row that was pressed.
            int p = (Integer) v.getTag();
            final ListDialog dialog = new ListDialog(context);
            dialog.show();
            dialog.listener = new ListDialog.ListDialogListener() {
                @Override
                public void Select(String id, String name) {
                    dialog.dismiss();
                    if (id.equals("report"))
                        Report(p);
                    if (id.equals("copy"))
                        CopyContent(p);
                    if (id.equals("delete"))
                        DelLetter(p);
                }
            };
            dialog.setTitle("none");
            JSONArray t = new JSONArray();
            try {
                t = new JSONArray("[{'id':'report','value':'举报'},{'id':'copy','value':'复制'},{'id':'delete','value':'删除'}]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dialog.SetJSON(t);
            // Returning false leaves the long-press unconsumed, so other handling of the event may
            // still run after the dialog opens.
            return false;
        }
    };

    /**
     * Asks for confirmation first. Only the dialog answer "ok" goes on to ReportDo, and nothing
     * happens when context is null.
     */
    public void Report(final int a) {
        if (context == null) return;
        MsgDialog dialog = new MsgDialog(context, "举报", "确定举报吗？", "取消", "确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String id) {
                if (id.equals("ok"))
                    ReportDo(a);
            }
        };
        dialog.show();
    }

    /**
     * Last server reply, written by the background threads of ReportDo and DelLetter and then
     * tested against "error".
     */
    public String response;
    /**
     * Reports the message at position a. The sender's uid and the decoded content are read on the
     * calling thread, then posted from a new thread so the network call stays off the UI thread.
     */
    public void ReportDo(final int a) {
        String uid = null;
        String content = null;
        try {
            JSONObject json = (JSONObject) array.get(a);
            uid = json.getString("uid");
            content = json.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
        } catch (Exception e) {
        }
        final String u2 = myuid;
        final String u = uid;
        final String r = content;
        // The loading popup opened here is closed in handleMessage whatever the outcome.
        Pop.getInstance(context).show("loading", "请稍后");
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", u);
                params.put("uid2", u2);
                params.put("reason", "letter");
                params.put("remark", r);
                String log = u + "-" + u2 + "-letter-" + r;
                log(log);
                String url = App.getServer() + "user/report.jsp";
                response = myURL.post(url, params);
                // A reply of "error" sends -1, which only closes the popup. Any other reply sends
                // 1, which also shows the success toast.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * Copies the decoded content of row a to the clipboard. If reading fails, content stays null
     * and that value is passed to setText.
     */
    public void CopyContent(final int a) {
        String content = null;
        try {
            JSONObject json = (JSONObject) array.get(a);
            content = json.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
        } catch (Exception e) {
        }
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
        Toast("已经复制到粘贴板");
    }

    /**
     * Deletes row a at once on the screen, then asks the server to delete it, using the item's "t"
     * value as the time key.
     */
    public void DelLetter(final int a) {
        String t = null;
        try {
            JSONObject json = (JSONObject) array.get(a);
            json.getString("uid");
            t = json.getString("t");
        } catch (Exception e) {
        }
        // Removing the row before the request means it does not come back if the server call
        // fails.
        array.remove(a);
        notifyDataSetChanged();
        try {
            // A missing "t" falls back to "0". After URL encoding, every "%" becomes "@", so ":"
            // encodes to "%3A" and is sent as "@3A".
            if (t == null) t = "0";
            t = URLEncoder.encode(t, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        t = t.replaceAll("%", "@");
        final String finalt = t;
        new Thread() {
            @Override
            public void run() {
                String url = App.getServer() + "letter/del.jsp";
                // Parameters are added to the query string directly, with myuid as uid and the
                // encoded key as time.
                url += "?uid=" + myuid + "&time=" + finalt;
                response = myURL.get(url);
                log("url---" + url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    // Success sends 2, which only closes the popup.
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that built the
     * adapter, normally the UI thread. That lets the background threads close the popup and show
     * toasts through it.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // The instance is fetched before the static close, in case close needs the popup built
            // for this context.
            Pop.getInstance(context);
            Pop.close();
            if (msg.what == 1) {
                Toast("举报成功 我们尽快处理");
                return;
            }
            // Delete success, code 2, and failure, code -1, both end once the popup is closed,
            // with no message.
            if (msg.what == 2) {
                return;
            }
        }

        ;
    };

    /**
     * Shows str through MyToast using the adapter's context.
     */
    public void Toast(String str) {
        MyToast.show(context, str);
    }

    public void log(String s) {
        Log.i("log", s);
    }
}
