package com.brilatra;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The other phone of a call: user uid's app, played over the broker (its client id_uid_..., topic l<uid>), the stand-in
 * backend and its room server, the way the app's MqttOld, ChatService and WebSocketRTCClient do it. At an invite it rings
 * (call-ring); when its user takes calls ({@link #accepts}) it joins the invite's room and answers the offer.
 * {@link #call} makes it the caller: call/check.jsp, its room with the offer in it, and the invite every 3 s until the
 * other side rings. At chat-hangup it leaves the room; as the caller it then sends its log (callid-a.txt), which bills.
 */
public class Phone {
    /**
     * The backend's base address; every JSP path in call() and hangUp() is appended to it, so it
     * keeps its trailing slash.
     */
    static final String SERVER = "http://127.0.0.1:8080/";
    final RunApp app;
    final String uid;
    final MqttClient client;
    /** What reached its topic. */
    final List<String> got = Collections.synchronizedList(new ArrayList<>());
    /** Its user accepts the calls that ring. */
    volatile boolean accepts;
    final OkHttpClient http = new OkHttpClient();
    /** The call under way: its id, the room and this side's client in it. */
    volatile String callid = "", roomServer = "", room = "", me = "";
    volatile WebSocket socket;
    volatile boolean caller, answered;

    Phone(RunApp app, String uid) throws Exception {
        this.app = app;
        this.uid = uid;
        // MQTT allows one session per client id, so the millis after the uid keep a second phone
        // of the same user, made later in this JVM, from taking over an earlier one's session.
        client = new MqttClient("tcp://127.0.0.1:1883", "id_" + uid + "_" + System.currentTimeMillis(), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                String m = new String(message.getPayload(), StandardCharsets.UTF_8);
                // Every payload is recorded before it is handled, so count() and first() still see
                // it when heard() throws.
                got.add(m);
                try {
                    heard(m);
                } catch (Exception e) {
                    System.out.println("phone " + Phone.this.uid + ": " + e);
                }
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // The broker comes up with the backend, so it is started before the client connects.
        backend.Backend.start();
        client.connect();
        // QoS 1 delivers at least once, so an invite can arrive twice; the callid check in heard()
        // keeps a repeated invite from joining again.
        client.subscribe("l" + uid, 1);
        app.phones.add(this);
        System.out.println("phone of " + uid + " is on");
    }

    void heard(String m) throws Exception {
        // org.json accepts the single-quoted invite that call() builds; only a payload with
        // exactly this prefix counts as an invite.
        if (m.startsWith("{'type':'call'")) {
            JSONObject invite = new JSONObject(m);
            // It rings at every invite, even in a call, so the caller's resend loop, which stops
            // at a new call-ring, ends either way.
            send(invite.getString("uid"), "call-ring"); // as MqttOld does at every invite
            // One call at a time: a phone whose user does not accept, or that is already in a
            // call, rings and goes no further.
            if (!accepts || !callid.isEmpty()) return;
            callid = invite.getString("callid");
            // The join sleeps and blocks on HTTP, so it runs on its own thread and leaves the
            // client's callback thread free to deliver.
            new Thread(() -> {
                try {
                    Thread.sleep(2000); // its user picks up once it rang a moment
                    join(invite.getString("room_server"), invite.getString("room_id"));
                } catch (Exception e) {
                    System.out.println("phone " + uid + ": " + e);
                }
            }).start();
        } else if (m.equals("chat-hangup")) {
            hangUp("hangup2");
        } else if (m.equals("call-refuse")) {
            hangUp("user-refuse2");
        } else if (m.equals("call-cancel")) {
            hangUp("user-cancel2");
        }
    }

    /** Joins the room and registers on its WebSocket; the callee answers the offer, found there or relayed later. */
    void join(String server, String id) throws Exception {
        roomServer = server;
        room = id;
        // The join answers with params: this client's id, the WebSocket URL and the messages left
        // in the room before it came (for the callee, the caller's offer).
        JSONObject params = new JSONObject(post(server + "/join/" + id, RequestBody.create(null, ""))).getJSONObject("params");
        me = params.getString("client_id");
        // The signalling JSON arrives as a string inside the frame's "msg"; frames without one are
        // skipped.
        socket = http.newWebSocket(new Request.Builder().url(params.getString("wss_url")).build(), new WebSocketListener() {
            public void onMessage(WebSocket s, String text) {
                try {
                    String msg = new JSONObject(text).optString("msg");
                    if (!msg.isEmpty()) signal(new JSONObject(msg));
                } catch (Exception e) {
                    System.out.println("phone " + uid + ": " + e);
                }
            }
        });
        // OkHttp queues sends until the socket is open, so the register may go out right after
        // newWebSocket.
        socket.send(new JSONObject().put("cmd", "register").put("roomid", id).put("clientid", me).toString());
        JSONArray left = params.getJSONArray("messages");
        // Messages left in the room go through signal() like relayed ones; answered keeps an offer
        // that arrives both ways from being answered twice.
        for (int i = 0; i < left.length(); i++) signal(new JSONObject(left.getString(i)));
    }

    /** The other side's offer gets this side's answer; the caller's answer means the talk is on. */
    synchronized void signal(JSONObject m) throws Exception {
        String type = m.optString("type");
        // The callee answers once per call; hangUp() clears answered for the next one.
        if (type.equals("offer") && !caller && !answered) {
            answered = true;
            System.out.println("phone of " + uid + " answers the offer");
            socket.send(new JSONObject().put("cmd", "send").put("msg", sdp("answer").toString()).toString());
        } else if (type.equals("answer") && caller) {
            answered = true;
            System.out.println("phone of " + uid + " got the answer");
        }
    }

    JSONObject sdp(String type) throws Exception {
        return new JSONObject().put("type", type).put("sdp", "v=0\r\no=- " + uid + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n");
    }

    /**
     * Calls the user to: call/check.jsp in its own session, the room with the offer left in it, then the invite every 3 s
     * (on a thread of its own) until the other side rings or the call ends. The callid, or "" if the check refused.
     */
    String call(String to) throws Exception {
        // A session comes first: check.jsp takes myuid and mysid, and the login takes the seeded
        // user's phone with the password 123456.
        JSONObject login = new JSONObject(get(SERVER + "login/login.do.jsp?phone=" + backend.Calls.field(uid, "phone") + "&password=123456"));
        String mine = "&myuid=" + uid + "&mysid=" + login.getString("sid");
        JSONObject check = new JSONObject(get(SERVER + "call/check.jsp?uid=" + uid + "&uid2=" + to + "&voice=true" + mine));
        System.out.println("phone of " + uid + " calls " + to + ": " + check.getString("text"));
        // A refused check leaves callid, caller and the room untouched.
        if (!check.getString("res").equals("ok")) return "";
        caller = true;
        answered = false;
        callid = check.getString("callid");
        // The caller makes its own room, named uid_millis, on the room server that check.jsp
        // named.
        join(check.getString("room_server"), uid + "_" + System.currentTimeMillis());
        // The offer goes into the room before any invite, so a callee that joins finds it among
        // the messages.
        post(roomServer + "/message/" + room + "/" + me, RequestBody.create(null, sdp("offer").toString()));
        String invite = "{'type':'call','uid':'" + uid + "','callid':'" + callid + "','seconds':'" + check.getString("seconds")
                + "','nick':'" + check.getString("nick") + "','head':'" + check.getString("head") + "','pcm':'0','volume':'3','pcm_server':'"
                + check.getString("pcm_server") + "','room_server':'" + roomServer + "','room_id':'" + room + "'}";
        // id and rang are fixed now: the loop ends when hangUp() clears callid, another call
        // replaces it or a new call-ring comes; at most 20 sends, about 60 s.
        final String id = callid;
        final int rang = count("call-ring");
        new Thread(() -> {
            try {
                for (int i = 0; i < 20 && id.equals(callid) && count("call-ring") == rang; i++) {
                    send(to, invite);
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
                System.out.println("phone " + uid + ": " + e);
            }
        }).start();
        return callid;
    }

    /** Leaves the room; the caller reports why the call ended and sends its log until the backend takes it (the call is over). */
    void hangUp(String reason) throws Exception {
        // Without a call there is nothing to end, so a second hangup, refuse or cancel after the
        // first does nothing.
        if (callid.isEmpty()) return;
        // Caught before the reset below, since the reply and the log still need the id and the
        // role.
        final String id = callid;
        final boolean billed = caller;
        if (socket != null) {
            // The room is left over HTTP first, then the socket closes with the normal closure
            // code 1000.
            post(roomServer + "/leave/" + room + "/" + me, RequestBody.create(null, ""));
            socket.close(1000, "leave");
        }
        callid = "";
        caller = false;
        answered = false;
        // Only the caller reports the reason and sends the log.
        if (!billed) return;
        get(SERVER + "call_voice/reply.jsp?callid=" + id + "&role=caller&action=hangup-reason:" + reason);
        new Thread(() -> {
            try {
                // Retries every 500 ms, at most 20 times (about 10 s), until bill.jsp answers
                // exactly "ok"; the log holds callid and role on CRLF lines.
                for (int i = 0; i < 20 && !post(SERVER + "call_voice/bill.jsp?name=" + id + "-a.txt",
                        new FormBody.Builder().add("content", "callid=" + id + "\r\nrole=caller\r\n").build()).equals("ok"); i++) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                System.out.println("phone " + uid + ": " + e);
            }
        }).start();
    }

    void send(String to, String payload) throws Exception {
        // A new MqttMessage has QoS 1; the peer's phone listens on "l" followed by its uid.
        client.publish("l" + to, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
    }

    int count(String payload) {
        synchronized (got) {
            // Collections.frequency iterates, which needs the synchronized list's own lock.
            return Collections.frequency(got, payload);
        }
    }

    /** The latest message that starts so, once it came while the app ran (null after 10 s). */
    String first(String start) throws Exception {
        // An array, so the lambda can set it.
        String[] found = {null};
        app.until(() -> {
            synchronized (got) {
                // The loop runs to the end, so the last matching message is the one kept.
                for (String m : got) if (m.startsWith(start)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    String get(String url) throws Exception {
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            // Try-with-resources closes the response; the body is returned whatever the status
            // code.
            return r.body().string();
        }
    }

    String post(String url, RequestBody body) throws Exception {
        try (Response r = http.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return r.body().string();
        }
    }

    void close() {
        try {
            // Paho closes only a disconnected client, so disconnect comes first.
            if (client.isConnected()) client.disconnect();
            client.close();
        } catch (Exception e) {
            // already gone
        }
        // cancel() drops the socket at once, without the closing handshake that close() waits for.
        if (socket != null) socket.cancel();
    }
}
