/*
 * Collects and sends a report. On creation Conf fetches the reason labels, a default contact phone
 * and the photo storage settings. The user then picks a reason chip, edits the phone and adds
 * screenshots chosen in PhotosActivity. Worker threads store each server body in response and post
 * a code to handler, which carries on on the main thread. Submitting uploads the photos through
 * AddUtils first, and only the listener's completion callback posts the report; the reply appears
 * in a dialog whose OK closes the screen.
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

public class ReportActivity extends MyActivity {
	
	public Context context;
	GridView gridview;
	AddAdapter adapter;
	MyEditText c_phone;
	PhotoPermission photoPermission;
	
	User user;

	/**
	 * Body of the latest server call, written by the worker in Conf or add and read by Conf2 or
	 * add2 once the handler message arrives.
	 */
	String response = "";
	String sid = "";
	String myuid = "";
	String uid = "";
	String phone = "";
	/**
	 * Upload result handed back by AddUtils in complate; empty until uploads finish, then sent as
	 * the report's pic field.
	 */
	String pic = "";
	/**
	 * Stays empty until a chip is tapped, since initList makes the first chip cur without checking
	 * it or copying its text.
	 */
	String reason="";
	String url="";
	
	final static int CONF=1;
	final static int ADD=2;
	
	/**
	 * Finishes worker results on the main thread; -1 is sent whenever myURL returns the literal
	 * error.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ADD:
				add2();
				break;
			case -1:
				user.NetError();
				break;
			case CONF:
				Conf2();
				break;
			}
		};
	};
	
	FlowLayout mLayout;
	public ReportTextView cur = null;
	/**
	 * Keeps one chip checked: unchecks the previous cur, checks the tapped view and copies its
	 * text into reason.
	 */
	View.OnClickListener clickListener=new View.OnClickListener(){  
        public void onClick(View v) {  
        if(cur !=null){
     	   cur.setChecked(false);
        }
     	ReportTextView txtView=(ReportTextView)v;
     	cur=txtView;
     	txtView.setChecked(true);
     	reason=txtView.getText();
        }   
	}; 
	
	String type="";
	/**
	 * Photo entries shown by the grid and uploaded on submit; each album pick appends to it, and
	 * nothing here clears it.
	 */
	ArrayList<JSONObject> array = new ArrayList<JSONObject>();
	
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
		PhotoPermission.PermitListener pl = new PhotoPermission.PermitListener() {

			// After a 30 ms delay, opens PhotosActivity with act=report under request code 102,
			// which onActivityResult handles.
			public void Permit() {
				handler.postDelayed(new Runnable() {

					public void run() {

						Intent intent = new Intent(context, PhotosActivity.class);
						Bundle data = new Bundle();
						data.putString("act", "report");
						intent.putExtras(data);
						((Activity) context).startActivityForResult(intent, 102);
					}
				}, 30);

			}
		};
		photoPermission.setPermitListener(pl);

		AddUtils.getInstance(context).SetAddListener(addListener);
		
		Conf();

	}

	/**
	 * Checks reason, phone and photos in that order, stopping at the first gap; photos pass if pic
	 * is set or the adapter holds an entry. The report itself is posted later, when the upload
	 * listener's complate calls add.
	 */
	public void Sumbit(){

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
		
		AddUtils.getInstance(context).upload_photos(array);

	}

	public void add() {
		
		// Read on the main thread and made final so the worker's anonymous class can capture it.
		final String remark = ((TextView)findViewById(R.id.report_remark)).getText().toString();
		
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
				response = myURL.post(url, map);
				
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();

	}
	
	public void add2() {
		Load.close();
		MsgDialog dialog = new MsgDialog(context, "温馨提示", response, "", "", "确定");
		dialog.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String key) {
				if (key.equals("ok")) {
					finish();
				}
			}
		};
		dialog.show();
	}
	
	public void Conf(){
		String url = App.getServer() + "report/conf.jsp?sid="+sid;
		new Thread() {

			public void run() {
				response = myURL.get(url);

				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(CONF);
				}
			}
		}.start();
	}
	
	/**
	 * All six keys are read before anything is applied, so one missing key leaves the phone, the
	 * chips and AddUtils untouched and only toasts the exception.
	 */
	public void Conf2(){
		try {
			JSONObject jo = new JSONObject(response);
			String label = jo.getString("label");
			String phone = jo.getString("phone");
			String endpoint = jo.getString("endpoint");
			String accessKeyId = jo.getString("accessKeyId");
			String accessKeySecret = jo.getString("accessKeySecret");
			String bucketName = jo.getString("bucket_name");

			c_phone.setText(phone);

			initList(label);

			AddUtils.getInstance(context).init(endpoint, bucketName, accessKeyId, accessKeySecret);

		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
		
	}
	
	/**
	 * For a label of a,b,c it clears the FlowLayout and adds three chips tagged 0, 1 and 2 that
	 * share clickListener.
	 */
	public  void initList(String label){  
		  
	     mLayout = (FlowLayout)findViewById(R.id.layout);
	     mLayout.removeAllViews();
	     String[] mVals = label.split(",");   
	  
	     LayoutInflater mInflater=getLayoutInflater();  
	  
	     for (int i= 0;i<mVals.length;i++) {   
	            ReportTextView txtView=(ReportTextView)mInflater.inflate(R.layout.report_text_one,null);  
	  
	            txtView.setText(mVals[i]);   
	            mLayout.addView(txtView);   
	            txtView.setTag(i);  
	            txtView.setOnClickListener(clickListener);   
	  
	            if(i==0)
	            { 
	           	 cur=txtView;
	            }
	        }  
	 } 
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.submit:
				Sumbit();
				break;
				
			case R.id.title_button:
				Sumbit();
				break;
				
			case R.id.c_link: {
				Intent intent = new Intent(context, Web.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				intent.putExtras(bundle);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			}
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case ADD:
			photoPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;

		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Request 102 comes from the Permit listener; only result code 9 carries an Album under the
	 * album extra.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch (requestCode) {
		case 102:
			if (resultCode == 9) {

				Bundle extras = intent.getExtras();
				Album album = (Album) extras.get("album");
				showAlbum(album);

			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A JSONException skips the remaining photos and the setVisibility call, but the adapter is
	 * still refreshed.
	 */
	public void showAlbum(Album album) {

		try {

			for (int i = 0; i < album.size(); i++) {

				Photo photo = (Photo) album.getPhotos().get(i);

				JSONObject jo = new JSONObject();
				jo.put("img", photo.getPath());
				jo.put("text", "");
				jo.put("ratio", photo.ratio);
				array.add(jo);

			}

			gridview.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
		}
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		
		// Resize the grid so all rows are shown
		ViewTreeObserver vto2=gridview.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
          @Override
          public void onGlobalLayout(){
        	  int height = gridview.getChildAt(0).getMeasuredHeight();  
        	  
        	  int kong = (gridview.getNumColumns() - 1) * gridview.getVerticalSpacing(); 
        	  
        	  // Rows are the count over columns rounded up, each row being height plus kong: 5
        	  // entries in 3 columns with a 100 px cell and 10 px spacing give kong 20 and h = 2 ×
        	  // 120 = 240.
        	  int h  = (adapter.getCount()/gridview.getNumColumns()+(adapter.getCount()%gridview.getNumColumns()>0?1:0))*(height+kong); 
        	  
        	  ViewGroup.LayoutParams params = gridview.getLayoutParams();  
        	  if (params.height == h) return; // 高度未变不再重设，否则每次布局又触发一次布局
        	  params.height = h;  
              gridview.setLayoutParams(params);  
              
              
          }
        });
		
		
	}
	
	/**
	 * Indexes at or past the adapter's size are ignored.
	 */
	public void showText(int position,String text,String state) {

		if (position >= adapter.array.size()) {
			return;
		}
		
		JSONObject jo = adapter.array.get(position);

		try {
			jo.put("text", text);
			jo.put("state", state);
		
		} catch (JSONException e) {
		}
		adapter.notifyDataSetChanged();

	}

	
	/**
	 * Upload events arrive by photo index: start with state pic shows a loading popup, while start
	 * with photo, progress, success and fail rewrite that tile's label, so percent 45 shows 上传45%.
	 */
	AddUtils.AddListener addListener = new AddUtils.AddListener() {

		public void init() {

		}

		public void start(int index, String state) {
			
			if(state.equals("pic")){
				Pop.show(context, "loading", "正在上传");
			}
			
			if(state.equals("photo")){
				showText(index, "正在上传","");
			}

		}

		public void progress(int index, final String state, int percent) {
			showText(index,  "上传" + percent + "%","");
		}

		public void success(int index) {
			showText(index,  "上传成功","");
			
		}

		public void fail(int index, final String state, String remark) {
			MyToast.show(context, "上传失败："+remark);
			showText(index, "上传失败","");
			

		}

		// pic must be stored before add() because add's worker reads the field.
		public void complate(String pic) {
			
			ReportActivity.this.pic = pic;
			add();

		}

	};
	
}
