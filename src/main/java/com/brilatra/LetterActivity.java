/*
 * Shows a private-message conversation between the signed-in user (uid) and another user (uid2)
 * and lets the user send text, emoji and hold-to-record voice messages. onCreate reads the launch
 * values, builds a server URL from the session id and uid2, and hands it with a LetterAdapter to
 * LetterListView, which loads and adds entries. String events posted on EventBus whose JSON type
 * is "msg" are appended to that list. The input bar switches between a text mode (edit field,
 * emoji pager, send button) and a voice mode (a press-and-hold label driving a VoiceDialog).
 * Static fields (context, letter_text, face_div, face_state) let the static openKeyboard and
 * closeFace work without an instance, so they act on the most recently created activity.
 */
package com.brilatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.chat.ChatService;
import com.dialog.MsgDialog;
import com.dialog.ShareDialog;
import com.dialog.VoiceDialog;
import com.calnozo.Mqtt;
import com.elmetec.FacePager;
import com.elmetec.FacePagerAdapter;
import com.elmetec.LetterListView;
import com.like.im.ServiceUtils;
import com.my.MyActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyToast;
import tools.PermitFloat;
import tools.Say;
import tools.Title;
import tools.User;

public class LetterActivity extends MyActivity implements ViewPager.OnPageChangeListener {
    /**
     * Assigned in onCreate and read by the static helpers and by listeners, so onCreate must run
     * before any of them.
     */
    static Context context;
    User user;
    Title title;
    String sid,uid,uid2;
    VoiceDialog dlg;
    FacePager pager;
    LetterListView listview;
    LetterAdapter letter_adapter;
    FacePagerAdapter face_adapter;
    RadioGroup radio;
    static boolean face_load =false;
    /**
     * 0 means the emoji panel is hidden, 1 means it is shown; only ChangeFace and closeFace change
     * it.
     */
    static int face_state = 0;
    static EditText letter_text;
    LinearLayout letter_edit_div;
    TextView letter_audio;
    static LinearLayout face_div;
    String url="";
    int pageSize=20;
    private PermissionsChecker mPermissionsChecker;// 权限检测器
    static final String[] PERMISSIONS = new String[]{android.Manifest.permission.RECORD_AUDIO};
    VoiceDialog.VoiceListener listener;
    /**
     * Toggled between "text" and "voice" by ChangeType; it decides which input area is visible.
     */
    String type = "text";
    /**
     * These defaults stay in place when the launch request carries no item, id or remark; they
     * reach the list through setItems.
     */
    String id = "0";
    String item="home";
    String remark = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.letter);
        this.context = this;
        user = new User(this);
        EventBus.getDefault().register(this);

        // Each value replaces its default only when the request actually supplies it.
        if(user.Request("item")!=null) item = user.Request("item");
        if(user.Request("id")!=null) id = user.Request("id");
        if(user.Request("remark")!=null) remark = user.Request("remark");

        sid = user.getSID();
        uid = user.getUID();
        uid2 = user.Request("uid2");
        // For example, with sid "s1" and uid2 "7" the URL ends in "letter/get.jsp?sid=s1&uid2=7".
        url = App.getServer()+"letter/get.jsp?sid="+sid+"&uid2="+uid2;

        mPermissionsChecker = new PermissionsChecker(this);

        letter_text = (EditText) this.findViewById(R.id.letter_text);
        letter_edit_div = (LinearLayout) this.findViewById(R.id.letter_edit_div);
        letter_audio = (TextView) this.findViewById(R.id.letter_audio);

        title = (Title) this.findViewById(R.id.title);
        title.setMore(R.drawable.title_user, more_click);
        face_div = (LinearLayout) this.findViewById(R.id.face_div);

        radio = (RadioGroup) this.findViewById(R.id.radioGroup);

        // Listeners are wired first; initLetter must come before setUID because it is what assigns
        // listview.
        this.initFocus();
        this.initClickListener();
        this.initVoiceClick();
        // When an item was supplied, the URL is rebuilt with uid2=-1 before initLetter, so the
        // list loads with that query instead.
        if(user.Request("item")!=null){
            url = App.getServer()+"letter/get.jsp?sid="+sid+"&uid2=-1";
            title.setText("回复");
        }

        this.initLetter();

        listview.setUID(uid,uid2);
    }

    public void onResume() {
        super.onResume();
        // Redraws the existing list when the activity returns; letter_adapter is created in
        // onCreate, so it is set here.
        letter_adapter.notifyDataSetChanged();
        // onStop unregisters, so registration is restored on every return; the isRegistered check
        // avoids registering twice after onCreate.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // Only for this one uid2 value is the Mqtt singleton fetched and isOK called.
        if(uid2.equals("10117")){
            Mqtt mqtt = Mqtt.getInstance(context);
            mqtt.isOK();
        }
    }

    /**
     * Runs on the main thread so the list can be changed directly. Strings shorter than 30
     * characters are dropped, only type "msg" is added, and a missing type or bad JSON shows the
     * exception text as a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String json){
        if(json.length()<30) return;
        try {
            JSONObject map = new JSONObject(json);
            String t = map.getString("type");
            if(t.equals("msg")){
                listview.AddMsg(json);
            }
        }catch(JSONException e){
            MyToast.show(context,e.toString());
        }
    }

    public void onStop(){
        // A missing role counts as "user". Only for users, and only while ChatService.state is
        // "finish" or "init", is the background service stopped and the Mqtt connection closed.
        String role = user.getCookie("role");
        if(role==null) role="user";
        if(role.equals("user")) {
            if (role.equals("user")&&(ChatService.state.equals("finish")||ChatService.state.equals("init"))) {
                ServiceUtils.getInstance(context).ForceStopAngelService();
                Mqtt mqtt = Mqtt.getInstance(context);
                mqtt.close();
            }
        }
        // Unregisters in onStop; onResume registers again when the activity comes back.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Focusing the text field hides the emoji panel if it is open, so the panel and keyboard are
     * not shown together.
     */
    public void initFocus(){
        letter_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocus) {
                if(isFocus) {
                    if(face_state==1) closeFace();
                }
            }
        });
    }

    /**
     * Built lazily the first time ChangeFace opens the panel. The adapter gets letter_text so
     * chosen emoji go into the field, and onPageSelected(0) syncs page 0 with the first radio
     * button.
     */
    public void initFace(){
        pager = (FacePager) this.findViewById(R.id.viewpager);
        face_adapter = new FacePagerAdapter(context);
        face_adapter.setEditText(letter_text);
        pager.setAdapter(face_adapter);
        pager.setOnPageChangeListener(this);
        this.onPageSelected(0);
    }

    /**
     * Closes the emoji panel first, then forces the soft keyboard up for letter_text through the
     * static context.
     */
    public static void openKeyboard(){
        if(face_state==1) {
            closeFace();
        }
        //显示输入法
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(letter_text, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * peekDecorView returns null before the window has a decor view; in that case nothing is
     * hidden.
     */
    public void CloseKeyBoard() {
        // 得到InputMethodManager的实例
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * From state 0 it builds the pager once, shows the panel, sets state 1 and hides the keyboard;
     * from state 1 openKeyboard closes the panel and brings the keyboard back.
     */
    public void ChangeFace(){
        switch (face_state){
            case 0:
                if(face_adapter==null) this.initFace();
                face_div.setVisibility(View.VISIBLE);
                face_state = 1;
                CloseKeyBoard();
                break;
            case 1:
                this.openKeyboard();
                break;
        }

    }

    public static void closeFace(){
        face_div.setVisibility(View.GONE);
        face_state=0;
    }

    /**
     * Opens UserActivity for the other party by passing uid2 as "uid".
     */
    private View.OnClickListener more_click=new View.OnClickListener(){ public void onClick(View v) {
        Intent intent = new Intent(context,UserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid",uid2);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }};

    /**
     * The list fetches from url into letter_adapter and gets the title's text view through
     * setNick; 10 is passed as the count argument.
     */
    public void initLetter(){
        listview = (LetterListView) this.findViewById(R.id.listview);
        listview.setItems(item,id,remark);
        letter_adapter = new LetterAdapter(context);
        listview.setNick(title.title_text);
        listview.setData(letter_adapter,url,10);
    }

    /**
     * Going to voice hides the edit area and send button, shows the hold-to-talk label, and closes
     * both keyboard and panel. Going back restores the text controls but does not reopen the
     * keyboard.
     */
    public void ChangeType(){
        ImageView voice = (ImageView) this.findViewById(R.id.letter_voice);
        ImageView face = (ImageView) this.findViewById(R.id.letter_face);
        Button send = (Button) this.findViewById(R.id.letter_button);
        if(type.equals("text")){
            type = "voice";
            voice.setImageResource(R.drawable.letter_input);
            letter_edit_div.setVisibility(View.GONE);
            send.setVisibility(View.GONE);
            letter_audio.setVisibility(View.VISIBLE);
            this.CloseKeyBoard();
            this.closeFace();
        }
        else{
            type = "text";
            voice.setImageResource(R.drawable.letter_voice);
            letter_edit_div.setVisibility(View.VISIBLE);
            send.setVisibility(View.VISIBLE);
            letter_audio.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves all four views and chooses the action by view id.
     */
    public void initClickListener() {
        ImageView voice = (ImageView) this.findViewById(R.id.letter_voice);
        Button send = (Button) this.findViewById(R.id.letter_button);
        ImageView face = (ImageView) this.findViewById(R.id.letter_face);
        View.OnClickListener lsn = (new View.OnClickListener() {
            Bundle bd = new Bundle();
            public void onClick(View v) {
                bd.clear();
                switch (v.getId()) {
                    case R.id.letter_voice:
                        ChangeType();
                        break;
                    case R.id.letter_button:
                        send();
                        break;
                    case R.id.letter_face:
                        ChangeFace();
                        break;
                    case R.id.letter_text:
                        openKeyboard();
                        break;
                }
            }
        });
        voice.setOnClickListener(lsn);
        send.setOnClickListener(lsn);
        face.setOnClickListener(lsn);
        letter_text.setOnClickListener(lsn);
    }

    /**
     * Select receives "ok" when the second button is chosen, which opens RegistPhoneActivity with
     * act set to "phone"; any other result just closes the dialog.
     */
    public void AskPhone(){
        if(context==null) return;

        MsgDialog dialog = new MsgDialog(context,"温馨提示","绑定手机号后才能发私信","取消","绑定手机号");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String result){
                if(result.equals("ok")) {
                    Intent intent = new Intent(context, RegistPhoneActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("act", "phone");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
            }
        };
        dialog.show();
    }

    /**
     * A missing phone cookie counts as "no", and then the bind prompt is shown instead of sending.
     * Empty text is ignored; otherwise the field is cleared after the message is handed to
     * LetterAdd.
     */
    public void send(){
        String phone = user.getCookie("phone");
        if(phone==null) phone = "no";
        if(phone.equals("no")){
            this.AskPhone();
        }
        else {
            String msg = letter_text.getText().toString();
            if (msg.equals("")) return;
            listview.LetterAdd(sid, uid, uid2, msg, "text");
            letter_text.setText("");
        }
    }

    /**
     * ShareAction's static action and context are set before the dialog is shown, so it reads them
     * from there.
     */
    public void Share(){
        ShareAction.action = "unlock";
        ShareAction.context = context;
        ShareDialog dialog = new ShareDialog(context);
        dialog.setTouch(false);
        dialog.show();
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Keeps the adapter page and the indicator in step, which assumes the radio group has a child
     * for every page; page 2 checks the third button.
     */
    public void onPageSelected(int arg0) {
        face_adapter.setPage(arg0);
        RadioButton rd = (RadioButton) radio.getChildAt(arg0);
        rd.setChecked(true);
    }

    /**
     * Any non-UP DEL event is consumed and handled by EditDelete instead of the default delete.
     * Back closes the open emoji panel rather than leaving the screen.
     */
    @SuppressWarnings("deprecation")
    public boolean dispatchKeyEvent(KeyEvent event){
        //删除键：按表情整体删除
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL)&& (event.getAction() != KeyEvent.ACTION_UP)) {
            EditDelete();
            return true;
        }

        if((face_state ==1)&&(event.getKeyCode() == KeyEvent.KEYCODE_BACK)&& (event.getAction() != KeyEvent.ACTION_UP)){
            closeFace();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Deletes the character before the cursor, or a whole bracketed emoji token when that
     * character is "]". For "hi[smile]" with the cursor at 9, lastIndexOf("[") is 2, so 2 to 9 is
     * removed, leaving "hi". With the cursor at 0, or a "]" with no "[" before it, nothing is
     * deleted.
     */
    public void EditDelete(){
        int s = letter_text.getSelectionStart();
        if(s==0) return;
        String txt = letter_text.getText().toString().substring(0,s);
        int start = s-1,end =s;
        String txt2 = txt.substring(start,end);
        Editable editable = letter_text.getText();
        if(txt2.equals("]")){
            start = txt.lastIndexOf("[");
            if(start==-1) return;
            editable.delete(start,end);
        }
        else {
            editable.delete(start, end);
        }
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, 11, PERMISSIONS);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initVoiceClick(){
        // finish receives the recorded length in seconds, which VoiceAdd sends to uid2.
        listener = new VoiceDialog.VoiceListener() {
            public void finish(int timer) {
                String time = timer+"秒的语音";
                if(time.equals("")) return;
                listview.VoiceAdd(sid, uid, uid2, timer);
            }
        };
        this.letter_audio.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates of the latest event, updated before each case is handled.
            float x = 0,y = 0;

            public boolean onTouch(View v, MotionEvent event) {
                x = event.getRawX();
                y = event.getRawY();
                //手指按下
                switch(event.getAction()){
                    // Below Android M permissions are granted at install, so recording starts at
                    // once. Otherwise RECORD_AUDIO is checked at runtime; if it is missing, a
                    // request with code 1 is made and PermitFloat shows an explanation, and this
                    // press records nothing.
                    case MotionEvent.ACTION_DOWN:
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            dlg = new VoiceDialog(context,listener);
                            dlg.show();
                            letter_audio.setBackgroundResource(R.drawable.letter_audio_press);
                        }
                        else{
                            boolean permit = true;
                            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) permit = false;
                            if(!permit){
                                ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
                                String title="麦克风权限说明";
                                String msg="用于语音通话，录制语音介绍，发送语音消息等录音或通讯场景";
                                PermitFloat dlg = PermitFloat.getInstance(context);
                                dlg.show(context,title,msg);
                            }
                            else{
                                dlg = new VoiceDialog(context,listener);
                                dlg.show();
                                letter_audio.setBackgroundResource(R.drawable.letter_audio_press);
                            }
                        }
                        break;
                    // Stopping and clearing dlg makes later MOVE or CANCEL events for this gesture
                    // do nothing. CANCEL also stops recording but shows a failure message.
                    case MotionEvent.ACTION_UP:
                        if (dlg != null) {
                            dlg.stop();
                            dlg = null;
                            letter_audio.setBackgroundResource(R.drawable.letter_audio);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (dlg != null) {
                            dlg.stop();
                            dlg = null;
                            Say.show(context,"info","录音失败，请开启手机的录音权限");
                            letter_audio.setBackgroundResource(R.drawable.letter_audio);
                        }
                        break;
                    // Passes the finger position to the dialog while the press is held.
                    case MotionEvent.ACTION_MOVE:
                        if (dlg != null) {
                            dlg.move((int) x, (int) y);
                        }
                        break;
                }
                // Consuming every event keeps the gesture with this view, so the MOVE and UP
                // events that follow ACTION_DOWN arrive here.
                return true;
            }
        });
    }

    /**
     * Code 1 matches the microphone request above. On a grant the explanation is closed; on a
     * denial it is closed only when no rationale should be shown, and otherwise it stays up. Other
     * codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) PermitFloat.getInstance(context).close();
            else if (permissions.length > 0) {
                boolean state = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[0]);
                if (!state) {
                    PermitFloat.getInstance(context).close();
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
