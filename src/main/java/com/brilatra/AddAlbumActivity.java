/*
 * Lists the device's image folders as albums and passes the user's choice on. onCreate reads the
 * "act" request value and asks for storage read permission, showing an explanatory float, if it is
 * missing; otherwise it calls get(), which builds the album list through getList() and binds it to
 * the ListView. Tapping an album opens AddPhotoActivity for result 10 with the album and act, and
 * the title's more button launches the camera for result 1. onActivityResult then either returns a
 * picked path to this screen's own caller or sends the captured photo on to AddPhotoSubActivity.
 */
package com.brilatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elteren.photo.Album;
import com.elteren.photo.AlbumAdapter;
import com.elteren.photo.Photo;
import com.my.MyActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tools.PermitFloat;
import tools.Title;
import tools.User;

//选择相册
public class AddAlbumActivity extends MyActivity {
	/**
	 * Request code for PermissionsActivity; onActivityResult finishes this screen when that
	 * activity returns result code 1 and reloads the list for any other result.
	 */
	private static final int REQUEST_CODE = 100;
	static AddAlbumActivity instance = null;
	static final String[] PERMISSIONS = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE
	};
	ListView myList;
	User user;
	Context context;
	AlbumAdapter adapter=null;
	/**
	 * Name of the camera's output file, set by more_click and read again in onActivityResult to
	 * rebuild the same path after the capture.
	 */
	String filename="";
	private PermissionsChecker mPermissionsChecker; // 权限检测器
	private List<Album> AlbumList;
	/**
	 * Request value "act", replaced by "" when absent so equals() calls are never made on null; it
	 * is forwarded to AddPhotoActivity, whose tap behaviour depends on it.
	 */
	String act="";
	String uid="";
	public static File cacheDir;// 本地SD卡缓存文件夹
	Title title;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		instance=this;
		setContentView(R.layout.add_album);
		context=this;
		user=new User(this);
		cacheDir=user.CacheDir();
		myList=(ListView)findViewById(R.id.myList);
		initListListener();//初始化监听器
        title=(Title)findViewById(R.id.title);
        title.setMore("", more_click);//符合条件跟着改变
		act=user.Request("act");//特殊功能处理换头像什么的
		if(act==null){
			act="";
		}
		if(act.equals("cut")){
			title.setMore("", more_click);
		}
		mPermissionsChecker = new PermissionsChecker(this);
		// Request code 2 is answered in onRequestPermissionsResult, which loads the list on grant
		// or closes the screen on denial; when permission is already held the list loads at once.
		if (ActivityCompat.checkSelfPermission(context,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			PermitFloat.getInstance(context).show(context,"存储空间/照片权限说明" ,"用于获取用户本地相册，方便用户上传头像，上传封面，发布照片动态");
		    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
		}else{
			get();
		}
	}
	
	/**
	 * The list is kept in AlbumList as well as in the adapter, so the click listener's position
	 * indexes the same list that is displayed.
	 */
	public void get(){
		AlbumList=getList();
		adapter=new AlbumAdapter(this, AlbumList);
		myList.setAdapter(adapter);
	}
	
	/**
	 * Below API 23 storage permission is granted at install time, so the list loads without a
	 * runtime check.
	 */
	public void Check(){
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M) {
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
				get();
			}else{
				show();
			}
		}else{
			get();
		}
	}
	
    public void show(){
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M) {
			PermitFloat.getInstance(context).show(context,"存储空间/照片权限说明" ,"用于获取用户本地相册，方便用户上传头像和图片");
		    // Request code 1 is not handled in onRequestPermissionsResult and goes to the
		    // superclass there.
		    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
		}else{
			user.Toast("请设置立刻聊的《存储》权限，否则无法上传照片，设置方法：打开app->设置权限->存储->允许");
		}
    }

	public List<Album> getList() {
		List<Album> photos = new ArrayList<Album>();
		// Rows come sorted newest first, so the first row seen for each bucket supplies that
		// album's name, cover id, cover path and time.
		Cursor cursor = MediaStore.Images.Media.query(
			getContentResolver(),
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			new String[] { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED },
			null, null, "date_modified DESC "
		);
		if(cursor==null){
			user.Toast("没有照片");
		}else{
			// One album per bucket (folder) id; later rows of the same bucket only add photos to
			// it.
			Map<String, Album> _data = new TreeMap<String, Album>();  
			while (cursor.moveToNext()) {
	            String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
	            String id = cursor.getString(cursor.getColumnIndex(Media._ID));
	            String key = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));
	            String BUCKET_DISPLAY_NAME = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
	            String DATE = cursor.getString(cursor.getColumnIndex(Media.DATE_MODIFIED));
	            Log.i("info", "path="+path+"DATE="+DATE+"key="+key);
	            if (!_data.containsKey(key)) {
	            	// A missing modification date becomes "0" so Long.parseLong does not throw;
	            	// such an album gets time 0 and sorts after albums with real times.
	            	if(DATE==null){
	            		DATE="0";
	            	}
	                Album album = new Album(BUCKET_DISPLAY_NAME, Integer.valueOf(id), path,Long.parseLong(DATE));
	                album.AddPhoto(new Photo(Integer.valueOf(id), path));
	                _data.put(key, album);
	            }else{
	                _data.get(key).AddPhoto(new Photo(Integer.valueOf(id), path));
	            }
	        }
			 cursor.close();   
