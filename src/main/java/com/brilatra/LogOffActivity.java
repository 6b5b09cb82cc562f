/*
 * Lets the user delete bound records, recharge records and letters, and then close the account.
 * Each delete or log-off request runs on a background thread and reports through a Handler, which
 * runs the UI follow-up on the thread that created it. The count of successful clears gates
 * account closure: fewer than three shows an alert. A completed log-off resets the app's uid and
 * sid to "0", removes the login cookies and finishes this screen and the main tabs screen.
 */
package com.brilatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.MyActivity;

import tools.Alert;
import tools.App;
import tools.User;
import tools.myURL;

public class LogOffActivity extends MyActivity{ 
    /**
     * Message codes for the handler; -1 marks a network error.
     */
    static final int LOGOFF=2;
	static final int CLEAR=1;
	String response="";
	/**
	 * Raised by one for each successful clear request of any item, so three successes of any kind
	 * unlock log-off.
	 */
	int num=0;
    String sid;
	User user;
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	context=this;
    user=new User(context);
    sid=user.getSID();
	setContentView(R.layout.log_off);
}

public void LogOff(){	
    	new Thread() {
       	public void run() {
          String server = App.getServer();
          String myurl = server+"login/log.off.jsp?sid="+sid;
          response=myURL.get(myurl);
          // A response of exactly "error" is treated as a network failure; any other text counts
          // as a successful log-off.
          if (response.equals("error")) {
			handler.sendEmptyMessage(-1); // 网络中断
          } else {
			handler.sendEmptyMessage(LOGOFF); // 注销
          }
         }
      }.start();
}

public void LogOff2(){
        // 清除当前登录用户信息
		App.setUID("0");
		App.setSID("0");
	    // Setting these cookies to null clears the stored login state, including the unread letter
	    // counter used by the letters list.
	    user.setCookie("sid",null);
	    user.setCookie("uid",null);
	    user.setCookie("role",null);
	    user.setCookie("gender",null);
	    user.setCookie("new_letter",null);
		this.finish();
		// The main tab screen is closed through its static reference when it exists, so the user
		// is not returned to a logged-in screen.
		if(MainTabs.MainTabs_2!=null) {MainTabs.MainTabs_2.finish();}
		user.Toast("您的账号已经注销");
}

public void LogOffAsk(){
if(num<3){
	Alert.show(context,"请先依次删除上面资料，再申请注销账户");
	return;
    } 
if(context==null){return;}
final MsgDialog dialog=new MsgDialog(context,"","确定要彻底删除此账号吗？","","取消","确定");
   dialog.listener = new MsgDialog.MsgDialogListener(){
	   public void Select(String item){
		if(item.equals("ok")){
		   LogOff();
		}
	 }};
dialog.show();
}

public void Clear(String item){ 
  // Only "wx", "record" and "letter" get a label; any other item leaves the label empty in the
  // prompt.
  String item_text="";
  if(item.equals("wx")){
     item_text="绑定记录";
  }
  if(item.equals("record")){
     item_text="充值记录";
  }
  if(item.equals("letter")){
     item_text="私信记录";
  }
	final MsgDialog dialog=new MsgDialog(context,"","确定删除所有"+item_text+"吗？","","取消","确定");
   dialog.listener = new MsgDialog.MsgDialogListener(){
	   public void Select(String value){
		if(value.equals("ok")){ 
		  	Pop.getInstance(LogOffActivity.this.context).show("loading","正在删除");
		  	// The item code is sent to the server unchanged, and the timestamp gives each request
		  	// a distinct URL.
		  	final String myurl=App.getServer()+"home/clear.jsp?sid="+sid+"&item="+item+"&t="+System.currentTimeMillis();
	        new Thread() {
	        public void run() {
	         response=myURL.get(myurl);
	         if (response.equals("error")) {
				handler.sendEmptyMessage(-1); // 网络中断
	         } else {
				handler.sendEmptyMessage(CLEAR); // 删除
	         }
	       } 
	      }.start();
		 }
	 }};
  dialog.show();
}

public void Clear2(){
   // Counts toward the three clears that LogOffAsk requires.
   num++;
   Pop.getInstance(context).show("ok","删除成功");
}

/**
 * Created on the activity's thread, so the follow-up calls run there even though the requests
 * finish on worker threads.
 */
Handler handler = new Handler() {
  @Override
  public void handleMessage(Message msg) {
  switch (msg.what) { 
    case -1:
   	   user.NetError();
       break;
    case LOGOFF:
	   LogOff2(); 
       break;
    case CLEAR:
	   Clear2(); 
       break;
  };
}};


public void onClick(View v){
	  final int id=v.getId();
	  // Each clear button passes its item code, and the user button goes through LogOffAsk's count
	  // check and confirmation.
	  switch ( id ) { 
		case R.id.clear_wx:  
		    Clear("wx");
      		break;
	  	case R.id.clear_letter:  
  		    Clear("letter");
	       	break;
	  	case R.id.clear_record:  
		    Clear("record");
	       	break;
	  	case R.id.clear_user:  
		    LogOffAsk();
	       	break;
	  	}
}

} //end
