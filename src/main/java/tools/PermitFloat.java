/*
 * Shows a title-and-content banner over the current Activity's content, just below the status bar,
 * and hides it when a touch on it is released or after a delay. One shared instance is normally
 * reached through getInstance. Each show call hides the old overlay, rebinds to the given
 * Activity, adds a freshly inflated overlay view to its window and then reveals it. close(ms)
 * schedules the hide on a lazily created Handler and replaces any hide already pending.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;

public class PermitFloat {

    View view,box;
    RelativeLayout root;
    long t1;
    Context context;
    Activity activity;
    TextView c_title,c_content;
    public float lastTop;
    private float downY;
    public static PermitFloat instance;

    /**
     * Creates the shared instance with the first context passed; later calls return it unchanged
     * even if given another context, and only show switches it to a new Activity.
     */
    public static PermitFloat getInstance(Context context) {
        if (instance == null) {
            instance = new PermitFloat(context);
        }
        return instance;
    }

    public PermitFloat(Context context) {
        this.context = context;
        // The context must be an Activity, because init needs its Window; any other Context fails
        // this cast.
        activity = (Activity) context;
        init();
    }

    Runnable runnable_close=new Runnable() {
        public void run() {
            close();
        }
    };
    /**
     * Top margin of the banner in pixels, computed by init and reapplied by show.
     */
    int top = 0;

    public void show(Context c, String title, String content) {
        // Hides the overlay belonging to the previous Activity before a new overlay view is added
        // to the new one.
        close();
        context = c;
        activity = (Activity) context;
        init();
        root.setVisibility(View.VISIBLE);
        c_title.setText(title);
        c_content.setText(content);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        params.topMargin = top;
        box.setLayoutParams(params);
    }

    public void close(long ms) {
        Run(runnable_close, ms);
    }

    /**
     * Removing the same runnable first makes a new call reset the timer rather than stack;
     * close(3000) followed by close(1000) hides once, after 1000 ms.
     */
    public void Run(Runnable method, long ms) {
        if (handler2 != null) {
            handler2.removeCallbacks(method);
        }
        getHandler().postDelayed(method, ms);
    }

    public Handler handler2;

    /**
     * A no-argument Handler binds to the calling thread's Looper, so the first caller decides
     * which thread runs the delayed close.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        return handler2;
    }

    public void init(){
        Window window = activity.getWindow();
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.permit_float,null,false);
        ViewGroup.LayoutParams winParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addContentView(view, winParams);
        root = view.findViewById(R.id.root);
        box = view.findViewById(R.id.box);
        c_title = (TextView) view.findViewById(R.id.title);
        c_content = (TextView) view.findViewById(R.id.content);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) box.getLayoutParams();
        String current_class = context.getClass().toString();
        int status_bar = 0;
        // Activities whose class name contains MainPage or UserActivity always get the status-bar
        // offset; others get it only below Android 11 (API R).
        if(current_class.indexOf("MainPage")!=-1||current_class.indexOf("UserActivity")!=-1){
            status_bar = getStatusBarHeight();
        }else{
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R){
                status_bar = getStatusBarHeight();
            }
        }
        // For example, a 66 px status bar at density 2.75 gives 66 + 11 = 77 px.
        top = status_bar + dip2px(4f);
        param.topMargin = top;
        box.setLayoutParams(param);
        // The overlay starts hidden, and show makes it visible.
        root.setVisibility(View.INVISIBLE);
        box.setOnTouchListener(touchListener);
    }

    public View.OnClickListener click =new View.OnClickListener(){
        @Override
        public void onClick(View v){
            close();
        }
    };

    String act="";
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed, so the box keeps its normal touch
            // handling after the banner is hidden on release.
            if(event.getAction() == MotionEvent.ACTION_UP){
                close();
            }
            return false;
        }
    };

    public void close(){
        // view is null until init has run, so a close before any show does nothing.
        if(view!=null) {
            root.setVisibility(View.GONE);
        }
    }

    //获取状态栏高度
    public int getStatusBarHeight(){
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimension by name and returns it in pixels for
        // this display.
        int resourceId = resources.getIdentifier("status_bar_height","dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    //通过设备密度，转换DIP为PX
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; 4 dp at density 2.75 gives
        // 11.0 + 0.5, truncated to 11.
        return (int) (dpValue * scale + 0.5f);
    }
}
