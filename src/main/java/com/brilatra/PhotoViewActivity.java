/*
 * Shows a full-screen, swipeable gallery of the pictures passed in the launching intent's "pics"
 * extra, one zoomable page per picture, with a row of dots that follows the current page. Each
 * page first loads a small image, then, for http URLs, replaces it with the large one. The "type"
 * request value picks what the action button does. "head" runs a permission check and then opens
 * PhotosActivity, whose returned picture is drawn on the first page. "photo" fetches the user's
 * photo list on a worker thread, and the button then deletes the shown photo after a confirmation
 * dialog.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dialog.MsgDialog;
import com.my.MyActivity;
import com.bramerel.PhotoPermission;
import com.bramerel.Pic;
import com.photoview.PhotoView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tools.Alert;
import tools.App;
import tools.BarUtils;
import tools.MyToast;
import tools.User;
import tools.myURL;

/**
 * Worker threads write response, and the handler parses it on the thread that created the handler.
 */
public class PhotoViewActivity extends MyActivity {

    Context context;
    PhotoPermission photoPermission;

    User user;
    String uid, sid;

    PhotoView photoView1, photo_view;
    ImageView loading;

    View title_status_bar;

    RadioGroup radios;


    /**
     * Both getPhotos and Del write response from background threads, and only the PHOTO message
     * reads it.
     */
    String type = "",response;
    TextView button;

    /**
     * Del reads this by pager position, so the server list must be in the same order as the pics
     * extra.
     */
    JSONArray jsons = null;

