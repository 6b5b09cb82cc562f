/*
 * Signals a WebRTC call through a room server. connectToRoom joins over HTTP, opens and registers
 * a WebSocket, and reports the room's ICE servers and any stored offer and candidates. Offers,
 * answers and ICE candidates then go out by HTTP POST when this side is the initiator, or over the
 * WebSocket otherwise. Every public call and every socket callback is posted to one single-thread
 * executor, so the fields after the constructor are only touched on that thread, in submission
 * order. disconnectFromRoom leaves the room, closes the socket and shuts the executor down, after
 * which any further posted work is dropped.
 */
package org.bradarex.apprtc;

import com.chat.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Room client for a room server: POST roomUrl/join/roomId answers the room's parameters
 * (client_id, is_initiator, wss_url, wss_post_url, pc_config with the ICE servers, and the
 * messages already left in the room). The first to join (the initiator) leaves its messages with
 * POST roomUrl/message/roomId/clientId; the other side sends over the WebSocket, where the
 * messages of the other side also arrive.
 *
 * iceTransportsType and transport choose the ICE servers taken from pc_config: "relay" keeps only
 * TURN servers, and a TURN url naming another transport (e.g. ?transport=tcp with "udp") is left
 * out.
 */
public class WebSocketRTCClient implements AppRTCClient {
  private static final String TAG = "WSRTCClient";
  /**
   * Content type of every request body sent by http, including the empty join and leave bodies.
   */
  private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

  private final SignalingEvents events;
  private final String iceTransportsType;
  private final String transport;
  /**
   * A single thread keeps order: a send posted after connectToRoom runs only after join has
   * returned.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Each blocking call in http runs on the executor thread and delays all later posted work, so
   * these timeouts bound that wait.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

  private RoomConnectionParameters room;
  /**
   * True only after a SUCCESS join and until disconnectFromRoom; it gates send, incoming messages
   * and the socket's failure and close callbacks.
   */
  private boolean joined;
  /**
   * Selects the send path: the initiator posts over HTTP, the other side writes to the WebSocket.
   */
  private boolean initiator;
  private String clientId;
  private String wssPostUrl;
  private WebSocket webSocket;

  public WebSocketRTCClient(SignalingEvents events, String iceTransportsType, String transport) {
    this.events = events;
    this.iceTransportsType = iceTransportsType;
    this.transport = transport;
  }

  @Override
  public void connectToRoom(final RoomConnectionParameters connectionParameters) {
    // join does blocking network I/O, so it runs here and not on the caller's thread; any
    // exception, such as a missing JSON field, becomes a channel error.
    post(new Runnable() {
      public void run() {
        room = connectionParameters;
        try {
          join();
        } catch (Exception e) {
          events.onChannelError("join error: " + e);
        }
      }
    });
  }

  private void join() throws IOException, JSONException {
    // Example: roomId "abc" and urlParameters "x=1" give roomUrl + "/join/abc?x=1"; without
    // parameters there is no "?".
    String url = room.roomUrl + "/join/" + room.roomId;
    if (room.urlParameters != null && room.urlParameters.length() > 0) {
      url += "?" + room.urlParameters;
    }
    JSONObject response = new JSONObject(http("POST", url, ""));
    // getString throws when result is absent, which lands in connectToRoom's catch.
    String result = response.getString("result");
    // A full room answers e.g. "FULL"; the receiver looks for that word.
    if (!result.equals("SUCCESS")) {
      events.onChannelError("Room response error: " + result);
      return;
    }
    JSONObject p = response.getJSONObject("params");
    initiator = p.getBoolean("is_initiator");
    clientId = p.getString("client_id");
    wssPostUrl = p.getString("wss_post_url");

    SessionDescription offerSdp = null;
    List<IceCandidate> candidates = new ArrayList<>();
    // Each entry is itself a JSON string; a later offer replaces an earlier one, and types other
    // than offer and candidate are skipped.
    JSONArray messages = p.optJSONArray("messages");
    for (int i = 0; messages != null && i < messages.length(); i++) {
      JSONObject m = new JSONObject(messages.getString(i));
      String type = m.getString("type");
      if (type.equals("offer")) {
        offerSdp = new SessionDescription(SessionDescription.Type.OFFER, m.getString("sdp"));
      } else if (type.equals("candidate")) {
        candidates.add(toCandidate(m));
      }
    }
    // pc_config is a JSON string too; when it is absent, "{}" has no iceServers array and the list
    // comes back empty.
    List<PeerConnection.IceServer> iceServers =
        iceServers(new JSONObject(p.optString("pc_config", "{}")).optJSONArray("iceServers"));

    // Set before the socket exists; socket callbacks are posted behind this join and so see it
    // true.
    joined = true;
    webSocket = client.newWebSocket(new Request.Builder().url(p.getString("wss_url")).build(), listener);
    JSONObject register = new JSONObject();
    register.put("cmd", "register");
    register.put("roomid", room.roomId);
    register.put("clientid", clientId);
    // OkHttp keeps this until the socket is open.
    webSocket.send(register.toString());

    // Sent after register is queued, so the receiver can start sending right away.
    events.onConnectedToRoom(new SignalingParameters(iceServers, initiator, clientId, offerSdp, candidates));
  }

