/*
 * Shows the user's discharge status and contribution value, and lets the user start a free or paid
 * ("super") discharge through a server round-trip. Each network call runs on a new background
 * thread and hands its text result to the handler. The handler stores that text in the shared
 * response field and, on the UI thread, calls the method that matches the message code. A button
 * press first runs SetCheck, whose reply decides between a confirmation dialog and a prompt to
 * open settings; a confirmed discharge posts to the server and then reloads info. While the server
 * reports a cooldown, getInfo2 starts a one-second timer, and showTime counts it down and polls
 * info again.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;
import com.renmetix.SetURL;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.User;
import tools.myURL;

public class FlashActivity extends MyActivity{

    TextView c_state;
    TextView c_rank;
    TextView c_rank1;
    TextView c_cvalue;
    TextView c_flash_text;
    Button btn_free;
    TextView c_minute;
    com.my.Number c_number;

	Context context;
	User user;
    String uid = "";
    String sid = "";
    /**
     * Seconds value from the info reply; zero or negative means a cooldown is still running, and
     * showTime adds one per tick and shows the negated value as the time left.
     */
    int second = 0;
    String flash_time = "";

	/**
	 * Handler message codes; -1 is used separately for network failure.
	 */
	static final int INFO = 1;
    static final int TIME = 2;
    static final int FLASH = 3;
    static final int SET = 4;
    String url = "";
    /**
     * Set by the free or super button before SetCheck, so SetCheck2 knows which confirmation to
     * show.
     */
    String flash_type = "free";

	/**
	 * Last string delivered to the handler; the methods ending in 2 parse it, so it must be set
	 * before they run.
	 */
	String response;
	
	SetURL setURL;

	@Override
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setContentView(R.layout.flash);
		context = this;	
		
		user = new User(this);
		sid = user.getSID2();
        c_state = (TextView) findViewById(R.id.c_state);
        c_rank = (TextView) findViewById(R.id.c_rank);
        c_rank1 = (TextView) findViewById(R.id.c_rank1);
        c_cvalue = (TextView) findViewById(R.id.c_cvalue);
        c_flash_text = (TextView) findViewById(R.id.c_flash_text);
        btn_free = (Button) findViewById(R.id.btn_free);
        c_minute = (TextView) findViewById(R.id.c_minute);
        uid = user.getUID2();

        c_number = (com.my.Number) findViewById(R.id.c_number);
		com.my.Number.NumberListener listener=new com.my.Number.NumberListener()
		{
			public void change(int number){
				// Shows the chosen count multiplied by 30, e.g. 2 gives 60.
				c_minute.setText(""+(number*30));
			}
		};
		c_number.SetListListener(listener);
		
		
		setURL = new SetURL(context);
	}
	
	public void onResume(){
		// Reloads status each time the screen comes back to the foreground, e.g. after returning
		// from settings.
		getInfo();
       	super.onResume();
	}

	/*
	点击事件
	*/
	public void onClick(View v){
		switch(v.getId()){
			case R.id.title_button:
				getInfo();
				break;					
			case R.id.btn_free:
				flash_type = "free";
				SetCheck();
				break;		

            case R.id.btn_super:
                flash_type = "super";
                SetCheck();
                break;
            case R.id.cvalue_get:
                String url = App.getServer()+"doc/cvalue.jsp";
                Intent web = new Intent(context,Web.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                web.putExtras(bundle);
                context.startActivity(web);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.c_cvalue:
                Intent intent=new Intent(context,CValueActivity.class);
                context.startActivity(intent);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
		}
	}
	
	public void SetCheck(){
		Load.show(context);
		new Thread(){
			public void run(){
				// Server check whose reply carries set and text fields; an "error" reply becomes
				// message -1, anything else a SET message.
				String result=myURL.get(setURL.getURL()+"&act=flash");
				if(result.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendMessage(handler.obtainMessage(SET, result));
				}
			}
		}.start();	
	}
	
	public void SetCheck2(){
		Load.close();
		try{
			JSONObject json=new JSONObject(response);
			String set=json.getString("set");
			String text=json.getString("text");
			// Only "yes" goes on to a confirmation; any other value shows the server text with a
			// way into settings. A malformed reply is swallowed after the loading indicator has
			// closed, so nothing is shown.
			if(set.equals("yes")){
				if(flash_type.equals("free")){
				    FlashFreeAsk();
                }
                if(flash_type.equals("super")){
                    FlashSuperAsk();
                }
			}else{
				showSet(text);
			}
		}catch (JSONException e){}		
	}
	
	public void showSet(String text){
		MsgDialog dialog=new MsgDialog(context,"温馨提示",""+text,"取消","去设置");
		dialog.listener=new MsgDialog.MsgDialogListener(){
			public void Select(String type){
				if(type.equals("ok")){
					Intent intent = new Intent(context,SetActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					context.startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);	
				}
			}
		};
		dialog.show();		
	}

    public void FlashSuperAsk(){
        int cvalue = c_number.getValue();
        // Zero means the slider has nothing to spend; getInfo2 sets this when the server reports
        // no contribution value.
        if(cvalue == 0){
            Alert.show(context,"对不起，您的贡献值不足");
            return;
        }
        MsgDialog dialog=new MsgDialog(context,"温馨提示","即将扣除"+cvalue+"个贡献值，确定要放电吗？","取消","确定");
        dialog.listener=new MsgDialog.MsgDialogListener(){
            public void Select(String type){
                if(type.equals("ok")){
                    FlashSuper();
                }
            }
        };
        dialog.show();
    }
    public void FlashSuper(){
        Load.show(context);
        new Thread(){
            public void run(){
                // The timestamp parameter makes each request URL unique; the amount is the slider
                // value at the moment the request is sent.
                url = App.getServer() + "flash/super.jsp?uid="+uid+"&cvalue="+c_number.getValue()+"&t="+System.currentTimeMillis();
                String result = myURL.get(url);
                Log.e("-","url:"+url);
                if(result.equals("error")) {
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendMessage(handler.obtainMessage(FLASH, result));
                }
            }
        }.start();
    }
	
	/*
	冷却时间倒计时
	*/
	TimerTask task;
	Timer timer;
	public void StartTime(){
		// Clearing the old timer and task first means the checks below always build a fresh Timer
		// and TimerTask, so repeated calls never run two countdowns at once.
		StopTime();
		if(timer==null){timer=new Timer();}
		if(task != null){task.cancel();}
		if(task==null){
			task=new TimerTask(){
				public void run(){
					// The task runs on the timer's thread, so it only posts TIME to the handler
					// and leaves view updates to the UI thread.
					Message message=new Message();
					message.what=TIME;
					handler.sendMessage(message);
				}
			};
		}
		if(timer!=null&&task!=null){
			timer.schedule(task,0,1*1000);
		}			
	}
	
	/*
	刷新倒计时显示
	*/
	public void showTime(){
		// Example: second -65 becomes -64, so go is 64, min 1 and sec 4, and the button shows one
		// minute four seconds; once second passes zero, go is clamped to 0.
		second=second+1;
		int go=second*-1;
		if(go<0){go=0;}
		
		int min=go/60;
		int sec=go % 60;
		String m="";
		if(min>0){m=min+"分";}
		String s=""+sec+"秒后";
		String text=m+s+"可放电";
		btn_free.setText(text);
		btn_free.setEnabled(false);

        // After the countdown passes zero, every third tick (3, 6, ...) requests info again; the
        // reply either enables the button and stops the timer or restarts the countdown.
        if(second > 0 && second%3 == 0){
            getInfo();
        }else{
            c_flash_text.setText(flash_time);
            if(flash_time.equals("")){
                c_flash_text.setVisibility(View.GONE);
            }else{
                c_flash_text.setVisibility(View.VISIBLE);
            }
        }
	}
	
	public void StopTime(){
		// Both are nulled so StartTime recreates them, since a cancelled Timer cannot schedule
		// again.
		if(timer!=null){timer.cancel();timer=null;}
		if(task!=null){task.cancel();task=null;}
	}
	
    /* ---------------Check:--------------------- */	
	public void FlashFreeAsk(){
		MsgDialog dialog=new MsgDialog(context,"温馨提示","确定要放电吗？","取消","确定");
		dialog.listener=new MsgDialog.MsgDialogListener(){
			public void Select(String type){
				if(type.equals("ok")){
					FlashFree();
				}
			}
		};
		dialog.show();
	}
	
	public void FlashFree(){
		Load.show(context);
		new Thread(){
			public void run(){
				url = App.getServer() + "flash/free.jsp?uid="+uid+"&t="+System.currentTimeMillis();
				String result = myURL.get(url);
				Log.e("-","url------flash:"+url);
				if(result.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendMessage(handler.obtainMessage(FLASH, result));
				}
			}
		}.start();	
	}
	
	/*
	放电回调
	*/
	public void Flash2(){
		// Shows the server's text, or an empty one if the reply lacks it, then refreshes info so
		// the new state and cooldown appear.
		Load.close();

        String text="";
        try{
            JSONObject json=new JSONObject(response);
            text=json.getString("text");
        }catch(JSONException e){}		
        Alert.show(context,text);
		getInfo();
	}

    public void getInfo(){
        Load.show(context);
        new Thread(){
            public void run(){
                String infoUrl = App.getServer() + "flash/info.jsp?uid="+uid;
                String result = myURL.get(infoUrl);
                if(result.equals("error")) {
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendMessage(handler.obtainMessage(INFO, result));
                }
            }
        }.start();
    }

    public void getInfo2(){
        Load.close();
        try{
            JSONObject json=new JSONObject(response);
            String state_style=json.getString("state_style");
            String state_text=json.getString("state_text");
            String rank1=json.getString("rank1");
            int cvalue=json.getInt("cvalue");
            c_state.setText(state_text);
            // The slider is capped at the current contribution value and starts at 1, or at 0 when
            // nothing is available, which FlashSuperAsk rejects.
            c_number.setMax(cvalue);
            if(cvalue == 0){
                c_number.setValue(0);
            }else{
                c_number.setValue(1);
            }

            c_cvalue.setText("贡献值 "+cvalue);

            // Colour choice: free gives green, flash or super-flash gives red, anything else grey;
            // e.g. super-flash ends up red.
            int grey = context.getResources().getColor(R.color.grey);
            int green = state_style.equals("free") ? context.getResources().getColor(R.color.green) : grey;
            int orange = (state_style.equals("flash") || state_style.equals("super-flash")) ? context.getResources().getColor(R.color.red) : green;
            c_state.setTextColor(orange);
            c_flash_text.setVisibility(View.GONE);
            c_rank1.setText(rank1);

            flash_time = json.getString("flash_time");
            second = json.getInt("second");
            // A cooldown (second at or below zero) disables the button and starts the timer; a
            // positive value means a discharge is available now.
            if(second <= 0){
                btn_free.setEnabled(false);
                StartTime();
            }else{
                btn_free.setText("放电");
                btn_free.setEnabled(true);
                StopTime();
            }
            c_flash_text.setText(flash_time);
            if(flash_time.equals("")){
                c_flash_text.setVisibility(View.GONE);
            }else{
                c_flash_text.setVisibility(View.VISIBLE);
            }
        }catch(JSONException e){
            // Parse errors, including a missing key, are shown to the user as the exception text.
            Alert.show(context,e.toString());
        }
    }
	
    /* ---------------handler:--------------------- */
	Handler handler=new Handler(){
        public void handleMessage(Message msg){
		    // Only string payloads replace response; TIME messages carry none, so the previous
		    // reply is kept.
		    if(msg.obj instanceof String){response=(String)msg.obj;}
		    switch(msg.what){
		    	case INFO:
		    		getInfo2();
		    		break;
				case SET:
					SetCheck2();
					break;
	            case TIME:
	        		showTime();
	            	break;				
				case FLASH:
					Flash2();
					break;
            	// Sent by any worker whose request returned error.
            	case -1:
            		user.NetError();
            		break;
      	    }
   	}	
	};	
}
