/*
 * A chat-style list for one conversation that loads history pages from a URL and shows outgoing
 * and incoming messages as JSONObject rows in a shared ArrayList handed to a LetterAdapter. Older
 * pages are prepended when the user reaches the very top of the list, guarded by the lock, full
 * and retry flags. Network calls run on plain threads and post results to the handler, which
 * applies them on the handler's thread. Sending appends a placeholder row first, then replaces it
 * once the server answers or the voice upload finishes. setData must run after the attribute
 * constructor, since loading uses the header it creates.
 */
package com.elmetec;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.Mqtt;
import com.brilatra.LetterAdapter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.User;
import tools.myURL;

/**
 * Acts as its own scroll listener, so scrolling, settling to idle and lifting a finger all re-run
 * NextCheck.
 */
public class LetterListView extends ListView implements AbsListView.OnScrollListener{
	public Head head;
	public LayoutInflater inflater;
	public ImageView loading;
	public int firstY;
	/**
	 * Pixel offset used in PageLoaded to place the previous top row below the header after an
	 * older page is prepended.
	 */
	int head_height=60;
	
    public String state="ready";
    public final String half_text="下拉刷新";
    public final String full_text="松开刷新";
    public String pull="half";
    
    public String uid;
    public String uid2;
    public String id;
    public String item;
    public String remark;

    public String head1="";
    
	public TextView nick2;
    /**
     * Rows in display order, oldest first; the same instance is passed to adapter.setArray after
     * every change.
     */
    ArrayList array = new ArrayList();
    JSONArray jsons = new JSONArray();
    JSONArray jsons2 = null;
	LetterAdapter adapter;
	boolean firstLoad=true;
	/**
	 * Incremented before each request and decremented on failure, so a retry asks for the same
	 * page again.
	 */
	int page=0;
    String url= "";
    int pageSize;
    String response="";
	public Context context;
	/**
	 * Starts true so no paging happens before the first page arrives; cleared by a successful
	 * PageLoaded or by ActionUp after a failure.
	 */
	boolean lock=true;
	boolean retry=false;
	/**
	 * True when the last page held pageSize rows, meaning older rows may remain on the server.
	 */
	boolean full = false;
    
	/**
	 * Rows from the first visible position to the end, saved by save() before a load so PageLoaded
	 * can restore the scroll position.
	 */
	int bottomCount;
	int top;
	
    private final int PageLoad=1;
    private final int VoiceAdd=2;
    private final int LetterAdd=3;
    User user;
    File cacheDir;
    public String sid;
    public int second;
    int index;
    /**
     * The outgoing row awaiting the server's answer; UpdateTime finds it by identity.
     */
    JSONObject sending;
    JSONObject voiceHolder;
    
    String content="";
    String content2="";
    String android_id = "";

    public LetterListView(Context context) {
		super(context);
		this.context=context;
	}
    
    /**
     * Only this constructor creates the header, registers the scroll listener and sets up the user
     * and the sound file.
     */
    public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		
		head = new Head(context,attrs);
		addHeaderView(head);
		setOnScrollListener(this);
		
