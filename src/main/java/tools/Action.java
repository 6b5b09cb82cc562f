/*
 * Turns a link string into an action. A "download:" link starts a background download service, an
 * "app:" link opens the app store page for this package, and anything else is opened with a view
 * intent. Download enqueues an APK with the system DownloadManager and records the download id and
 * URL in preferences.
 */
package tools;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.brilatra.DownLoadService;

public class Action {

    Context context;
    User user;

    public Action(Context context) {
        this.context = context;
        user=new User(context);
    }

    public void Do(String url){

        // Markers are matched anywhere in the string, not only as a prefix; the download check
        // wins if both markers appear.
        if(url.indexOf("download:")!=-1){
            url=url.replace("download:","");
            if(context.getPackageName().equals("com.like.liao")){
                // For one specific package name, a fixed suffix is inserted before the last ".apk"
                // unless the URL already has it.
                if(url.indexOf(".huawei.apk")==-1){
                    url=url.substring(0,url.lastIndexOf(".apk"))+".huawei.apk";
                }
            }
            Log.e("--","url:"+url);
            MyToast.show(context,"开始在后台下载");
            Intent intent = new Intent(context, DownLoadService.class);
            intent.putExtra("url", url);
            context.startService(intent); //启动Service，进入后台下载
        }else if(url.indexOf("app:")!=-1){
            App(url);
        }else{
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent2);
        }
    }

    public void App(String url) {
        try {
            // The store intent targets this app's own package, not the one in url. url is used
            // only when starting the store activity throws.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            String pkg_url = url.replace("app:", "");
            // An "app:" link with nothing after the marker falls back to a fixed download page.
            if (pkg_url.equals("")) {
                pkg_url = "https://download.example/app";
            }
            Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(pkg_url));
            context.startActivity(intent3);
        }

    }

    // 下载app
    public String Download(String url,String title){

        String response="error";
        try{
            //激活系统下载服务
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri resource = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setDestinationInExternalFilesDir(context,Environment.DIRECTORY_DOWNLOADS, "立刻聊");
            request.setDescription(title);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            request.setMimeType("application/vnd.android.package-archive");
            request.setVisibleInDownloadsUi(true);
            //创建下载任务，加入到下载队列，装回downloadID用户查询该任务的下载状态
            long downloadID = downloadManager.enqueue(request);
            // The id and URL are saved so that code outside this method can later look up or match
            // this download.
            SharedPreferences prefs = context.getSharedPreferences("brilatra", Context.MODE_PRIVATE);
            prefs.edit().putLong("apk", downloadID).commit();
            prefs.edit().putString("url", url).commit();

            response="ok";
        }catch(Exception ex){

        }

        // 返回结果
        return  response;
    }
}
