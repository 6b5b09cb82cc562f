/*
 * Shows a one-button notice dialog; the static field holds only the latest dialog.
 */
package tools;

import android.content.Context;

import com.dialog.MyDialog;

public class Alert {

    static MyDialog dlg;

    public static void show(Context c, String txt) {
        dlg=new MyDialog(c,"温馨提示",txt,"","确定");
        dlg.show();
    }
}
