/*
 * Binds a list of JSON feed entries to Android list rows, picking one of six row layouts from each
 * entry's "item" string. getItemViewType maps that string to a type constant, and getView inflates
 * the matching layout once, keeps its subviews in a Cache holder stored as the view's tag, and
 * fills the header shared by every row. It then passes the type-specific content to showVoice,
 * showPhoto, showNotice or showGift. The click listeners read back values that getView put on
 * views (uid in the content description, row position in the tag or id), look the entry up in
 * array again, and open the user, letter, photo viewer or report screens. Del removes an entry
 * from the list and refreshes it first, then posts the deletion to the server on a background
 * thread.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.list.ListView;
import com.list.MyAdapter;
import com.my.RoundImageView;
import com.bramerel.Pic;
import com.almefen.MyPlayer;
import com.almefen.MyVoice;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Say;
import tools.User;
import tools.myURL;

/**
 * Entries are read from the inherited array as JSONObjects by position, and the listeners cast
 * context to Activity to run overridePendingTransition, so the adapter must be built with an
 * Activity.
 */
public class FeedAdapter  extends MyAdapter {

    public JSONArray jsons;
    public Context context;
    public LayoutInflater inflater;
    public User user;

    final int REPORT = 1;
    final int DELETE = 2;
    /**
     * The row types must stay the contiguous values 0 to 5, because Android requires
     * getItemViewType to return a value from zero up to getViewTypeCount minus one.
     */
    final int SAY = 0;
    final int VOICE = 1;
    final int PHOTO = 2;
    final int HEAD = 3;
    final int GIFT = 4;
    final int NOTICE = 5;

