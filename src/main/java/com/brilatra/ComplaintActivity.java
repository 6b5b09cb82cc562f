/*
 * Collects a report about another user and sends it to the server. On create it fetches
 * report/conf.jsp, and Conf2 fills in the reason list, the default contact phone and the upload
 * settings for AddUtils. The user picks one reason, enters a phone and adds screenshots chosen in
 * PhotosActivity once the photo permission is granted; showAlbum appends them to array and shows
 * them in the grid. Sumbit checks these inputs and hands the photos to AddUtils, whose listener
 * updates each grid item's text; on complate it stores the uploaded pic string and calls add,
 * which posts the report and shows the server's reply in a dialog.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.flow.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;
import com.my.ReportTextView;
import com.bramerel.Album;
import com.bramerel.Photo;
import com.bramerel.PhotoPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class ComplaintActivity extends MyActivity {

    AddAdapter adapter;
    PhotoPermission photoPermission;

    public Context context;
    User user;
    GridView gridview;
    String response = "";
    /**
     * uid is the reported user, taken from the launching request, and myuid is the signed-in user;
     * add sends both.
     */
    String sid = "", myuid = "", uid = "", phone = "", pic = "";
    String reason = "", url = "";
    MyEditText c_phone;
    FlowLayout mLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complaint);

        context = this;
        gridview = (GridView) findViewById(R.id.gridview);

        adapter = new AddAdapter(context);
        gridview.setAdapter(adapter);
        c_phone = (MyEditText) findViewById(R.id.c_phone);

        user = new User(context);
        myuid = user.getUID2();
        sid = user.getSID2();
        uid = user.Request("uid");

        photoPermission = new PhotoPermission(context);

        // Once access is granted, starts PhotosActivity 30 ms later through handler, with act set
        // to report and request code 102, which onActivityResult matches.
        PhotoPermission.PermitListener permitListener = new PhotoPermission.PermitListener() {
            @Override
            public void Permit() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, PhotosActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("act", "report");
                        intent.putExtras(bundle);
                        ((Activity) context).startActivityForResult(intent, 102);
                    }
                }, 30);
            }
        };
        photoPermission.setPermitListener(permitListener);

        // AddUtils is a shared instance, so this screen registers its own listener on it; every
        // upload event arrives in addListener.
        AddUtils.getInstance(context).SetAddListener(addListener);
        Conf();
    }

    /**
     * The messages carry no data; Conf2 and add2 read the shared response field when their message
     * is handled.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case CONF:
                    Conf2();
                    break;
                case ADD:
                    add2();
                    break;
            }

        }
    };

    /**
     * Checks run in order: reason, then phone, then screenshots. Screenshots are required only
     * while pic is empty, so once an upload has completed, a resubmit passes without photos.
     */
    public void Sumbit() {
        if (reason.equals("")) {
            MyToast.show2(context, "请选择举报原因");
            return;
        }

        if (c_phone.getText().equals("")) {
            MyToast.show2(context, "请填写联系电话");
            return;
        }

        if (pic.equals("") && (adapter.array == null || adapter.array.size() == 0)) {
            MyToast.show2(context, "请上传证据截图");
            return;
        }

        phone = c_phone.getText().toString();
        // Submission continues only in addListener.complate, which calls add.
        AddUtils.getInstance(context).upload_photos(array);

    }

    public void add() {

        TextView remark1 = (TextView) findViewById(R.id.report_remark);
        // Read on the main thread before the worker starts; it is final so the anonymous Thread
        // can use it.
        final String remark = remark1.getText().toString();

        Load.show(context);
        new Thread() {
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                map.put("uid2", myuid);
                map.put("phone", phone);
                map.put("reason", reason);
                map.put("remark", remark);
                map.put("pic", pic);
                map.put("phone", phone);
                String url = App.getServer() + "report/add.jsp";
                // The reply "error" becomes -1; any other text is kept as the message that add2
                // shows.
                response = myURL.post(url, map);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(ADD);
                }
            }
        }.start();

    }

    /**
     * Message codes for handler; -1 is the network error.
     */
    static final int CONF = 1, ADD = 2;

    public void add2() {
        Load.close();
        // The dialog body is the raw reply from report/add.jsp, and only the ok action closes the
        // screen.
        MsgDialog dialog = new MsgDialog(context, "温馨提示", response, "", "", "确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String action) {
                if (action.equals("ok")) {
                    finish();
                }
            }
        };
        dialog.show();
    }

    public void Conf() {
        final String API = App.getServer() + "report/conf.jsp?sid=" + sid;
        new Thread() {
            public void run() {
                response = myURL.get(API);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CONF);
                }
            }
        }.start();
    }

    /**
     * Requires the keys label, phone, endpoint, accessKeyId, accessKeySecret and bucket_name. A
     * single missing key throws before the phone, the list and AddUtils are set, and only a toast
     * of the exception follows.
     */
    public void Conf2() {
        try {
            JSONObject obj = new JSONObject(response);
            String nodes = obj.getString("label");
            String phone = obj.getString("phone");

            String endpoint = obj.getString("endpoint");
            String accessKeyId = obj.getString("accessKeyId");
            String accessKeySecret = obj.getString("accessKeySecret");
            String bucket_name = obj.getString("bucket_name");

            c_phone.setText(phone);
            initList(nodes);
            AddUtils.getInstance(context).init(endpoint, bucket_name, accessKeyId, accessKeySecret);
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }

    }

    /**
     * For example, "A,B,C" gives three views tagged 0, 1 and 2, and an empty string still yields
     * one item with empty text. cur starts at the first view without checking it or setting
     * reason, so the user must still tap an item.
     */
    public void initList(String str) {

        mLayout = (FlowLayout) findViewById(R.id.layout);
        mLayout.removeAllViews();

        String[] items = str.split(",");
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < items.length; i++) {
            ReportTextView tv = (ReportTextView) inflater.inflate(R.layout.report_text_one, null);
            tv.setText(items[i]);
            mLayout.addView(tv);
            tv.setTag(i);
            tv.setOnClickListener(clickListener);

            if (i == 0) {
                cur = tv;
            }
        }
    }

    public ReportTextView cur = null;
    /**
     * Keeps at most one item checked: the previous cur is unchecked, the tapped view is checked,
     * and its text becomes reason.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (cur != null) {
                cur.setChecked(false);
            }

            ReportTextView tv = (ReportTextView) v;
            cur = tv;
            cur.setChecked(true);
            reason = tv.getText();
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
            // The title button submits just as the submit button does.
            case R.id.title_button:
                Sumbit();
                break;

            case R.id.c_link:
                Intent intent = new Intent(context, Web.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // Only request code 2 is passed to photoPermission.
        if (requestCode == 2) {
            photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // PhotosActivity signals a selection with result code 9 and puts the Album under the
        // "album" extra; any other result is ignored.
        if (requestCode == 102) {
            if (resultCode == 9) {
                Bundle bundle = intent.getExtras();
                Album album = (Album) bundle.get("album");
                showAlbum(album);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each pick is appended to array, so choosing twice keeps the earlier photos. Every entry
     * starts with empty text, which showText later replaces with the upload status.
     */
    public void showAlbum(Album album) {
        String text = "";

        try {
            for (int i = 0; i < album.size(); i++) {
                Photo photo = album.getPhotos().get(i);
                JSONObject myjson = new JSONObject();
                myjson.put("img", photo.getPath());
                myjson.put("text", text);
                myjson.put("ratio", photo.ratio);
                array.add(myjson);
            }
            gridview.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
        }

        adapter.setArray(array);
        adapter.notifyDataSetChanged();

        // Sizes the grid to show all rows without scrolling. For example, 3 columns, 4 photos, an
        // item height of 200 and vertical spacing of 10 give rowCount 2 and a height of (200 + 20)
        // * 2 = 440.
        gridview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int columnWidth = gridview.getChildAt(0).getMeasuredHeight();
                        int alreadyShow = (gridview.getNumColumns() - 1) * gridview.getVerticalSpacing();
                        int totalCount = adapter.getCount();
                        // A partial last row counts as a full row.
                        int rowCount = totalCount / gridview.getNumColumns() + (totalCount % gridview.getNumColumns() > 0 ? 1 : 0);
                        int columnHeight = (columnWidth + alreadyShow) * rowCount;
                        ViewGroup.LayoutParams layoutParams = gridview.getLayoutParams();
                        if (layoutParams.height == columnHeight) return; // 高度未变不再重设，否则每次布局又触发一次布局
                        layoutParams.height = columnHeight;
                        gridview.setLayoutParams(layoutParams);
                    }
                });
    }

    AddUtils.AddListener addListener = new AddUtils.AddListener() {

        @Override
        public void init() {

        }

        @Override
        public void start(int pos, String type) {

            // Type pic shows a loading popup, and type photo writes the status into that photo's
            // grid item.
            if (type.equals("pic")) {
                Pop.show(context, "loading", "正在上传");
            }

            if (type.equals("photo")) {
                showText(pos, "正在上传", "");
            }
        }

        @Override
        public void progress(int pos, String type, int percent) {
            // For example, percent 42 sets the item's text to the upload label followed by 42%.
            showText(pos, "上传" + percent + "%", "");
        }

        @Override
        public void fail(int pos, String type, String err) {
            MyToast.show(context, "上传失败：" + err);
            showText(pos, "上传失败", "");
        }

        @Override
        public void success(int pos) {
            showText(pos, "上传成功", "");
        }

        @Override
        public void complate(String pic) {
            // Stores the uploaded pic string for the report and sends the report at once.
            ComplaintActivity.this.pic = pic;
            add();
        }
    };

    String type = "";
    /**
     * Selected photos as JSON objects with img, text and ratio; showAlbum gives the list to the
     * adapter through setArray, and Sumbit passes it to upload_photos.
     */
    ArrayList<JSONObject> array = new ArrayList<JSONObject>();

    /**
     * Positions past the end of the adapter's list are ignored. Otherwise the item's JSON is
     * changed in place and the grid is redrawn; every call from addListener passes "" as state.
     */
    public void showText(int pos, String text, String state) {
        if (pos >= adapter.array.size()) {
            return;
        }

        JSONObject obj = adapter.array.get(pos);
        try {
            obj.put("text", text);
            obj.put("state", state);
        } catch (JSONException e) {
        }
        adapter.notifyDataSetChanged();
    }


}
