/*
 * Shows the image named by the path request value in a square clipping view; the crop button clips
 * it, scales it to at most 360 px wide, writes it as JPEG to one cache file and uploads it on a
 * background thread. Upload2 parses the upload reply and, for an accepted image, calls a head or
 * cover update URL on another thread. That thread reports through handler, which closes the
 * activity with the cached file path as the result. The type field is read at start and defaults
 * to head; it picks the clip ratio, the upload parameter and the update URL, so it must be set
 * before any of them run.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.clip.ClipSquareImageView;
import com.my.MyActivity;
import com.my.Pop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.BarUtils;
import tools.CrashHandler;
import tools.MyToast;
import tools.Upload;
import tools.User;
import tools.myURL;

public class CropActivity extends MyActivity implements View.OnClickListener {

    //imageview要做成裁剪框，注意crop函数中的imageview变量对应改成这里的变量
    private ClipSquareImageView imageView;
    Context context;
    User user;
    /**
     * HEAD and COVER double as the what codes the update threads send to handler.
     */
    public static final int CUT = 1, UPLOAD = 2, HEAD = 3, COVER = 4;
    /**
     * response is overwritten by the update threads from their own thread; uid goes into the
     * upload URL and sid into the update URLs.
     */
    String type = "",response="",sid="",uid="";
    File file_temp; //图片暂存于文件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);
        context=this;


        // On API 24 and up, replaces the VM policy with one built from an empty builder, so no VM
        // policy penalties apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        user=new User(context);

        uid=user.getUID2();sid=user.getSID2();
        // type steers the clip ratio, the upload query and which update runs; a missing value
        // falls back to head.
        type = user.Request("type");

        if(type==null){
            type="head";
        }

        //透明状态栏，全屏
        BarUtils.setBarTransparent(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String path = user.Request("path");

        imageView = (ClipSquareImageView)findViewById(R.id.clipSquareIV);

        // Glide decodes the path and delivers the bitmap on the main thread; the frame ratio is
        // set only after the image is in the view.
        Glide.with(context).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                imageView.setImageBitmap(bitmap);

                Style(type);

                // Applies the same ratio again 100 ms later on the main thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Style(type);
                    }
                }, 100);

            }
        });

        // The single temp.jpg under the cache crop folder is overwritten on each crop, and its
        // path is what Head2 hands back.
        String dir=context.getCacheDir().getAbsolutePath()+"/crop/";
        File crop = new File(dir);
        if (!crop.exists()) {
            crop.mkdirs();
        }
        file_temp = new File(dir,  "temp.jpg");
    }
    /**
     * Sets the frame ratio: head gives 1:1 and cover 4:3, while any other type leaves the view's
     * own ratio.
     */
    public void Style(String type){
        if(type.equals("head")) {
            imageView.setBorderWeight(1, 1);
        }
        if(type.equals("cover")){
            imageView.setBorderWeight(4,3);
        }
    }
    //图片上传
    public void Upload() {
        try {

            Pop.show(context,"loading", "正在上传");
            // The upload target carries uid, type and a fixed app value; the image is read from
            // file_temp, so saveBmp must have written it first.
            String url = App.getServerImgUpload() + "do/photo.jsp?uid="+uid+"&type="+type+"&app=like";
            Log.e("--",url);

            //开启线程上传，并接收结果
            new Thread() {
                public void run() {
                    Upload.upload_img(file_temp.getPath(), url, handler_upload);
                }
            }.start();


        }catch (Exception e){
            user.Toast(e.toString());
        }
    }
    /**
     * Receives results from Upload.upload_img: -2 carries a rejection text, and -1 carries the
     * server reply, which goes on to Upload2; other codes are ignored.
     */
    Handler handler_upload = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what==-2){
                Pop.close();
                Alert.show(context,"上传失败：图片不合格"+msg.obj.toString());
            }

            //服务器返回结果
            if (msg.what == -1) {
                String response=msg.obj.toString();

                Upload2(response);
            }
            if (msg.what >= 0) {
            }


        }
    };

    /**
     * Closes the loading popup, then reads url and the URL-decoded check from the JSON reply. If
     * parsing fails, check stays empty and the else branch shows the fallback text.
     */
    public void Upload2(String response) {
        Pop.close();
        String url = "", check = "";
        try {
            //返回结果
            JSONObject obj = new JSONObject(response);
            url = obj.getString("url");

            check = obj.getString("check");
            check= URLDecoder.decode(check, "UTF-8");

        } catch (JSONException e) {
        }catch (UnsupportedEncodingException u){
        }

        if(check.equals("ok")){
            if (type.equals("head")) {

                HeadUpdate(url);
            }
            if (type.equals("cover")) {
                CoverUpdate(url);
            }
        }else{

            // Example: a check of "error:too large" is shown as "too large", while a bare "error:"
            // becomes empty and so gets the default message.
            check=check.replaceAll("error:","");
            if(check.equals("")){
                check="图片不合格";
            }
            Alert.show(context,check);
        }
    }

    public void HeadUpdate(String img) {
        Pop.show(context, "loading", "保存中");
        // The uploaded image URL goes unencoded into the query together with the session id.
        String url=App.getServer()+"home/head.update.jsp?sid="+sid+"&url="+img;

        HeadUpdateThread thread = new HeadUpdateThread(url);
        thread.start();
    }

    public void CoverUpdate(String img) {
        Pop.show(context, "loading", "保存中");
        String url=App.getServer()+"home/cover.update.jsp?sid="+sid+"&url="+img;
        CoverUpdateThread thread = new CoverUpdateThread(url);
        thread.start();
    }
    /**
     * Calls the update URL off the main thread; a reply of exactly error becomes -1 and any other
     * reply becomes HEAD, both delivered to handler. CoverUpdateThread works the same way with
     * COVER.
     */
    class HeadUpdateThread extends Thread {
        String url = "";
        public HeadUpdateThread(String url) {
            this.url = url;
        }

        public void run() {
            response = myURL.get(url);
            if (response.equals("error")) {
                handler.sendEmptyMessage(-1);
            } else {
                handler.sendEmptyMessage(HEAD);
            }
        }
    }

    class CoverUpdateThread extends Thread {
        String url = "";
        public CoverUpdateThread(String url) {
            this.url = url;
        }

        public void run() {
            response = myURL.get(url);
            if (response.equals("error")) {
                handler.sendEmptyMessage(-1);
            } else {
                handler.sendEmptyMessage(COVER);
            }
        }
    }
    /**
     * -1 reports a network failure; HEAD and COVER both hand the result back and finish.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:{
                    MyToast.show(context, "网络无法连接");
                    Pop.close();
                    break;
                }
                case HEAD:{
                    Head2();
                    break;
                }
                case COVER:{
                    Head2();
                    break;
                }
            }
        }
    };

    /**
     * Returns result code 101 with the local cropped file path under pic, not the server URL, then
     * closes the screen.
     */
    public void Head2() {

        Intent intent = new Intent();
        intent.putExtra("pic", file_temp.getPath());
        ((Activity) context).setResult(101, intent);
        ((Activity) context).finish();
    }
    /**
     * Example: a 1080×810 clip gives rate 360/1080 ≈ 0.333 and a 360×270 bitmap; clips 360 wide or
     * narrower are saved unscaled.
     */
    public void saveBmp(Bitmap bmp) {

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            float bmpWidth = bmp.getWidth();
            float bmpHeight = bmp.getHeight();
            Log.e("--","crop:"+bmpWidth);
            if (bmpWidth > 360) {
                float rate = (float) 360 / bmpWidth;
                Log.e("--","crop:"+rate);
                Matrix matrixtmp = new Matrix();
                matrixtmp.postScale(rate, rate);
                Log.e("--","crop:"+rate);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrixtmp, true);//压缩成宽度360，高度自适应

                Log.e("--","crop:"+(float) bmp.getWidth());
            }

            // Writes JPEG at quality 100; the stream is flushed and closed only when compress
            // reports success.
            FileOutputStream stream = new FileOutputStream(file_temp);//png 格式(.png)的图片是无损压缩，支持透明，jpg才会压缩
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream))// 转换完成
            {
                stream.flush();//刷新此缓冲区的输出流
                stream.close();//关闭此输出流并释放与此流有关的所有系统资源
            }

        } catch (FileNotFoundException e) {
            Alert.show(context,""+e.toString());

        } catch (IOException e) {
            Alert.show(context,""+e.toString());
        }
        // Upload sits after the try block, so it runs even when writing the file threw.
        Upload();

    }
    public void Crop() {
        try {
            // clip returns the part of the image inside the frame; any exception here or while
            // saving is shown and recorded through CrashHandler.
            Bitmap bitmap = imageView.clip();//调用方法截取图片
            //保存图片
            BitmapFactory.Options opts = new BitmapFactory.Options();
            saveBmp(bitmap);
        } catch (Exception e) {
            Alert.show(context,"错误:"+e.toString());
            CrashHandler.getInstance().add(e,"");
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel: {
                finish();
                break;
            }
            // Starts the clip, save and upload chain.
            case R.id.btn_crop: {
                Crop();
            }
        }
    }

}
