/*
 * Implements AppRTCClient over a single TCP socket. connectToRoom starts a thread that either
 * listens or connects, reports the connection, then reads lines until the stream ends, handing
 * each parsed JSON object to WebSocketRTCClient.dispatch. Outgoing messages are built by
 * WebSocketRTCClient helpers and written from a single-thread executor. The running flag and the
 * object lock coordinate disconnectFromRoom with the socket thread, so whichever comes second
 * closes the socket and nothing is reported after a deliberate disconnect.
 */
package org.bradarex.apprtc;

import com.chat.Log2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Signalling without a room server, for a room id that is an address: "ip[:port]". Address
 * 0.0.0.0 waits for the other side on the port, any other address connects to it. Messages travel
 * as one JSON object a line, in the same form as with the room server.
 */
public class DirectRTCClient implements AppRTCClient {
  private static final String TAG = "DirectRTCClient";
  private static final int DEFAULT_PORT = 8888;

  /**
   * Accepts four dot-separated groups of one to three digits, or localhost, with an optional colon
   * and a port of one to five digits; the group values are not range-checked.
   */
  public static final Pattern IP_PATTERN =
      Pattern.compile("^((\\d{1,3}\\.){3}\\d{1,3}|localhost)(:\\d{1,5})?$");

  private final SignalingEvents events;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private volatile boolean running;
  private ServerSocket server;
  private Socket socket;
  private PrintWriter out;

  public DirectRTCClient(SignalingEvents events) {
    this.events = events;
  }

  @Override
  public void connectToRoom(RoomConnectionParameters connectionParameters) {
    String roomId = connectionParameters.roomId;
    int colon = roomId.indexOf(':');
    final String host = colon == -1 ? roomId : roomId.substring(0, colon);
    final int port = colon == -1 ? DEFAULT_PORT : Integer.parseInt(roomId.substring(colon + 1));
    // Set before the thread starts, so a disconnect racing the start is seen by the checks below.
    running = true;
    new Thread() {
      public void run() {
        try {
          boolean listen = host.equals("0.0.0.0");
          Socket connected;
          if (listen) {
            ServerSocket listening = new ServerSocket(port);
            // Storing the socket and checking running under the same lock as disconnectFromRoom
            // means a listener opened after a disconnect is closed here rather than left open.
            synchronized (DirectRTCClient.this) {
              server = listening;
              if (!running) {
                listening.close();
                return;
              }
            }
            // Blocks until a peer connects, or until disconnectFromRoom closes the server socket,
            // which throws into the catch.
            connected = listening.accept();
          } else {
            connected = new Socket(host, port);
          }
          synchronized (DirectRTCClient.this) {
            socket = connected;
            if (!running) {
              connected.close();
              return;
            }
          }
          // Autoflush on println sends each message as soon as it is written.
          out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
          events.onConnectedToRoom(new SignalingParameters(
              new ArrayList<PeerConnection.IceServer>(), listen, null, null, null));
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
          String line;
          while ((line = in.readLine()) != null) {
            WebSocketRTCClient.dispatch(new JSONObject(line), events);
          }
          // End of stream counts as a close only if this side did not disconnect first.
          if (running) events.onChannelClose();
        } catch (Exception e) {
          // Errors caused by disconnectFromRoom closing the socket are not reported, because
          // running is already false.
          if (running) events.onChannelError("Direct connection error: " + e);
        }
      }
    }.start();
  }

  @Override
  public void sendOfferSdp(SessionDescription sdp) {
    send(WebSocketRTCClient.sdpJson(sdp));
  }

  @Override
  public void sendAnswerSdp(SessionDescription sdp) {
    send(WebSocketRTCClient.sdpJson(sdp));
  }

  @Override
  public void sendLocalIceCandidate(IceCandidate candidate) {
    send(WebSocketRTCClient.candidateJson(candidate));
  }

  @Override
  public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
    send(WebSocketRTCClient.removalsJson(candidates));
  }

  private void send(final JSONObject message) {
    try {
      // The single executor keeps outgoing lines in call order.
      executor.execute(new Runnable() {
        public void run() {
          // Sending before the socket thread has connected reports an error instead of buffering
          // the message.
          if (out == null) {
            events.onChannelError("Direct connection not open");
            return;
          }
          out.println(message.toString());
        }
      });
    } catch (RejectedExecutionException e) {
      // After disconnectFromRoom the executor rejects work, and late sends are only logged.
      Log2.d(TAG, "already disconnected");
    }
  }

  @Override
  public void disconnectFromRoom() {
    running = false;
    // Sends already queued still run; no new ones are accepted after this.
    executor.shutdown();
    synchronized (this) {
      try {
        // Closing the socket ends the blocking readLine, and closing the server ends a pending
        // accept.
        if (socket != null) socket.close();
        if (server != null) server.close();
      } catch (Exception e) {
        Log2.e(TAG, "close error: " + e);
      }
    }
  }
}
