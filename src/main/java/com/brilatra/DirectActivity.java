/*
 * Shows one switch for directed push and keeps it in step with the stored direct value, where yes
 * means on and anything else means off. Each tap flips the switch, writes yes or no back and
 * updates the remark text.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.my.MyActivity;
import com.my.MySwitch;

import tools.User;

public class DirectActivity extends MyActivity  {
    Context context;
    User user;
    MySwitch switch_phone;

    String url="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct);
        context=this;user=new User(this);

        switch_phone = (MySwitch) findViewById(R.id.switch_phone);

        // Any stored value other than yes starts the switch off.
        String phone = user.getCookie2("direct");
        if(phone.equals("yes")){
            switch_phone.setChecked(true);
            switch_phone.setRemark("开启定向推送");
        }else{
            switch_phone.setChecked(false);
            switch_phone.setRemark("关闭定向推送");
        }
        switch_phone.setListener(phone_listener);

    }
    View.OnClickListener phone_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sets the opposite state and stores it in the same step, so the stored value, the
            // checked state and the label change together.
            if(switch_phone.getChecked()){
                switch_phone.setChecked(false);
                user.setCookie("direct","no");
                switch_phone.setRemark("关闭定向推送");
            }else{
                switch_phone.setChecked(true);
                user.setCookie("direct","yes");
                switch_phone.setRemark("开启定向推送");
            }

        }
    };

}