  /**
   * Example with transport "udp": "turn:h?transport=tcp" is dropped, while "turn:h?transport=udp"
   * and "turn:h" are kept; with iceTransportsType "relay", "stun:h" is dropped too. A server left
   * with no urls is not added at all.
   */
  private List<PeerConnection.IceServer> iceServers(JSONArray servers) throws JSONException {
    List<PeerConnection.IceServer> list = new ArrayList<>();
    for (int i = 0; servers != null && i < servers.length(); i++) {
      JSONObject server = servers.getJSONObject(i);
      JSONArray urls = server.optJSONArray("urls");
      // urls may be a single string instead of an array, or come under the key url.
      if (urls == null) {
        urls = new JSONArray().put(server.optString("urls", server.optString("url")));
      }
      List<String> keep = new ArrayList<>();
      for (int j = 0; j < urls.length(); j++) {
        String u = urls.getString(j);
        boolean turn = u.startsWith("turn");
        if (!turn && "relay".equals(iceTransportsType)) continue;
        if (turn && u.contains("transport=") && !u.contains("transport=" + transport)) continue;
        keep.add(u);
      }
      if (keep.isEmpty()) continue;
      list.add(PeerConnection.IceServer.builder(keep)
          .setUsername(server.optString("username"))
          .setPassword(server.optString("credential"))
          .createIceServer());
    }
    return list;
  }

  /**
   * OkHttp calls these on its own thread; each is reposted so it runs in order with join and send
   * on the executor.
   */
  private final WebSocketListener listener = new WebSocketListener() {
    @Override
    public void onMessage(WebSocket socket, final String text) {
      post(new Runnable() {
        public void run() {
          try {
            JSONObject json = new JSONObject(text);
            String error = json.optString("error");
            // A non-empty error field is reported and any msg in the same frame is ignored.
            if (error.length() > 0) {
              events.onChannelError("WebSocket error: " + error);
              return;
            }
            String msg = json.optString("msg");
            // msg holds the other side's message as a JSON string, parsed again for dispatch;
            // frames arriving while not joined are dropped.
            if (joined && msg.length() > 0) {
              dispatch(new JSONObject(msg), events);
            }
          } catch (JSONException e) {
            events.onChannelError("WebSocket message JSON parsing error: " + e);
          }
        }
      });
    }

    @Override
    public void onFailure(WebSocket socket, final Throwable t, Response response) {
      post(new Runnable() {
        public void run() {
          // Failures after disconnectFromRoom stay silent because joined was cleared first.
          if (joined) events.onChannelError("WebSocket error: " + t);
        }
      });
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
      post(new Runnable() {
        public void run() {
          if (joined) events.onChannelClose();
        }
      });
    }
  };

