/*
 * Fetches a server message for the current user and shows it in a dialog. Add builds a query URL
 * from the user's id and cookies and fetches it on a background thread, storing the body in the
 * static response. On success it posts RED, and the handler then runs Get2, which parses the text
 * field and shows it.
 */
package tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dialog.MsgDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Red {

    static String response = "";
    User user;
    /**
     * Static, so each new Red replaces the context that every instance uses.
     */
    static Context context;
    static final int RED      = 1;

    /**
     * A no-argument Handler binds to the constructing thread's Looper, so Get2 runs on the thread
     * that built this Red.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg)
        {
            if(msg.what == RED) {
                Get2();
            }
        }
    };

    public Red(Context c){
        context = c;
        user = new User(context);
    }

    public void Get2(){
        if(context == null){return;}
        String text = "";
        try {
            JSONObject obj = new JSONObject(response);
            text = obj.getString("text");
        } catch (JSONException e) {}

        // A missing text field or an unparsable response leaves text empty, and then no dialog is
        // shown.
        if(!text.equals("")) {
            final MsgDialog msgBox = new MsgDialog(context,"",text,"","","确定");
            msgBox.listener = new MsgDialog.MsgDialogListener() {
                public void Select(String data) {
                    if(data.equals("ok")){
                    }
                }
            };
            msgBox.show();
        }
    }

    public void Add(){
        String uid = user.getUID2();
        String add = user.getCookie("add");
        String amount = user.getCookie("amount");
        String pf = user.getCookie("pf");
        final String url = App.getServer() + "share/red.add.jsp?uid="+uid+"&add="+add+"&amount="+amount+"&pf="+pf;
        Thread thread = new Thread(){
            public void run()
            {
                response = myURL.get(url);
                if(response.equals("error")){
                    // An error body sends what -1, which handleMessage ignores.
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(RED);
                }
            }
        };
        thread.start();
    }
}
