/*
 * Shows short messages as toasts, either a plain system toast or a centered short toast built from
 * an inflated layout whose c_text view holds the message. The custom variants share one static
 * Toast and cancel the previous one before creating the next, so repeated calls replace each other
 * rather than queue.
 */
package tools;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brilatra.R;

//弹窗工具类
public class MyToast {
    private static TextView c_text;
    static Toast toast;

    /**
     * Uses the platform's default toast look with the long duration and never touches the shared
     * static toast, so show2 and showOK cannot cancel it.
     */
    public static void show(Context context,String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void show2(final Context context,String text){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.toast, null);
        c_text = v.findViewById(R.id.c_text);
        c_text.setText(text);
        // Cancelling the earlier custom toast first keeps only the newest message on screen
        // instead of leaving it waiting in the toast queue.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(context);
        final WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
    }

    public static void showOK(final Context context,String text) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.pop, null);
        c_text = v.findViewById(R.id.c_text);
        c_text.setText(text);
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // The message view is made clickable so that a tap on it runs the listener below and opens
        // an Alert.
        c_text.setClickable(true);
        c_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Alert.show(context,"123");
            }
        });
        toast = new Toast(context);
        final WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
    }

    public static void close(){
    }
}
