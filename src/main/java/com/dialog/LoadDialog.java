/*
 * Shows one loading spinner dialog at a time, kept in a static field and reused while the same
 * context asks for it.
 */
package com.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.brilatra.R;

/**
 * Process-wide loading spinner; getInstance reuses one dialog for one context until close() clears it.
 */
public class LoadDialog extends SafeDialog {
    Context context;
    ImageView img;
    private static LoadDialog instance;

    private LoadDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    /**
     * A call with another context closes the old instance and builds one for that context.
     */
    public static LoadDialog getInstance(Context context) {
        // Contexts are compared by reference, so only the very same object reuses the instance.
        if (instance == null || instance.context != context) {
            close();
            instance = new LoadDialog(context);
        }
        return instance;
    }

    public static void close() {
        // Exceptions from dismissing are swallowed; if dismiss throws, the instance stays set.
        try {
            if (instance != null) {
                if (instance.isShowing()) {
                    instance.dismiss();
                }
                instance = null;
            }
        } catch (Exception e) {

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_load);
        img = (ImageView) findViewById(R.id.img);
        // The frame animation starts 100 ms after creation. The image's drawable must be an
        // AnimationDrawable or the cast fails.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
                anim.start();
            }
        }, 100);
    }


}
