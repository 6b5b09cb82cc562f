/*
 * Shows a dialog that slides a panel up, sets its title, and fills a pull-to-refresh list from a
 * server address built from the given data string. The constructor only stores the title, data and
 * user id. Views are found and wired in onCreate, which has to run before open or close because
 * both animate the list panel. Tapping the close icon or the root backdrop plays the slide-down
 * animation, and the dialog is dismissed only when that animation ends.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilatra.R;
import com.brilatra.TalkPraiseAdapter;
import com.list.ListView;

import tools.User;

public class DataDialog extends SafeDialog implements View.OnClickListener{
    LinearLayout list;
    Context context = null;

    ListView listview;
    SwipeRefreshLayout refresh;


    RelativeLayout root;
    ImageView close;
    TextView c_title;
    TalkPraiseAdapter adapter;
    String title = "";
    String uid="";
    String data="";
    User user;
    public DataDialog(Context context,String title,String data){
        super(context, R.style.Dialog);
        this.context = context;
        user=new User(context);
        uid=user.getUID2();
        this.title=title;
        this.data=data;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_data);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        list = findViewById(R.id.list);
        // The panel is looked up first because open animates it straight away.
        open();

        // The server base string from resources is joined directly to data, so data must be the
        // part that follows it. With base S and data "list?id=5", the result is S + "list?id=5".
        final String url = context.getString(R.string.server) + data;

        Log.e("11", "111url----------------------" + url);

        root = findViewById(R.id.root);
        root.setOnClickListener(this);

        close = findViewById(R.id.close);

        c_title = findViewById(R.id.title);

        c_title.setText(title);


        close.setOnClickListener(this);

        listview = findViewById(R.id.listview);

        refresh = findViewById(R.id.refresh);
        // The refresh layout and the adapter are both attached to the list view before setData
        // passes it the url.
        listview.setRefresh(refresh);

        adapter = new TalkPraiseAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);



        // A pull-to-refresh gesture passes control to the list view's ReLoad.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

    }

    /**
     * Makes the panel visible and plays the open_up animation. Its listener is empty, so nothing
     * runs when it ends.
     */
    public void open() {
        list.setVisibility(View.VISIBLE);
        Animation go_in = AnimationUtils.loadAnimation(context, R.anim.open_up);// 加载
        go_in.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
        go_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        list.startAnimation(go_in);

    }

    /**
     * The dialog is dismissed only from onAnimationEnd, so it stays on screen for the whole
     * close_down animation. The panel is set visible first so the animation can be seen.
     */
    public void close() {
        list.setVisibility(View.VISIBLE);
        Animation go_out = AnimationUtils.loadAnimation(context, R.anim.close_down);// 加载
        go_out.setFillAfter(true);// 动画执行完后是否停留在执行完的状态
        go_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
        list.startAnimation(go_out);
    }

    @Override
    public void onClick(View v) {
        // The close icon and the root backdrop both lead to the same animated close.
        switch (v.getId()) {
            case R.id.close:
                close();
                break;
            case R.id.root:
                close();
                break;
        }
    }
}
