/*
 * Displays a text file chosen by the request parameter "path": onCreate passes that path to
 * ReadLog, which loads the whole file as UTF-8, and the text is shown in the c_log TextView.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.my.MyActivity;

import java.io.File;
import java.io.FileInputStream;

import tools.User;

public class LogReadActivity extends MyActivity {

    Context context;
    User user;

    TextView c_log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_read);
        context = this;
        user = new User(this);

        c_log = findViewById(R.id.c_log);

        String path = user.Request("path");
        String log = ReadLog(path);
        c_log.setText(log);
    }

    /**
     * 读取文本
     */
    public String ReadLog(String path){
        // Stays empty when the file can't be opened or read, because every exception is caught
        // with no action.
        String result = "";

        try {
            File f = new File(path);
            byte[] buff = new byte[(int) f.length()];
            FileInputStream fs = new FileInputStream(f);
            fs.read(buff);
            fs.close();
            result =  new String(buff, "UTF-8");
        }catch (Exception e){
        }

        return result;
    }

}
