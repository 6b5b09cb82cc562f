/*
 * Binds each JSON notice in the inherited array to a notice_item row. Title and content are
 * URL-decoded, content goes through user.readHTML with clickable links, and the row's button shows
 * text_ok. The button keeps its action string in its content description and hands it to Action.Do
 * when tapped.
 */
package com.brilatra;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.list.MyAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Action;
import tools.User;

public class NoticeAdapter extends MyAdapter {
    public LayoutInflater inflater;
    public Context context;
    int yellow = 0;
    int grey = 0;
    User user;

    public NoticeAdapter(Context c) {
        context = c;
        user = new User(c);
        inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Fields default to empty, and reading stops at the first missing key. A missing content
        // therefore also blanks time, action_ok and text_ok, and leaves title not decoded.
        String title = "";
        String content = "";
        String time = "";
        String action_ok = "";
        String text_ok = "";
        try {
            JSONObject obj = array.get(position);
            title = obj.getString("title");
            content = obj.getString("content");
            time = obj.getString("time");
            title = URLDecoder.decode(title, "UTF-8");
            content = URLDecoder.decode(content, "UTF-8");
            action_ok = obj.getString("action_ok");
            text_ok = obj.getString("text_ok");
        } catch (JSONException e) {

        } catch (UnsupportedEncodingException e) {

        }

        // 自定义视图
        final Cache cache;
        // Rows are recycled, and the Cache tag holds the four looked-up views, so findViewById
        // runs only when a row is first inflated.
        if (convertView == null) {
            cache = new Cache();
            convertView = inflater.inflate(R.layout.notice_item, parent, false);
            cache.title = (TextView) convertView.findViewById(R.id.c_title);
            cache.content = (TextView) convertView.findViewById(R.id.c_content);
            cache.time = (TextView) convertView.findViewById(R.id.c_time);
            cache.btn = (TextView) convertView.findViewById(R.id.c_btn);

            convertView.setTag(cache);
        } else
            cache = (Cache) convertView.getTag();

        //数据填充

        cache.title.setText(title);

        cache.content.setText(user.readHTML(content));
        cache.content.setMovementMethod(LinkMovementMethod.getInstance());

        cache.time.setText(time);
        cache.btn.setText(text_ok);
        // Storing the action on the view lets the one shared listener read it from whichever
        // button was tapped.
        cache.btn.setContentDescription(action_ok);
        cache.btn.setOnClickListener(btn_click);
        return convertView;
    }

    private View.OnClickListener btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The content description set in getView is the action string passed to Action.Do.
            String action = (String) view.getContentDescription();
            new Action(context).Do(action);
        }
    };

    private final class Cache {
        public TextView title;
        public TextView content;
        public TextView time;
        public TextView btn;
    }
}
