/*
 * Uploads a local file to an Alibaba Cloud OSS bucket and reports each outcome to a listener
 * through a Handler. A caller takes the shared instance, calls init with an endpoint and bucket
 * name, then calls upload, which needs the client and bucket name that init sets. For every string
 * the SDK must sign, init's credential provider asks the app's server over HTTP for the signature.
 * Results go through the handler, so listener methods run on the Looper thread that created the
 * instance.
 */
package oss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyLog;

public class YunUpload {


    OSS oss;
    String bucket_name;
    Context context;
    /**
     * Set to true only at the end of init; nothing in this class reads it.
     */
    public boolean ready=false;

    public YunUpload(Context c){
        // Keeping the application context means the singleton does not hold on to an Activity
        // passed in as c.
        context=c.getApplicationContext();
    }


    public interface Listener{
        public void fail();
        public void success(String objectkey);
    }
    public Listener listener;

    public void setListener(Listener listener){
        this.listener=listener;
    }

    static final int SUCCESS=1;
    static final int FAIL=2;

    private static YunUpload instance;

    /**
     * Only the Context from the first call is used; later calls return the same object and ignore
     * their argument.
     */
    public static YunUpload getInstance(Context c) {
        if (instance == null) {
            synchronized (YunUpload.class) {
                instance = new YunUpload(c);
            }
        }
        return instance;
    }


    /**
     * Routes SUCCESS and FAIL messages to the listener field; upload posts Runnables instead, so
     * this runs only for messages sent with those codes.
     */
    Handler handler=new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case SUCCESS:
                    listener.success(msg.obj.toString());
                    break;
                case FAIL:
                    listener.fail();
                    break;
            }
        }
    };

    public void init(String  Endpoint,String bucketName){
        bucket_name=bucketName;

        // 自己服务器签名
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                URL url = null;
                HttpURLConnection conn = null;
                String response = "";
                String signt="";
                try {
                    // The content to sign is URL-encoded into the query string; the reply must be
                    // JSON with a "signature" field, which becomes the return value.
                    url = new URL(App.getServer()+"oss/sig.jsp?content="+ URLEncoder.encode(content, "UTF-8"));
                    conn = (HttpURLConnection) url.openConnection();
                    InputStream input = conn.getInputStream();
                    response = IOUtils.readStreamAsString(input, "utf-8");
                    JSONObject jsonObjs = new JSONObject(response);
                    signt=jsonObjs.getString("signature");
                } catch (IOException e) {
                } catch (JSONException e) {
                }

                return signt;
            }
        };

        oss = new OSSClient(context, Endpoint, credentialProvider);

        ready=true;

    }


    public void upload(final String objectkey,String filepath,final Listener listener){

        // The field is overwritten on each upload, but the callbacks below use the listener
        // parameter captured for this call.
        this.listener=listener;

// 构造上传请求。
        PutObjectRequest put = new PutObjectRequest(bucket_name, objectkey, filepath);

// 异步上传时，可以设置进度回调。
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            }
        });

            // The call returns at once; success or failure arrives later in the callback, which
            // posts the result to the handler.
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.e("PutObject", "UploadSuccess");

                Log.e("ETag", result.getETag());
                Log.e("RequestId", result.getRequestId());

                // this upload's own listener gets its result, though another upload has begun
                final String key=request.getObjectKey();
                handler.post(new Runnable() {
                    public void run() {
                        listener.success(key);
                    }
                });

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                handler.post(new Runnable() {
                    public void run() {
                        listener.fail();
                    }
                });
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    MyLog.show("上传错误："+clientExcepion.toString()+" ");
                }

            }
        });

    }
}