    /**
     * The constructor stores the given list on the inherited listview field and builds one User
     * helper, which the login, owner and photo checks below reuse.
     */
    public FeedAdapter(Context context, ListView listview ) {
        inflater = LayoutInflater.from(context);

        this.context = context;

        user = new User(context);

        this.listview = listview;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of row type constants, SAY through NOTICE.
        return 6;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never selectable as whole list items. Clicks reach only the child views that
        // get listeners in getView.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {

        // If the entry has no "item" key, the exception is caught and item stays "", so the row
        // falls back to SAY. Any unknown string does the same, while "head", for example, gives 3.
        // The checks are separate ifs, but the strings differ, so at most one of them matches.
        JSONObject json = array.get(position);
        String item = "";
        try {
            item = json.getString("item");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int type = SAY;

        if (item.equals("say")) {
            type = SAY;
        }

        if (item.equals("voice")) {
            type = VOICE;
        }

        if (item.equals("photo")) {
            type = PHOTO;
        }

        if (item.equals("head")) {
            type = HEAD;
        }

        if (item.equals("gift")) {
            type = GIFT;
        }

        if (item.equals("notice")) {
            type = NOTICE;
        }

        return type;
    }

    /**
     * A view holder. Only the fields that belong to the inflated layout are filled, so fields for
     * other row types stay null, while the header fields are set for every layout.
     */
    private final class Cache{

        //大家都有
        public TextView nick;  //4 昵称
        public TextView age;  //5 年龄
        public RoundImageView head;  //3 头像
        public TextView time;  //8 时间
        public TextView address;  //9 地址
        public ImageView more;  //2 其他
        public ImageView letter;

        //说说
        public TextView content;   //6内容

        public TextView title;    //1 标题

        //语音
        public ImageView voice_cover;
        public MyVoice c_voice;

        //照片
        public ImageView[] ps;
        public LinearLayout line1;
        public LinearLayout line2;
        public LinearLayout line3;
        public RelativeLayout photo_lock;
        public TextView lock_sum;

        //送礼物
        public TextView nick2;  //7 昵称2
        public ImageView img;
        public TextView text; //8 文字

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // These defaults stay in place for any key that is missing, so a missing field shows as
        // empty text, except time, which shows "123".
        String content = "";  //内容
        String title = "";  //标题
        String uid = "";  //用户id
        String nick = "";  //昵称
        String head = "";  //头像
        String age = "";  //年龄
        String address = "";  //地址

        String gender = ""; //性别

        String time = "123"; //时间

        // The keys are read one after another, so the first missing key skips all the reads after
        // it. A missing "address", for example, leaves age, time, content, title and gender at
        // their defaults. Content and title are URL-decoded as UTF-8, which turns "+" into a space
        // and "%E4%BD%A0" into a Chinese character.
        try {

            JSONObject json = array.get(position);
            uid = json.getString("uid");   //id
            nick = json.getString("nick");   //昵称
            head = json.getString("head");   //头像
            address = json.getString("address");   //地址
            age = json.getString("age");   //年龄
            time = json.getString("time");   //时间
            content = json.getString("content");   //内容
            content = URLDecoder.decode(content, "UTF-8");
            title = json.getString("title");    //标题
            title = URLDecoder.decode(title, "UTF-8");
            time = json.getString("time");  //时间
            gender = json.getString("gender");  //性别

        } catch (UnsupportedEncodingException e) {

        } catch (JSONException e) {

        }

        boolean lock = user.PhotoVIP(uid);

        Cache cache;

        int type = getItemViewType(position);

        // Android only hands back a recycled view that was created for the same view type, so the
        // Cache in its tag always matches the layout reused here.
        if (convertView == null) {

            cache = new Cache();

            switch (type) {
                case SAY:
                    convertView = inflater.inflate(R.layout.feed_say, parent, false);
                    cache.content = (TextView)convertView.findViewById(R.id.content);
                    break;

                case VOICE:
                    convertView = inflater.inflate(R.layout.feed_voice, parent, false);
                    cache.voice_cover = (ImageView)convertView.findViewById(R.id.voice_cover);
                    cache.c_voice = (MyVoice)convertView.findViewById(R.id.voice);
                    cache.title = (TextView)convertView.findViewById(R.id.title);
                    break;

                case PHOTO:
                // Photo and head entries share the photo layout and are drawn by the same
                // showPhoto code.
                case HEAD:
                    convertView = inflater.inflate(R.layout.feed_photo, parent, false);
                    cache.title = (TextView)convertView.findViewById(R.id.title);
                    cache.line1 = (LinearLayout)convertView.findViewById(R.id.line1);
                    cache.line2 = (LinearLayout)convertView.findViewById(R.id.line2);
                    cache.line3 = (LinearLayout)convertView.findViewById(R.id.line3);
                    cache.photo_lock = (RelativeLayout)convertView.findViewById(R.id.photo_lock);
                    cache.lock_sum = (TextView)convertView.findViewById(R.id.lock_sum);

                    //做9个img
                    String className = context.getApplicationInfo().packageName;
                    cache.ps = new ImageView[9];
                    for (int i = 0; i < 9; i++)
                    {
                        String img = "p" + i;
                        int id = context.getResources().getIdentifier(img, "id", className);
                        cache.ps[i] = (ImageView)convertView.findViewById(id);
                    }

                    break;

                case GIFT:
                    convertView = inflater.inflate(R.layout.feed_gift, parent, false);
                    cache.title = (TextView)convertView.findViewById(R.id.title);
                    cache.img = (ImageView)convertView.findViewById(R.id.img);
                    cache.text = (TextView)convertView.findViewById(R.id.text);
                    cache.nick2 = (TextView)convertView.findViewById(R.id.nick2);

                    break;

                case NOTICE:
                    convertView = inflater.inflate(R.layout.feed_notice, parent, false);
                    cache.title = (TextView)convertView.findViewById(R.id.title);
                    cache.content = (TextView)convertView.findViewById(R.id.content);
                    break;

            }

            // Every one of the five layouts must contain these header ids. Otherwise findViewById
            // returns null and the setters below throw a NullPointerException.
            cache.nick = (TextView)convertView.findViewById(R.id.nick);
            cache.age = (TextView)convertView.findViewById(R.id.age);
            cache.head = (RoundImageView)convertView.findViewById(R.id.head);
            cache.time = (TextView)convertView.findViewById(R.id.time);
            cache.address = (TextView)convertView.findViewById(R.id.address);
            cache.more = (ImageView)convertView.findViewById(R.id.more);
            cache.letter = (ImageView)convertView.findViewById(R.id.letter);

            // Storing the holder as the tag means the findViewById lookups only run when a row is
            // first inflated, not on each scroll.
            convertView.setTag(cache);
        } else {

            cache = (Cache)convertView.getTag();
        }

        // The uid and position are set again on every call, because a recycled view still carries
        // the previous row's values. user_click and more_click read the uid from the content
        // description, and more_click and letter_click read the position from the tag.
        cache.nick.setContentDescription(uid);
        cache.nick.setOnClickListener(user_click);

        cache.head.setContentDescription(uid);

        cache.more.setTag(position);
        cache.more.setContentDescription(uid);
        cache.letter.setTag(position);

        cache.head.setOnClickListener(user_click);
        cache.more.setOnClickListener(more_click);
        cache.letter.setOnClickListener(letter_click);

        //头像1
        Glide.with(context).load(head)
                               .placeholder(R.drawable.empty_circle)
                               .into(cache.head);

        //昵称1
        cache.nick.setText(nick);

        //时间1
        cache.time.setText(time);

        //地址1
        cache.address.setText(address);

        //年龄1
        //解决背景图形padding的问题
        int pd_btm = cache.age.getPaddingBottom();
        int pd_top = cache.age.getPaddingTop();
        int pd_rte = cache.age.getPaddingRight();
        int pd_lft = cache.age.getPaddingLeft();

        // Any gender other than "boy", including a missing one, gets the girl background.
        if (gender.equals("boy")) {
            cache.age.setBackgroundResource(R.drawable.gender_boy_small);
        } else {
            cache.age.setBackgroundResource(R.drawable.gender_girl_small);
        }

        cache.age.setPadding(pd_lft, pd_top, pd_rte, pd_btm);

        cache.age.setText(age);

        // The switch has no default, because getItemViewType only returns these six values.
        switch (type) {
            case SAY:
                //内容
                cache.content.setText(content);
                break;

            case VOICE:
                showVoice(cache, title, content, position);
                break;

            case PHOTO:
            case HEAD:
                showPhoto(cache, title, content, position, lock);
                break;

            case NOTICE:
                showNotice(cache, title, content, position);
                break;

            case GIFT:
                showGift(cache, title, content, position);
                break;
        }

        return convertView;
    }

    //系统通知
    public void showNotice(Cache cache, String title, String content, int position) {

        try {
            // For notices the content is itself a JSON object with text, color and bg. A bad color
            // string makes Color.parseColor throw an IllegalArgumentException, which is caught
            // below.
            JSONObject json = new JSONObject(content);
            String text = json.getString("text");
            String color = json.getString("color");
            String bg = json.getString("bg");

            //通知
            cache.content.setText(text);

            //标题
            cache.title.setText(title);

            //背景颜色
            cache.title.setBackgroundColor(Color.parseColor(bg));
            cache.content.setBackgroundColor(Color.parseColor(bg));

            //文字颜色
            cache.title.setTextColor(Color.parseColor(color));
            cache.content.setTextColor(Color.parseColor(color));


        } catch (JSONException e) {

        } catch (IllegalArgumentException e) {

        }
    }

    //送礼物
    public void showGift(Cache cache, String text, String content, int position) {

        // The text parameter receives the row's decoded title and is shown in cache.text. The
        // heading is built here from the gift name. content is expected as JSON with url, uid,
        // name, nick and way.
        try {
            JSONObject json = new JSONObject(content);
            String url = json.getString("url");  //礼物的url
            String s_id = json.getString("uid");  //g送礼物的id
            String name = json.getString("name");  //礼物name
            String s_nick = json.getString("nick");  //送礼物的昵称
            String way = json.getString("way");  //匿名or公开

            String title = "收到一个礼物:" + name;

            // Searches the whole raw JSON string, so "reward" appearing in any key or value
            // switches the heading to the medal text.
            if (content.indexOf("reward") != -1) {
                title = "获得一枚奖章";
            }

            cache.title.setText(title);

            cache.text.setText(text);

            //匿名or公开
            if (way.equals("private")) {
                cache.nick2.setText("匿名");
                cache.nick2.setContentDescription("0");
                cache.nick2.setOnClickListener(user_click);
            } else {
                cache.nick2.setText(s_nick);
                cache.nick2.setContentDescription(s_id);
                cache.nick2.setOnClickListener(user_click);
            }

            //图片
            Glide.with(context).load(url)
                    .placeholder(R.drawable.empty)
                    .into(cache.img);

        } catch (JSONException e) {

        }

    }

    //语音
    public void showVoice(Cache cache, String title, String content, int position) {

        // content is expected as JSON with url, cover and second, for example
        // {"url":"...","cover":"...","second":12}. If it fails to parse, these defaults are used
        // for the cover image.
        String url = "";
        String cover = "";
        int second = 0;

        try {
            JSONObject json = new JSONObject(content);
            url = json.getString("url");
            cover = json.getString("cover");
            second = json.getInt("second");

            cache.c_voice.setIndex(position);
            cache.c_voice.init(url, second);
            // Playback state lives in the MyPlayer singleton and is keyed by list position.
            // Comparing the two lets a recycled row show whether its own clip is playing, and
            // playing must be set before UI redraws the control.
            if (MyPlayer.getInstance(context).index == position) {
                cache.c_voice.playing = true;
            } else {
                cache.c_voice.playing = false;
            }

            cache.c_voice.UI(second);


        } catch (JSONException e) {

        }

        // An empty title hides the title view. A non-empty one shows it again, which is needed
        // because a recycled row may have been hidden.
        if (title.equals("")) {
            cache.title.setVisibility(View.GONE);
        } else {
            cache.title.setVisibility(View.VISIBLE);
        }

        //标题
        cache.title.setText(title);


        Glide.with(context).load(cover)
                .placeholder(R.drawable.empty)
                .into(cache.voice_cover);

    }

    //照片
    public void showPhoto(Cache cache, String title, String content, int position, boolean lock) {
        // The content is a JSON array of photo objects. If it cannot be parsed, jsons stays an
        // empty array.
        String url = "";

        JSONArray jsons = new JSONArray();
        try {
            jsons = new JSONArray(content);  //照片组
            JSONObject json = jsons.getJSONObject(0);  //第一张照片
            url = json.getString("url");

        } catch (JSONException e) {

        }

        // A parse failure gives a sum of 0, and all nine images are then hidden.
        int sum = jsons.length();

        cache.photo_lock.setVisibility(View.INVISIBLE);

        // Chooses how many rows of three to show from the photo count. For example, 1 to 3 photos
        // show one row and 5 photos show two rows. The default case shows all three rows, and it
        // also catches 0 and any count above 6.
        switch (sum) {
            case 1:
                cache.line1.setVisibility(View.VISIBLE);
                cache.line2.setVisibility(View.GONE);
                cache.line3.setVisibility(View.GONE);
                break;

            case 2:
            case 3:
                cache.line1.setVisibility(View.VISIBLE);
                cache.line2.setVisibility(View.GONE);
                cache.line3.setVisibility(View.GONE);
                break;

            case 4:
            case 5:
            case 6:
                cache.line1.setVisibility(View.VISIBLE);
                cache.line2.setVisibility(View.VISIBLE);
                cache.line3.setVisibility(View.GONE);
                break;

            default:
                cache.line1.setVisibility(View.VISIBLE);
                cache.line2.setVisibility(View.VISIBLE);
                cache.line3.setVisibility(View.VISIBLE);
                break;

        }

        String server_img = App.getServerImg();

        // All nine slots are visited so that images left over from a recycled row are hidden.
        // Slots below sum become visible and clickable.
        for (int i = 0; i < 9; i++) {

            if (i < sum) {
                cache.ps[i].setVisibility(View.VISIBLE);
                // Stores the row position as the view id and the photo index as the content
                // description, and photo_click reads both back. Reassigning the id is harmless
                // here because the view is reached through cache.ps.
                cache.ps[i].setId(position);                    //feed
                cache.ps[i].setContentDescription(String.valueOf(i));  //photo

                cache.ps[i].setOnClickListener(photo_click);
            } else {
                cache.ps[i].setVisibility(View.INVISIBLE);
            }

            // Thumbnail paths get "small" replaced by "mid" and are then prefixed with the image
            // server. For example, "u/small/1.jpg" becomes server_img + "u/mid/1.jpg".
            try {
                JSONObject json = jsons.getJSONObject(i);
                url = json.getString("url");
                url = url.replace("small", "mid");
                url = server_img + url;

            } catch (JSONException e) {

            }
            Glide.with(context).load(url)
                    .placeholder(R.drawable.empty)
                    .into(cache.ps[i]);



        }

        //无标题不显示
        if (title.equals("")) {
            cache.title.setVisibility(View.GONE);
        } else {
            cache.title.setVisibility(View.VISIBLE);
        }

        //标题
        cache.title.setText(title);

    }

    //查看大图
    private View.OnClickListener photo_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //得到数字 自定义类型
            int i = view.getId();
            String cur = (String)view.getContentDescription();

            try {
                JSONObject json = array.get(i);
                // These reads throw if the entry has no uid or id key, and the catch below then
                // means no viewer opens.
                json.getString("uid");
                json.getString("id");
                String content = json.getString("content");

                content = URLDecoder.decode(content, "UTF-8");

                JSONArray jsons = new JSONArray(content);

                Intent intent = new Intent(context, PhotoViewActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("cur", cur);

                List<Pic> pics = new ArrayList<Pic>();

                for (int j = 0; j < jsons.length(); j++) {

                    JSONObject p = jsons.getJSONObject(j);
                    // Builds the viewer URLs from the raw "url" values with the server prefix,
                    // without the small-to-mid replacement that the thumbnails use.
                    String s = App.getServerImg() + p.getString("url");
                    Pic pic = new Pic(s);
                    pics.add(pic);
                }

                // ArrayList implements Serializable, which lets the list be stored in the bundle
                // as a whole.
                bundle.putSerializable("pics", (Serializable) pics);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                intent.putExtras(bundle);

                context.startActivity(intent);

                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
                        R.anim.activity_open_exit);
            } catch (Exception e) {

            }
        }
    };

    //私信
    private View.OnClickListener letter_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Returns without doing anything when no user is logged in.
            if (!user.IFLogin()) {
                return;
            }

            int position = (Integer)view.getTag();

            String uid2 = null;
            String nick2 = "";
            String id = "";
            String item = "";

            // The inner try means a missing id or nick leaves them as "" while uid and item are
            // still kept. A missing uid leaves uid2 null, which then becomes "null" in the string
            // below.
            try {

                JSONObject json = array.get(position);
                uid2 = json.getString("uid");
                item = json.getString("item");

                try {
                    id = json.getString("id");
                    nick2 = json.getString("nick");
                } catch (Exception e) {

                }

            } catch (Exception e) {

            }

            // Packs the values into one query-style string without URL-encoding them. For example,
            // uid "7", id "42" and nick "n" give "uid=7&id=42&nick=n".
            id = "uid=" + uid2  + "&id=" + id + "&nick=" + nick2;  //格式话一下这个变量

            Intent intent = new Intent(context, LetterActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid2", uid2);
            bundle.putString("item", item);
            bundle.putString("id", id);          //包含了uid、id和昵称
            intent.putExtras(bundle);
            context.startActivity(intent);

            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
                    R.anim.activity_open_exit);

        }
    };


    private View.OnClickListener user_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The content description holds the target uid, where "0" marks an anonymous gift
            // sender. The transition below runs in both branches, even when no activity starts.
            String uid2 = (String)view.getContentDescription();
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid2);

            intent.putExtras(bundle);

            if (uid2.equals("0")) {
                Say.show(context, "info", "对方匿名赠送");
            } else {
                context.startActivity(intent);
            }

            ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
                    R.anim.activity_open_exit);

        }
    };

    private View.OnClickListener more_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The position comes from the tag and the row owner's uid from the content
            // description, both set in getView. The final position is captured by the dialog
            // callback, which calls Report or Del depending on the chosen value.
            final int position = (Integer)view.getTag();
            final ListDialog dialog = new ListDialog(context);
            dialog.show();
            dialog.setTitle("none");
            dialog.listener = new ListDialog.ListDialogListener() {
                @Override
                public void Select(String value, String nick) {
                    dialog.dismiss();
                    if (value.equals("report")) {
                        Report(position);
                    }

                    if (value.equals("delete")) {
                        Del(position);
                    }
                }
            };

            String uid2 = "";
            String uid = (String)view.getContentDescription();

            // When getUID2 returns "0", uid2 stays "". Otherwise it holds the current user's id,
            // and a row whose uid equals it offers delete instead of report. For example, current
            // uid "5" and row uid "5" give the delete option.
            if (!user.getUID2().equals("0")) {
                uid2 = user.getUID2();
            }

            String mm;

            if (uid.equals(uid2)) {
                // The single-quoted JSON is accepted because org.json parses leniently.
                mm = "[{'id':'delete','value':'删除'}]";
            } else {
                mm = "[{'id':'report','value':'举报'}]";
            }

            JSONArray jsons = new JSONArray();
            try {
                jsons = new JSONArray(mm);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dialog.SetJSON(jsons);
        }
    };

    public void Report(int position){

        // If the entry cannot be read, uid and content stay null, and the remark becomes
        // "feed-----------null".
        String uid = null;
        String content = null;
        try {
            JSONObject json = array.get(position);
            uid = json.getString("uid");
            content = json.getString("content");
            content = URLDecoder.decode(content, "UTF-8");
        } catch (Exception e){

        }

        Intent intent = new Intent(context, ReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("remark", "feed-----------" + content);
        intent.putExtras(bundle);
        context.startActivity(intent);

        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
                R.anim.activity_open_exit);
    }

    /**
     * The row is removed and the list refreshed before the server request is sent, so the list
     * changes at once whatever the result of the request.
     */
    public void Del(final int position){

        final String sid = user.getSID();

        String id = null;

        try{
            JSONObject j = array.get(position);
            id = j.getString("id");
        } catch (Exception e) {
        }

        array.remove(position);
        notifyDataSetChanged();

        user.Log("id:----------" + id);

        // The anonymous Thread can only capture a final local, so the id is copied here first.
        final String finalId = id;
        (new Thread() {
            @Override
            public void run() {

                // Posts the session id and the entry id to feed/del.jsp on a separate thread so
                // the UI thread does not block on the network. The return value of myURL.post is
                // not read.
                Map<String, String> j = new HashMap<String, String>();
                j.put("sid", sid);
                j.put("id", finalId);
                myURL.post(App.getServer() + "feed/del.jsp", j);
            }
        }).start();

    }

}