    /**
     * getPhotos posts PHOTO when the request succeeded, or -1 when myURL.get returned "error".
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PHOTO:
                    try {
                        // On bad JSON jsons stays null, and Del() then returns without deleting.
                        jsons = new JSONArray(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case -1:
                    user.NetError();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);
        BarUtils.setBarTransparent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        user = new User(this);
        uid = user.getUID2();
        sid = user.getSID2();

        button = (TextView) findViewById(R.id.button);

        // A missing type becomes "", so the equals checks here and in onClick never see null.
        type = user.Request("type");
        if (type == null) type = "";
        if (type.equals("head")) button.setVisibility(View.VISIBLE);
        if (type.equals("photo")) {
            button.setVisibility(View.VISIBLE);
            button.setText("删除");
            // The list is loaded in advance so that Del has the server ids of the photos.
            getPhotos();
        }

        // Without a pics list the method returns here, leaving photoPermission null, which is why
        // onClick checks it before use.
        if (getIntent().getExtras() == null) return;
        if (getIntent().getExtras().get("pics") == null) return;
        // Unchecked cast: the extra must hold a List of Pic.
        pics = (List<Pic>) getIntent().getExtras().get("pics");
        if (pics == null) return;

        title_status_bar = findViewById(R.id.title_status_bar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        radios = (RadioGroup) findViewById(R.id.radios);

        // Keeps two pages alive on each side, so up to five page views and their bitmaps exist at
        // once.
        viewPager.setOffscreenPageLimit(2);

        adapter = new PicPagerAdapter();
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // "cur" is the starting index. Non-numeric text makes parseInt throw. With "2" and four
        // pics, the third page opens and the third dot is checked.
        String c = user.Request("cur");
        if (c == null) c = "0";
        int cur = Integer.parseInt(c);
        viewPager.setCurrentItem(cur);

        // 6dp dots. At density 3.0, 6*3+0.5 = 18.5, which truncates to 18px, with 9px margins on
        // each side.
        int w = dip2px(6);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(w, w);
        layoutParams.setMargins(w / 2, 0, w / 2, 0);

        for (int i = 0; i < pics.size(); i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setBackgroundResource(R.drawable.photo_view_radio);
            radioButton.setButtonDrawable(null);
            radios.addView(radioButton, layoutParams);
            if (i == cur) radioButton.setChecked(true);
        }

        // The dots are still created and kept checked, but hidden for a single picture or for more
        // than six.
        if (pics.size() <= 1 || pics.size() > 6) radios.setVisibility(View.GONE);

        initPageChange();

        setStatusBarHeight(getStatusBarHeight(context));//设置沉浸式状态栏

        photoPermission = new PhotoPermission(context);
        // Permit is the callback that leads to head(), so the picker opens only after the
        // permission flow allows it.
        PhotoPermission.PermitListener permitListener=new PhotoPermission.PermitListener() {
            @Override
            public void Permit() {
                head();
            }
        };
        photoPermission.setPermitListener(permitListener);
    }

    /**
     * Builds the list URL from uid and does a blocking GET off the UI thread, then signals the
     * handler.
     */
    public void getPhotos() {
        new Thread() {
            public void run() {
                String url = App.getServer() + "photo/get.jsp?uid=" + uid;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(PHOTO);
                }
            }
        }.start();
    }

    /**
     * Only the "ok" selection from the dialog leads to a delete.
     */
    public void DelAsk(){
        MsgDialog dialog = new MsgDialog(context, "", "确定删除吗？", "取消", "确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String str) {
                if (str.equals("ok")) Del();
            }
        };
        dialog.show();
    }

    String id = "";

    public void Del() {
        if (jsons == null) return;
        // The current page index picks the JSON entry. For example, on the third page i = 2 reads
        // jsons[2].id, and an index past the array's end is reported through Alert.
        int i = viewPager.getCurrentItem();
        try {
            id = jsons.getJSONObject(i).getString("id");
        } catch (JSONException e) {
            Alert.show(context, e.toString());
        }

        new Thread() {
            public void run() {
                String url = App.getServer() + "photo/del.jsp?sid=" + sid + "&id=" + id;
                response = myURL.get(url);
                Log.e("--", App.getServer() + "photo/del.jsp?id=" + id);
            }
        }.start();
        MyToast.show(context, "删除成功");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.button:
                // For "head" the button starts the permission check. For "photo" it asks before
                // deleting.
                if (type.equals("head") && photoPermission != null)
                    photoPermission.checkPermissions();
                if (type.equals("photo"))
                    DelAsk();
                break;
        }
    }

    /**
     * Request code 100 is the one onActivityResult checks, together with result code 101.
     */
    public void head() {
        Intent intent = new Intent(context, PhotosActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("act", "cut");
        bundle.putString("type", "head");
        intent.putExtras(bundle);

        startActivityForResult(intent, 100);
    }

    public void Loading(ImageView img) {
        img.setVisibility(View.VISIBLE);
        // The linear interpolator keeps the loading animation at a constant rate.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        img.startAnimation(anim);
        anim.startNow();
    }

    /**
     * Two-stage load. Only URLs containing "http" show the spinner and go on to Large, while other
     * paths are drawn once with the spinner hidden.
     */
    public void Small(final String url, final PhotoView photoView, final ImageView loading) {
        if (url.indexOf("http")!=-1) Loading(loading);
        else loading.setVisibility(View.GONE);

        Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                photoView.setImageBitmap(resource);
                if (url.indexOf("http")!=-1)Large(url, photoView, loading);
            }
        });
    }

    public void Large(String url, final PhotoView photoView, final ImageView loading) {
        // Every "small" in the URL becomes "large", so "a_small.jpg" loads "a_large.jpg". When it
        // arrives it replaces the small bitmap and stops the spinner.
        Glide.with(context).load(url.replaceAll("small", "large")).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                photoView.setImageBitmap(resource);
                loading.clearAnimation();
                loading.setVisibility(View.GONE);
            }
        });
    }

    public int dip2px(float dip) {
        float density = this.context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel.
        return (int) (dip * density + 0.5F);
    }

    ViewPager viewPager;
    PicPagerAdapter adapter;
    List<Pic> pics;
    /**
     * The message code for a successful photo list; -1 marks a network error.
     */
    static final int PHOTO = 1;

    public void initPageChange() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int oldPagerPos = 0;

            @Override
            public void onPageSelected(int position) {
                this.oldPagerPos = position;
                // Checking a child of the RadioGroup unchecks the others, so exactly the selected
                // page's dot is on.
                RadioButton radioButton = (RadioButton) radios.getChildAt(position);
                radioButton.setChecked(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public class PicPagerAdapter extends PagerAdapter {

        /**
         * The page view itself is the key returned by instantiateItem, so it is removed directly.
         */
        public void destroyItem(View container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            View page = (View) object;
            pager.removeView(page);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.photo_view_page, null);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.photo_view);
            photoView.enable();
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The first page's view is kept so onActivityResult can draw the new picture into it.
            if (position == 0) photoView1 = photoView;
            ImageView loading = (ImageView) view.findViewById(R.id.loading);
            String url = pics.get(position).url;

            // The query string is dropped before any rename, so "a_mid.jpg?v=2" becomes
            // "a_mid.jpg".
            int pos = url.indexOf("?");
            if (pos != -1) url = url.substring(0, pos);

            url.replaceAll("_mid", "_large");

            // The first load uses the "_small" variant, so "a_mid.jpg" becomes "a_small.jpg".
            String url_small = url.replaceAll("_mid", "_small");
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
            Small(url_small, photoView, loading);
            final ViewPager pager = (ViewPager) container;
            // The page must be added to the pager and returned, because isViewFromObject compares
            // that same object.
            pager.addView(view);
            return view;
        }

        public int getCount() {
            // The page count follows pics, the same list that sets the number of dots.
            return pics.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            // An identity check, because the key object is the page view.
            return view == object;
        }
    }

    /**
     * 设置状态栏高度
     */
    public void setStatusBarHeight(int statusBarHeight) {
        title_status_bar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = title_status_bar.getLayoutParams();
        // Resizes the spacer view to the status bar's height so the title row sits below the bar.
        layoutParams.height = statusBarHeight;
        title_status_bar.setLayoutParams(layoutParams);
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // The lookup returns 0 when the dimension is absent, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 101 from the picker carries the new file path under "pic".
        if (requestCode == 100 && resultCode == 101) {
            if (data == null) return;
            Bundle sb = data.getExtras();
            String path = sb.getString("pic");
            MyToast.show(context, "上传成功");
            // Both caches are skipped so that a file rewritten at the same path is read again, not
            // served from cache.
            Glide.with(context)
                    .load(path)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(photoView1);
            new File(path).exists();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 goes to PhotoPermission, which then decides whether to call Permit.
        if (requestCode == 2) {
            photoPermission.onRequestPermissionsResult(requestCode,permissions,grantResults );
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
