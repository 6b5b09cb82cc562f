/*
 * Shows the photos of one album in a grid and returns or forwards the user's choice. The album
 * arrives as the serializable "album" extra, and its photo list backs the PhotoAdapter. With an
 * empty act value, taps toggle photos on and off up to 90, counted in total and shown in the
 * title, and Next packs the checked photos into a new Album for AddPhotoSubActivity. With any
 * other act value a single tap records that photo's path and Cut returns it to the caller with
 * result code 10.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.photo.Album;
import com.elteren.photo.Photo;
import com.elteren.photo.PhotoAdapter;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.List;

import tools.Title;
import tools.User;

public class AddPhotoActivity extends MyActivity  {
	GridView myList;
	PhotoAdapter adapter=null;
	static AddPhotoActivity AddPhotoActivity=null;
    LayoutInflater inflater;
	Context context;
    final int checked_off=R.drawable.photo_check;
    final int checked_on=R.drawable.photo_check_on;
    /**
     * Number of photos currently checked by taps; Next refuses to continue while it is 0.
     */
    int total=0;
    List<Photo> Photos;
    private List<Album> AlbumList;
    String act="";
    Title title;
    User user;
    /**
     * Path of the tapped photo in single-pick mode, which Cut sends back to the caller.
     */
    String path="";
    
    @Override
 	public void onCreate(Bundle savedInstanceState){
 		super.onCreate(savedInstanceState);
 		AddPhotoActivity=this;
 		setContentView(R.layout.add_photo);
 		getWindow().setBackgroundDrawable(null);
 		context=this;
 		inflater=LayoutInflater.from(this);
 		user=new User(context);
 		act=user.Request("act");
 		if(act==null){
 			act="";
 		}
 		myList=(GridView)findViewById(R.id.myList);
 		Bundle data = getIntent().getExtras();
 		if(data!=null){
	 	    Album album=(Album)data.get("album");
	        Photos=new ArrayList<Photo>();
	        // Photos is the album's own list, so the checked flags set by taps are on the same
	        // Photo objects that Next scans.
	        Photos=album.getPhotos();
	 		adapter=new PhotoAdapter(this, Photos,act);
	 		myList.setAdapter(adapter);
 		}
 		initListListener();//初始化监听器
        title=(Title)findViewById(R.id.title);
        title.setMore("下一步", more_click);//符合条件跟着改变
		if(act.equals("cut")){
			title.setMore("", more_click);
		}
 	}
    
    public void initClick(){
    	myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Photo photo=Photos.get(position);
    			boolean checked=photo.getChecked();
    			ImageView check=(ImageView)view.findViewById(R.id.check);  
    			inflater.inflate(R.layout.add_photo_item, null,false);  
    			if(!checked){
    				// With 90 already chosen the tap only shows a message: the photo stays
    				// unchecked and total is unchanged.
    				if(total>=90){
    					Toast toast=Toast.makeText(AddPhotoActivity.this, "最多选择90张照片", Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();	 
    					return;
    				}
    				check.setBackgroundResource(checked_on);
    				photo.setChecked(true);
    				total++;
    			}else{
    				check.setBackgroundResource(checked_off);
    				photo.setChecked(false);
    				total--;
    			}	
    			RelativeLayout title_layout=(RelativeLayout)findViewById(R.id.title);  
    			TextView title_text=(TextView)title_layout.findViewById(R.id.title_text); 
    			title_text.setText("选择照片("+total+")");
    			if(act.equals("cut")){
    				Cut();//拿来这里就可以剪切了
    			}
    		}
    	});
    }
    
    public void initClickCut(){
    	myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Photo photo=Photos.get(position);

    			path=photo.getPath();
				Cut();//拿来这里就可以剪切了
    		}
    	});
    }
 	
 	public void initListListener(){	
 		// An empty act means multi-select with the Next button; any other value means a single tap
 		// picks one photo and returns at once.
 		if(act.equals("")){//不在界面跳转中处理
 			initClick();
 		}else{//在跳转界面处理
 			initClickCut();
 		}
 		

	} 
 	
	private View.OnClickListener more_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Next();
		}
	};
 	
 	/**
 	 * The launching intent is reused as the result data with code 10, which AddAlbumActivity's
 	 * request-code-10 branch reads as "path".
 	 */
 	public void Cut(){
		Intent intent=getIntent(); 	 
		Bundle data = new Bundle();
		data.putString("path", path);
		intent.putExtras(data);
	    setResult(10,intent); 
 		finish();
 	}
 	
    public void Next(){
	   if(total==0){
		    Toast toast=Toast.makeText(AddPhotoActivity.this, "至少选择一张照片", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	 
			return;
	   }
	   Album album=new Album();
	   // Checked photos are copied in grid order, so the new album keeps the order shown on
	   // screen.
	   for(int i=0;i<Photos.size();i++){
		  if(Photos.get(i).getChecked()){
			 album.getPhotos().add(Photos.get(i));
		  }
	   }
	   Intent intent=new Intent(AddPhotoActivity.this,AddPhotoSubActivity.class);
	   Bundle data = new Bundle();
	   data.putSerializable("album", album);
	   intent.putExtras(data);
       startActivity(intent);	
       overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
}
