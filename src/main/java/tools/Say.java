/*
 * Shows a SayDialog with an image key and a message, reporting any exception as a toast; close
 * only acts after a show.
 */
package tools;

import android.content.Context;

import com.dialog.SayDialog;

public class Say {

	static SayDialog say;

	public static void show(Context context, String img, String msg) {
		try {
			say = SayDialog.getInstance(context);
			say.show(img, msg);
		} catch (Exception err) {
			MyToast.show(context, err.toString());
		}
	}

	public static void close() {
		if (say != null)
			SayDialog.close();
	}

}