//        	 记得要排序，不然会乱掉哦！
             List<Map.Entry<String, Album>> psi = new ArrayList<Map.Entry<String, Album>>(_data.entrySet());  
             // The TreeMap orders albums by bucket id, so they are re-sorted by album time, newest
             // first: an album with time 200 is placed before one with time 150.
             Collections.sort(psi, new Comparator<Map.Entry<String, Album>>() {  
          	   @Override  
          	   public int compare(Map.Entry<String, Album> obj1, Map.Entry<String, Album> obj2) {  
          		   return (int) (obj2.getValue().getTime()-obj1.getValue().getTime());
          	   }  
             });  
             for(int i=0;i<psi.size();i++){  
          	   photos.add(psi.get(i).getValue());  
             } 
		}
        return photos;
    }
	
	public void initListListener(){
			// Sends the tapped album and the act value to AddPhotoActivity; its result comes back
			// under request code 10.
			myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent=new Intent(AddAlbumActivity.this,AddPhotoActivity.class);
					Album album=AlbumList.get(position);
					Bundle data = new Bundle();
					data.putSerializable("album", album);
					data.putString("act", act);
					intent.putExtras(data);
					startActivityForResult(intent, 10);
		            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
		      }
	      );
	}
    private View.OnClickListener more_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The current time in milliseconds gives each capture a new file name, and any file
			// already at that path is removed first.
			filename=System.currentTimeMillis()+"_temp.jpg";
		 	File f=null;
			try{
		        f = new File(user.TempDir().getAbsolutePath() + File.separator +filename);
		 		if(f.exists()){
		        	f.delete();
		        }
			}catch(Exception e){
				e.printStackTrace();
			}
    		// EXTRA_OUTPUT makes the camera write the full image to this file rather than return a
    		// thumbnail.
    		Uri u = Uri.fromFile(f);
    		Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("orientation", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,u);
            startActivityForResult(intent, 1);
	        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Opens PermissionsActivity with REQUEST_CODE; its answer is handled at the start of
	 * onActivityResult.
	 */
	private void startPermissionsActivity() {
	    PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the request made in onCreate; the explanation float is closed either way, then
		// the list loads on grant or the screen finishes on denial.
		if(requestCode==2){
			if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PermitFloat.getInstance(context).close();
				get();
		    } else {
		    	PermitFloat.getInstance(context).close();
		    	finish();
		    }
			return;
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) { // 权限申请页面回调
			if (resultCode == 1) {
				finish();
				return;
			}
			get();
			return;
		}else if (resultCode != Activity.RESULT_CANCELED) {
			if(requestCode==1){//相机
				// Rebuilds the output path from the saved filename, which must match the file
				// handed to the camera in more_click.
				String path=user.TempDir().getAbsolutePath() + File.separator +filename;
				Intent intent=new Intent(AddAlbumActivity.this,AddPhotoSubActivity.class);
		        // The captured file is wrapped in a one-photo album so AddPhotoSubActivity
		        // receives the same "album" extra as it does from AddPhotoActivity.Next.
		        Album album=new Album();
		        album.AddPhoto(new Photo(-90,path));
		        Log.i("path",path);
				Bundle res = new Bundle();
				res.putSerializable("album", album);
				intent.putExtras(res);
				startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			}else if(requestCode==10){//选择图片后
	    		// The "path" extra comes from AddPhotoActivity.Cut; it is put on this activity's
	    		// own launching intent and returned with result code 10, so the original caller
	    		// receives the path and this screen closes.
	    		String path=data.getExtras().getString("path");
	    		Intent intent=getIntent();
	    		Bundle res = new Bundle();
	    		res.putString("path", path);
	    		intent.putExtras(res);
	    	    setResult(10,intent); 
	    		finish();
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
}
