/*
 * Shows a cached log file as HTML in a TextView; the title button clears only the shown text, not
 * the file.
 */
package com.brilatra;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.my.MyActivity;

import java.io.File;
import java.io.FileInputStream;

public class MqttActivity extends MyActivity {

    TextView c_log;

    @Override protected void onCreate(Bundle savedInstanceStateBundle){
        super.onCreate(savedInstanceStateBundle);
        setContentView(R.layout.mqtt);
        c_log=(TextView)findViewById(R.id.c_log);
        String log=ReadLog("/data/user/0/com.brilatra/cache/log/mqtt.txt");
        c_log.setText(Html.fromHtml(log));
    }
    
	/**
	 * Reads the whole file into a buffer sized by its length and decodes it as UTF-8; any
	 * exception, such as a missing file, returns "".
	 */
	public String ReadLog(String path){
		String log="";
		try{
		  File file_log=new File(path);
		  byte[] flog=new byte[(int)file_log.length()];
		  FileInputStream in=new FileInputStream(file_log);
		  in.read(flog);
		  in.close();
		  log=new String(flog,"UTF-8");
		}catch(Exception e){
		  return "";
		}
		return log;	
	}
	
	public void onClick(View v){
		switch(v.getId()){
		case R.id.title_button:
			c_log.setText("");
			break;
		}
	}

}
