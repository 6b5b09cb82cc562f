/*
 * Checks the microphone permission and calls the registered listener's start once it is available.
 * Check either starts at once or requests the permission and shows an explanation float; the host
 * activity must pass its permission result into onRequestPermissionsResult, which on grant closes
 * the float and starts, and on denial shows either a dialog leading to app settings or one that
 * asks again. The listener must be set before Check, and the context must be an Activity because
 * the requests and the rationale check cast it.
 */
package com.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dialog.MsgDialog;

import tools.PermitFloat;

public class ChatPermission {
    Context context;

    public PermissionListener permissionListener;

    public ChatPermission(Context context) {
        this.context = context;
    }

    public void SetPermissionListener(PermissionListener p){
        permissionListener = p;
    }



    //判断是否有麦克风权限
    public void Check(){

        // Before Android 6.0 permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            permissionListener.start();
            return;
        }


        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            //当权限不足时，显示权限请求Dialog，结果通过onRequestPermissionsResult回调
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);

            //说明权限开启麦克风
            PermitFloat.getInstance(context).show(context,"麦克风权限说明","");


        } else {

            permissionListener.start();

        }

    }

    /**
     * Only reports the current grant without requesting, so it works from any context.
     */
    public static boolean hasAudioRecordingPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }





    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Request for audio recording permission
            case 1: {

                // An empty result array, which a cancelled request produces, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //用户允许，隐藏悬浮窗，开始聊天

                    PermitFloat.getInstance(context).close();

                    permissionListener.start();

                } else {
                    // When the system reports no rationale after a denial, typically because the
                    // user chose not to be asked again, a new request would show no prompt, so the
                    // user is sent toward settings; otherwise the request is offered again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.RECORD_AUDIO)) {
                        PermitFloat.getInstance(context).close();
                        Fail();
                    } else {
                        Ask();
                    }
                }
                return;
            }
        }
    }

    public interface PermissionListener{
        void start();
    }


    public void Fail(){
        MsgDialog msgDialog = new MsgDialog(context, "", "为保证语音通话，请手动允许麦克风权限", "", "");
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String id) {

                if (id.equals("")) {


                    // The package URI opens the details screen for this app, where the user can
                    // enable the microphone by hand.
                    Uri packageURI = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    context.startActivity(intent);


                }
            }
        };
        msgDialog.show();
    }


    public void Ask(){
        MsgDialog msgDialog = new MsgDialog(context, "", "", "", "");
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String id) {

                if (id.equals("")) {
                    //再次请求麦克风权限
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1);
                }
            }
        };
        msgDialog.show();
    }



}
