/*
 * Lists the files in the app's cache mqtt folder as buttons and opens LogReadActivity with a
 * tapped file's path. On creation it also calls the MQTT helper's LostShow. The title button runs,
 * in order, an MQTT log clear, the chat bill upload, the MQTT log upload and a LostClear.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.chat.ChatBill;
import com.calnozo.MqttLog;
import com.calnozo.MqttUtils;
import com.my.MyActivity;

import java.io.File;
import java.io.FileInputStream;

/**
 * 显示当前的Log信息
 */
public class LogActivity extends MyActivity {
	Context context;
	LinearLayout c_list;
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.log);
	c_list=(LinearLayout)findViewById(R.id.c_list);
    context=this;
	initFiles();
	MqttUtils.getInstance(context).LostShow();
}

/**
 * 添加当前目录下文件到列表
 */
public void initFiles() {
    // listFiles returns null when the folder does not exist or cannot be read, which ends the
    // method with an empty list.
    File f=new File(context.getCacheDir().getAbsolutePath()+"/mqtt/");
    File[] files=f.listFiles();// 列出所有文件
    if(files==null){return;}
    for(int i=0;i<files.length;i++){
    	String path=files[i].getPath();
    	String name=files[i].getName(); 
    	Button d=new Button(context);
    	d.setText(name);
    	// The full path rides in the button's content description, so the shared click listener
    	// can recover it without extra state.
    	d.setContentDescription(path);
        c_list.addView(d);
        d.setOnClickListener(clickListener);
    }
}

// 读取 log
public String ReadLog(String path){
	String content="";
  try {
    File file=new File(path);
    // The buffer is sized to the file length, so the whole file is read into memory. Any exception
    // leaves content as "".
    byte[] buff = new byte[(int) file.length()];
    FileInputStream fis = new FileInputStream(file);
    fis.read(buff);
    fis.close();
    content=new String(buff, "UTF-8");
    } catch (Exception e) {
    }
   return content;		
  }

//列表事件 
View.OnClickListener clickListener = new View.OnClickListener() {
     public void onClick(View v){
     // The content description holds the file path set in initFiles, passed on under the key
     // "path".
     String filename=v.getContentDescription().toString(); 
	 Intent intent = new Intent(context,LogReadActivity.class);
  	 Bundle bundle = new Bundle();
	 bundle.putString("path",filename);
	 intent.putExtras(bundle);
	 context.startActivity(intent); 
	 LogActivity.this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
    }
};

public void onClick(View v){
	  int id=v.getId();
	  // The calls run in sequence on the UI thread.
	  if(id==R.id.title_button){
		  MqttLog.getInstance(context).clear();
		  ChatBill.getInstance(context).upload();
		  MqttLog.getInstance(context).upload();
		  MqttUtils.getInstance(context).LostClear();
	  } 
}

}
