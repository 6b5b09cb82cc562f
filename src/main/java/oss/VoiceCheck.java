/*
 * Queues text items and sends them one at a time to the server's check endpoint, along with the
 * caller's role and a shared data string. add appends an item and triggers a pass. Act sends the
 * head item on a worker thread, and the reply comes back through the Handler to Act2. When the
 * reply contains "code", Act2 broadcasts it over EventBus, forwards it to ChatService, drops the
 * head and schedules the next pass one second later. The busy flag keeps at most one request in
 * flight.
 */
package oss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chat.ChatService;
import com.chat.Log2;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import tools.App;
import tools.myURL;

public class VoiceCheck {

    /**
     * Pending items in arrival order; the head is the item being checked and is removed only after
     * a reply containing "code".
     */
    public ArrayList list;
    Context context;
    public boolean run;
    public VoiceCheck(Context context) {
        this.context=context;
        list=new ArrayList();
        run=false;
    }

    public void clear(){
        if(list!=null){
            list.clear();
        }
        // Resetting busy lets the next add start a request at once, even if one was in flight.
        busy=false;
    }

    // 要check了
    public void check(){

        if(list==null){
            return;
        }

        if(list.size()==0){
            return;
        }
        Act();
    }


    private static VoiceCheck instance;

    public static VoiceCheck getInstance(Context c) {
        if (instance == null) {
            synchronized (VoiceCheck.class) {
                instance = new VoiceCheck(c);
            }
        }
        return instance;
    }

    public void show(){

    }

    public void setData(String data){
        this.data=data;
    }



    /**
     * role is one shared field, so every queued item is sent with the role from the latest add
     * call.
     */
    public void add(String role,String content){
        this.role=role;
        list.add(content);
        check();  // 检测一次
    }


    boolean busy=false;

    public void Act(){

        // A backlog of three or more drops every item, and the size check below then returns. For
        // example, the third add clears the queue and sends nothing.
        if(list!=null && list.size()>=3){
            busy=false;
            list.clear();
        }


        if(busy){
            log("check繁忙");
            return;
        }


        try{

            if(list==null){
                return;
            }

            if(list.size()<1){
                return;
            }

            if(list.get(0)!=null){
                content=list.get(0).toString();
            }

            // Set before the thread starts, so a call arriving in the meantime returns early.
            busy=true;

            new Thread(){
                public void run(){
                    String url=App.getServer()+"oss/check.jsp?voice="+myURL.encode(content)+"&role="+myURL.encode(role)+"&type=record&data="+myURL.encode(data);
                    log("检测网址:"+url);
                    response= myURL.get(url);
                    log("检测结果："+response);
                    if(response.equals("error")){
                        // 发送错误给handler
                        handler.sendEmptyMessage(-1);
                    }else{
                        handler.sendEmptyMessage(REPLY);
                    }
                }
            }.start();

        }catch (Exception ex){

        }



    }
    public void log(String content){
        Log.e("chat-check","--------"+content);
    }

    public void Act2(){
        busy=false;
        // Any other reply is only logged, and the item stays at the head to be resent by the next
        // pass.
        if(response.indexOf("code")!=-1){
            Log2.e("[reply-res]","res:"+response);
			log("检测结果:"+response);
            EventBus.getDefault().post(response);

            Intent intent = new Intent(context, ChatService.class);
            Bundle bundle = new Bundle();
            bundle.putString("act", "check");
            bundle.putString("content", response);
            intent.putExtras(bundle);
            context.startService(intent);


            if(list!=null && list.size()>0){
                list.remove(0); // 移除检测过的
            }
            ReAct();  // 再调用自己，不走run

        }else{
			log("[reply-res]"+response);
		}

    }

    public void ReAct(){
        // This Handler is bound to the calling thread's looper, which here is the thread Act2 runs
        // on.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Act();
            }
        }, 1000);
    }

    String response="";
    String role="";
    public String data;
    String content="";
    static final int REPLY=1;

    // 处理reply返回
    Handler handler=new Handler(){
        // Runs on the thread that created this object. An error reply only clears busy, so the
        // same head item is retried on the next add.
        public void handleMessage(Message msg){
            if(msg.what==REPLY){
               Act2();
            }else if(msg.what==-1){
               busy=false;
            }
        }
    };




}
