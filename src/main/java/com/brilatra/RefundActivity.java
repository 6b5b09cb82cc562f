/*
 * Shows refund details for one trade and submits a refund request to the server. onCreate reads
 * the trade extra and calls getInfo, whose background thread stores the reply in response and
 * posts INFO to handler; getInfo2 then fills the text and amount on the main thread. The title
 * button runs submit, which validates the amount, builds a wx or alipay URL from way and posts
 * SUBMIT so submit2 can show the result. The shared response field is only read after the handler
 * message, and res blocks further requests once one is accepted.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.User;
import tools.myURL;

public class RefundActivity extends MyActivity {
    Context context;

    MyEditText c_refund;
    TextView c_text;

    String trade = "";
    String way = "";
    String refund2 = "";
    /**
     * Trade total from the info reply; refund2 is the remaining refundable amount, also used to
     * prefill the input.
     */
    double num;
    String response;
    String uid;
    String url = "";
    User user;
    boolean res = false;

    int refund_fee;

    final static int SUBMIT = 2;
    final static int INFO = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refund);
        context = this;

        user = new User(this);
        trade = user.Request("trade");

        c_text = (TextView) findViewById(R.id.c_text);
        c_refund = (MyEditText) findViewById(R.id.c_refund);

        uid = user.getUID2();

        getInfo();
    }

    public void getInfo(){
        Load.show(context);
        new Thread(){
            public void run() {
                String url = App.getServer() + "pay/refund.info.jsp?uid=" + uid + "&trade=" + trade;
                response = myURL.get(url);

                // Only the literal reply "error" counts as a network failure; anything else goes
                // to getInfo2 for parsing.
                if (response.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(INFO);
            }
        }.start();
    }

    public void getInfo2(){
        Load.close();
        try {
            JSONObject obj = new JSONObject(response);
            String text = URLDecoder.decode(obj.getString("text"),"UTF-8");
            refund2 = obj.getString("refund2");
            num = obj.getDouble("num");

            c_text.setText(Html.fromHtml(text));
            c_refund.setText(refund2);

            // way is read after the other keys, so a JSONException on any earlier key leaves it
            // empty.
            way = obj.getString("way");
        }catch (JSONException e){
            Alert.show(context, e.toString());
        }catch (UnsupportedEncodingException e){}
    }

    public void submit(){
        if(res){
            Alert.show(context, "已经申请退款，请耐心等待，注意查收");
            return;
        }

        // Amounts go to the server in cents: num 12.5 gives fee 1250; a refund of 3.2 gives
        // refund_fee 320, while a refund equal to num keeps refund_fee at fee.
        int fee = (int) Math.round(num * 100);
        refund_fee = fee;

        final String refund = c_refund.getText();
        if(refund.equals("")){
            Alert.show(context, "请输入退款金额");
            return;
        }

        // Rejects a non-positive remaining amount, a non-positive request, or a request above the
        // trade total or the remaining amount; any unparsable value takes the same failure path.
        try {
        if( Double.parseDouble( refund2 ) <= 0.0 ||
            Double.parseDouble( refund ) <= 0.0 ||
            Double.parseDouble( refund ) > num ||
            Double.parseDouble( refund ) > Double.parseDouble( refund2 ) ){
            Alert.show(context, "申请失败");
            return;
        }
        } catch (NumberFormatException e) {
            Alert.show(context, "申请失败");
            return;
        }

        if(Double.parseDouble( refund ) < num)
            refund_fee = (int) Math.round(Double.parseDouble( refund ) * 100);

        long time = System.currentTimeMillis();
        if( way.equals("wx") )
            url = App.getServer() + "pay/refund.wx.jsp?t=" + time + "&uid=" + uid + "&trade=" + trade + "&total_fee=" + fee + "&refund_fee=" + refund_fee;
        if( way.equals("alipay") )
            url = App.getServer() + "pay/refund.alipay.jsp?t=" + time + "&uid=" + uid + "&trade=" + trade + "&total_fee=" + fee + "&refund_fee=" + refund_fee;

        Log.e("-",url);
        Load.show(context);
        new Thread(){
            public void run() {
                response = myURL.get(url);

                if (response.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(SUBMIT);
            }
        }.start();
    }

    public void submit2(){
        Load.close();
        try {
            JSONObject obj = new JSONObject( response );
            String text = obj.getString("text");
            String code = obj.getString("code");

            // Any code other than "chatting" marks the refund as done: res stops later submits and
            // the remaining amount becomes zero.
            if(!code.equals("chatting")){
                refund2 = "0";
                res = true;
            }
            Alert.show(context, text);
        }catch (JSONException e){}

    }

    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1 :
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
                case SUBMIT:
                    submit2();
                    break;
            }
        }
    };

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_button:
                submit();
                break;
        }
    }
}