  /**
   * Hands a message of the other side to the events; shared with DirectRTCClient.
   */
  static void dispatch(JSONObject m, SignalingEvents events) throws JSONException {
    // A missing type reads as "" and ends in the unexpected-message error; fromCanonicalForm maps
    // "offer" and "answer" to the SDP type.
    String type = m.optString("type");
    if (type.equals("candidate")) {
      events.onRemoteIceCandidate(toCandidate(m));
    } else if (type.equals("remove-candidates")) {
      JSONArray array = m.getJSONArray("candidates");
      IceCandidate[] candidates = new IceCandidate[array.length()];
      for (int i = 0; i < array.length(); i++) {
        candidates[i] = toCandidate(array.getJSONObject(i));
      }
      events.onRemoteIceCandidatesRemoved(candidates);
    } else if (type.equals("offer") || type.equals("answer")) {
      events.onRemoteDescription(
          new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), m.getString("sdp")));
    } else if (type.equals("bye")) {
      events.onChannelClose();
    } else {
      events.onChannelError("Unexpected message: " + m);
    }
  }

  /**
   * A JSONException is only logged, so callers always get an object back, possibly without some
   * fields.
   */
  static JSONObject sdpJson(SessionDescription sdp) {
    JSONObject json = new JSONObject();
    try {
      json.put("type", sdp.type.canonicalForm());
      json.put("sdp", sdp.description);
    } catch (JSONException e) {
      Log2.e(TAG, e.toString());
    }
    return json;
  }

  static JSONObject candidateJson(IceCandidate candidate) {
    JSONObject json = new JSONObject();
    try {
      json.put("type", "candidate");
      // label carries the m-line index and id the mid; toCandidate reads the same three keys back.
      json.put("label", candidate.sdpMLineIndex);
      json.put("id", candidate.sdpMid);
      json.put("candidate", candidate.sdp);
    } catch (JSONException e) {
      Log2.e(TAG, e.toString());
    }
    return json;
  }

  static JSONObject removalsJson(IceCandidate[] candidates) {
    JSONObject json = new JSONObject();
    JSONArray array = new JSONArray();
    // Each entry also carries type "candidate", which toCandidate does not read.
    for (IceCandidate candidate : candidates) {
      array.put(candidateJson(candidate));
    }
    try {
      json.put("type", "remove-candidates");
      json.put("candidates", array);
    } catch (JSONException e) {
      Log2.e(TAG, e.toString());
    }
    return json;
  }

  static IceCandidate toCandidate(JSONObject json) throws JSONException {
    return new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"));
  }

  @Override
  public void sendOfferSdp(SessionDescription sdp) {
    send(sdpJson(sdp));
  }

  @Override
  public void sendAnswerSdp(SessionDescription sdp) {
    send(sdpJson(sdp));
  }

  @Override
  public void sendLocalIceCandidate(IceCandidate candidate) {
    send(candidateJson(candidate));
  }

  @Override
  public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
    send(removalsJson(candidates));
  }

  /**
   * Messages posted before a successful join or after leaving are dropped without any event.
   */
  private void send(final JSONObject message) {
    post(new Runnable() {
      public void run() {
        if (!joined) return;
        try {
          if (initiator) {
            String result = new JSONObject(http("POST",
                room.roomUrl + "/message/" + room.roomId + "/" + clientId, message.toString())).getString("result");
            if (!result.equals("SUCCESS")) events.onChannelError("Message error: " + result);
          } else {
            // The message travels as a string inside a send command, the same nesting onMessage
            // unwraps on the receiving side.
            JSONObject json = new JSONObject();
            json.put("cmd", "send");
            json.put("msg", message.toString());
            webSocket.send(json.toString());
          }
        } catch (Exception e) {
          events.onChannelError("Message error: " + e);
        }
      }
    });
  }

  @Override
  public void disconnectFromRoom() {
    post(new Runnable() {
      public void run() {
        // Cleared first so the close and failure callbacks caused by leaving raise no events.
        if (joined) {
          joined = false;
          try {
            // A failed leave request is only logged and does not stop the socket close or the
            // shutdown.
            http("POST", room.roomUrl + "/leave/" + room.roomId + "/" + clientId, "");
            // A null body makes a DELETE with no request body.
            http("DELETE", wssPostUrl + "/" + room.roomId + "/" + clientId, null);
          } catch (IOException e) {
            Log2.e(TAG, "leave error: " + e);
          }
          webSocket.close(1000, "leave");
        }
        // Runs even when never joined; later posts are rejected and post just logs them.
        executor.shutdown();
      }
    });
  }

  /**
   * Returns the body text whatever the status code; only I/O failures throw here.
   */
  private String http(String method, String url, String body) throws IOException {
    Request request = new Request.Builder().url(url)
        .method(method, body == null ? null : RequestBody.create(TEXT, body)).build();
    Response response = client.newCall(request).execute();
    try {
      return response.body().string();
    } finally {
      // Closing in finally releases the connection even when reading the body fails.
      response.close();
    }
  }

  /**
   * After shutdown, execute throws RejectedExecutionException; catching it turns calls made after
   * leaving into no-ops.
   */
  private void post(Runnable runnable) {
    try {
      executor.execute(runnable);
    } catch (RejectedExecutionException e) {
      Log2.d(TAG, "room already left");
    }
  }
}
