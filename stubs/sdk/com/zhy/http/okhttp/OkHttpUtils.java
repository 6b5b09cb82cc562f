// Replacement for okhttputils' OkHttpUtils (com.zhy.http.okhttp), which no registry serves: it keeps
// the OkHttpClient it is given.
package com.zhy.http.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static OkHttpUtils instance;
    private final OkHttpClient client;

    private OkHttpUtils(OkHttpClient client) {
        this.client = client == null ? new OkHttpClient() : client;
    }

    public static synchronized OkHttpUtils initClient(OkHttpClient client) {
        // Every call here builds a new instance; okhttputils keeps the first one and ignores later
        // clients.
        instance = new OkHttpUtils(client);
        return instance;
    }
}