		user = new User(context);
		cacheDir = user.CacheDir();
    	String filename = "local_record.amr";
    	// soundFile is static so the static uploadFile can read it; every instance points at the
    	// same file in the cache directory.
    	soundFile = new File(cacheDir, filename);
	}

    /**
     * Swaps the pending row for a new object with the same uid and content plus field t set to the
     * time with ".0" appended, e.g. "120" becomes "120.0". If sending is no longer in the list,
     * get(-1) throws and the catch leaves the list unchanged.
     */
    public void UpdateTime(String time){
    	try{
    		int pos = array.indexOf(sending);
    		JSONObject jso = (JSONObject) array.get(pos);
        	String uid_o = jso.getString("uid");
        	String content_o = jso.getString("content");

			String json = "{'uid': '" + uid_o + "','role':'out', 'head': '" + head1 + "','content':'" + content_o
					+ "','time':'null','t':'"+time+".0'}";

			jso = new JSONObject(json);  
			
			array.set(pos, jso);   // 删除占位符，填充服务器返回时间

			adapter.setArray(array);
			setSelection(getBottom());
    	}catch(Exception e){
    	
    	}
    }
    
    public void setUID(String uid_my,String uid_f){
    	uid = uid_my;
    	uid2 = uid_f;
    }
 
    /**
     * url must already contain a query string, because PageLoad appends "&page=" to it.
     */
    public void setData(LetterAdapter adp,String url,int pageSize){
		this.url = url;
		this.pageSize = pageSize;
		adapter = adp;
		setAdapter(adapter);
		FirstLoad();
    }
    
    public void setNick(TextView nick){
    	nick2=nick;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	ev.getRawY();
	 	 // Lifting the finger is where a failed page becomes loadable again via ActionUp.
	 	 if(ev.getAction() == MotionEvent.ACTION_UP)
	 	 {
	 	    ActionUp();
	 	 } 
	     return super.onTouchEvent(ev);
   }
    
    public void ActionUp(){
    	  // After a failed page the list stays locked until the user pulls again.
    	  if(retry){
    		  retry=false;
    		  lock=false;
    	  }
	      NextCheck();    
    }
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) { 
		 NextCheck();
	 }
	 
	 @Override
	 public void onScrollStateChanged(AbsListView view, int scrollState) {
		 if(scrollState==SCROLL_STATE_IDLE){
			 NextCheck();
		 }
	 }
    
    /**
     * Clears the rows and page counter and starts over from page 1.
     */
    public void FirstLoad(){
    	LetterListView.this.showLoading();

		jsons = new JSONArray();
    	array = new ArrayList();
    	firstLoad=true;
    	page=0;
    	PageLoad();
    }

    /**
     * Loads only when unlocked, the last page was full and the header row is at the very top;
     * failing any check returns false without side effects.
     */
    public boolean NextCheck(){
    	if(lock){
    		return false;
    	}
    	if(!full){
    		return false;
    	}
		if (!ScrollTop()) {
			 return false;
		}
		Log("new---------------page");
		// save() must run before PageLoad, because PageLoad sets lock and save() does nothing
		// while locked.
		save();
		PageLoad();
		return true;
	 }
   
    public void save(){
    	if(lock){
    		return ;
    	}    	
		int firstVisibleItem = getFirstVisiblePosition();
	   	int totalItemCount=getCount();
	   	// Example: 46 rows with position 0 first visible gives bottomCount 46.
	   	bottomCount=totalItemCount-firstVisibleItem;
	    View firstView = getChildAt(0);
	    int top=0;
	    if(firstView != null){
	    	top = firstView.getTop();
	    }
	    Log("first:"+firstVisibleItem+"count:"+totalItemCount+"n:"+bottomCount+"top:"+top);
    }
    
    /**
     * Disables touch and locks paging until the handler answers, so no second request starts while
     * one is in flight.
     */
    public void PageLoad(){
    	setEnabled(false);
    	
    	LetterListView.this.showLoading();
    	page++;
    	lock = true;
    	retry = false;

    	new Thread(){
			public void run(){
				String res = myURL.get(url+"&page="+page);
				Log("res:"+res);
    			if(res.equals("error")){
    				// -2 marks a page failure, which the handler treats differently from a send
    				// failure.
    				handler.sendEmptyMessage(-2);
    			}else{
    				handler.sendMessage(handler.obtainMessage(PageLoad, res));
    			}
			}
		}.start();
    }
    
    public void setItems(String title,String letter_id,String item_id){
    	this.item = title;
    	this.id = letter_id;
    	this.remark = item_id;
    }
    
    /**
     * Shows a voice row with url "null" straight away, then uploads soundFile; only a successful
     * upload leads on to LetterAddVoice.
     */
    public void VoiceAdd(String sid_f,String uid_my,String uid_f,int time){
    	sid = sid_f;
    	uid = uid_my;
    	
    	uid2 = uid_f;
    	second = time;
    	String url = "null";
    	voice_url="null";
        content="{\"url\":\""+url+"\",\"second\":\""+time+"\"}";
    	Log.i("1", content);
     	String json = "{'uid': '" + uid + "','role':'out', 'head': '" + head1 + "','content':'" + content
				+ "','time':'null'}";
		
		JSONObject jso = null;
		try {  
			jso = new JSONObject(json);  
		} catch (JSONException e) {
		}
    	int index = array.size();
    	// The new row's index goes to adapter.setCur; the handler resets it to -1 when the send
    	// answer arrives.
    	adapter.setCur(index);
		array.add(jso);
		voiceHolder = jso;
				
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		setSelection(getCount()-1);
		
		new Thread(){
			public void run(){
				String actionUrl = App.getServerVoiceUpload()+"tools/upload.amr.jsp?uid="+uid_my;
				voice_url = uploadFile(actionUrl);
    			if(voice_url.equals("error")){
    				handler.sendEmptyMessage(-1);
    			}else{
    				handler.sendEmptyMessage(VoiceAdd);
    			}
			}
		}.start();
    }

    /**
     * Builds the final voice content from the uploaded url and the stored seconds, and sends it as
     * type "voice" so the placeholder is replaced.
     */
    public void LetterAddVoice(){
    	String voice = "{\"url\":\""+voice_url+"\",\"second\":\""+second+"\"}";
    	content = voice;
        LetterAdd(sid,uid,uid2,voice,"voice");
    }
    
    /**
     * Incoming message: content is URL-decoded and the row is appended only when its sender is
     * uid2; rows for other conversations and malformed JSON are dropped silently.
     */
    public void AddMsg(String json_msg){
    	try { 
    		JSONObject jso = new JSONObject(json_msg);
	    	String content2 = jso.getString("content");
			content2 = URLDecoder.decode(content2,"UTF-8");
			String uid3 = jso.getString("uid");
			if(uid3.equals(uid2)){
				jso.put("content", content2);
				array.add(jso);
		    	adapter.setArray(array);
		    	adapter.notifyDataSetChanged();
		    	setSelection(getCount()-1);
			}
		} catch (JSONException e) {
    	} catch (UnsupportedEncodingException e) {
		}
    }
    
    /**
     * content2 holds the URL-encoded text; it goes into the shown row, the query string and, after
     * success, the published copy.
     */
    public void LetterAdd(String sid_f,String uid_my,String uid_f,String content,String type){
    	uid2 = uid_f;
		 try {
			content2 = URLEncoder.encode(content,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String json = "{'uid': '" + uid_my + "','role':'out', 'head': '" + head1 + "','content':'" + content2	+ "','time':'null'}";
		
		JSONObject jso = null;
		try {  
			jso = new JSONObject(json);  
		} catch (JSONException e) {
		}
    	int index = array.size();
    	adapter.setCur(index);
		if(type.equals("text")){
			array.add(jso);
		}else{
			// replace the voice placeholder added by VoiceAdd
			array.remove(voiceHolder);
			array.add(jso);
		}
		// Remembered so UpdateTime can replace this exact row with the server time.
		sending = jso;
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		setSelection(getCount()-1);
		
		android_id = user.getAid();
		new Thread(){
			public void run(){
				Map params = new HashMap();
				params.put("sid", sid_f);
				params.put("uid2", uid_f);
				params.put("content", content);
				params.put("item", item);
				params.put("id", id);
				params.put("remark", remark);
                String us = App.getServer()+"letter/send.jsp";
                // All values travel in the query string; item, id and remark come from setItems.
                String url = us+"?sid="+sid_f+"&uid2="+uid_f+"&content="+content2+"&item="+item+"&id="+id+"&remark="+remark+"&aid="+android_id
                		+"&version="+user.getVertionCode();
    			String res = myURL.get(url);
                LetterListView.log("url:"+url);
                LetterListView.log("response:"+res);
    			if(res.equals("error")){
    				handler.sendEmptyMessage(-1);
    			}else{
    				handler.sendMessage(handler.obtainMessage(LetterAdd, res));
    			}
			}
		}.start();
    	
    }
    
    public static void log(String msg){
    	Log.e("--", "myurl:" + msg);
    }
    
    /**
     * Parses head1, nick and data from the last response. Each data element is inserted at index
     * 0, so data [a,b,c] becomes rows [c,b,a, older rows...]. Any exception leaves lock true, so
     * paging stays stopped.
     */
    public void PageLoaded(){
		setEnabled(true);
		
		try {
			JSONObject jso = new JSONObject(response);
			head1 = jso.getString("head1");
			if(!jso.getString("nick").equals("null")){
				nick2.setText(jso.getString("nick"));
			}
			Log(jso.getString("data"));
			jsons2 = null;
			jsons2 = new JSONArray(jso.getString("data"));
			full = true;
			// A short page means no older rows remain, so paging stops and the header is hidden.
			if(jsons2.length() < pageSize){
				full = false;
				hideLoading();
			}
			for(int i = 0;i < jsons2.length();i++){
				JSONObject jo = jsons2.getJSONObject(i);
				array.add(0, jo);
			}
			adapter.setArray(array);
			adapter.notifyDataSetChanged();
			lock = false;
			if(firstLoad){
	    		setSelection(getCount()-1);
	    		state = "loaded";
	    		firstLoad = false;
	    	}else{
	    		// Example: 46 rows with bottomCount 46, then 20 rows added gives 66, so position
	    		// 66-46+1 = 21, where the old first message now sits.
	    		setSelectionFromTop(getCount()-bottomCount+1,head_height);
	    	}
		} catch (Exception e) {
			Log("error:"+e.toString());
		}
    }
    
    public void showLoading(){
    	head.setVisibility(View.VISIBLE);
    	head.showHead();
    }
    
    public void hideLoading(){
    	head.setVisibility(View.GONE);
    }
    
    public void Log(String txt){
        Log.i("log",txt);
    }
    
    /**
     * True when position 0 is first visible and its top edge is at 0, or no child exists yet.
     */
    public boolean ScrollTop() {
    	if(getFirstVisiblePosition()!=0){
    		return false;
    	}
	     View firstView = getChildAt(0);
	     int top=0;
	     if(firstView == null){
		    top = 0;
	     }else{
		    top = firstView.getTop();
	     }
	     Log("ScrollTop()---------------"+top);
	    return top==0;
	 }
    	   
	public String voice_url;
	static File soundFile;
    /**
     * Writes a multipart body by hand: boundary line, part headers for field "amr", the file in 1
     * KB chunks, CRLF, then the closing boundary. Returns the response body on HTTP 200; any other
     * code or any exception returns "error".
     */
    public static String uploadFile(String actionUrl){   
    	
        String end = "\r\n"; 
        String twoHyphens = "--"; 
        String boundary = UUID.randomUUID().toString();  //边界标识   随机生成
        String CONTENT_TYPE = "multipart/form-data"; //内容类型 
        try{
            URL url = new URL(actionUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("POST");  //请求方式
            conn.setRequestProperty("Charset", "utf-8");  //设置编码
            conn.setRequestProperty("connection", "keep-alive");   
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"amr\"; filename=\""+ soundFile.getName() + "\"" + "\r\n");  
            sb.append("Content-Type: application/octet-stream; charset=utf-8" + "\r\n");
            sb.append("\r\n");
            byte[] head = sb.toString().getBytes();
            
            dos.write(head);  
            // 获取输入流并写入到输出流  
            FileInputStream fis = new FileInputStream(soundFile);
            byte[] buffer = new byte[1024];  
            int len = -1;  
            while((len = fis.read(buffer)) != -1){  
                dos.write(buffer, 0, len);  
            }  
            fis.close();  
            // 附加结束位置  
            dos.write(end.getBytes());
            String tail = twoHyphens + boundary + twoHyphens + end;  
            dos.write(tail.getBytes());  
            // flush操作，将缓冲区数据都写入到输出流  
            dos.flush();  
            
  
             /* 获取响应数据  */
            int res = conn.getResponseCode();
            String m = "error";
            if (res == HttpURLConnection.HTTP_OK){ 
                InputStream input =  conn.getInputStream();
                StringBuffer sb2 = new StringBuffer();
                int ss ;
                while ((ss = input.read()) != -1){
                    sb2.append((char) ss);
                }
                m = sb2.toString();
            }
            conn.disconnect();
            return m;
        }catch(Exception e){
        	String m = "error";
            e.printStackTrace();
            return m;
        }
    	
    }
    
    /**
     * Created with the constructing thread's looper, so the worker threads hand their results back
     * to that thread through it.
     */
    Handler handler = new Handler(){  
        public void handleMessage(Message msg) {  
          switch (msg.what) {  
          // Falls through into -1: a page failure restores the page number, arms retry and
          // re-enables touch, then both cases report the network error and hide the header.
          case -2:
              setEnabled(true);
              page--;
              retry = true;
          case -1:
        	  user.NetError();
              hideLoading();
          	  return ;
          // "black" and "ban" show alerts and "forbid" only clears the in-flight marker; any other
          // reply is taken as the send time, applied to the row, and the message is published to
          // uid2 with role "in".
          case LetterAdd:
              response = (String) msg.obj;
              adapter.setCur(-1);
              adapter.notifyDataSetChanged();
        	  if(response.equals("black")){
        		  Alert.show(context, "发送失败，对方已经把你拉黑");
        	  }else if(response.equals("ban")){
        		  Alert.show(context, "发送失败，内容中含有违禁词");
        	  }else if(response.equals("forbid")){

        	  }else{
        		UpdateTime(response);

    			// uid is overwritten here with the user's own id from User.
    			uid = user.getUID2();
    			String json = "{'type':'msg','uid':'"+uid+"',";
    					json+="'role':'in',";
    					json+="'head':'"+head1+"',";
    					json+="'content':'"+content2+"',";
    					json+="'time':'null'";
    					json+="}";
				  	Mqtt.getInstance(context).publish(uid2,json);
          	}
          	break;
          case PageLoad:
        	  response = (String) msg.obj;
        	  PageLoaded();
        	  break;
        	  
          // Reached only after a successful upload, with voice_url set to the server's reply.
          case VoiceAdd:
        	  LetterAddVoice();
        	  break;
          default:  
            break;  
          }  
        }  
    };  
   
}
