// Stands in for the AppRTC room server that room_server names (an outside server): rooms of two clients, the messages one
// leaves for the other, and the WebSocket that relays the two sides' messages (served by Java-WebSocket).
package backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What WebSocketRTCClient calls, under room_server (call/check.jsp hands out base + "room"):
 * POST room/join/ROOM joins a room of at most two: the first is the initiator, the second gets in "messages" what the
 * first left for it, a third is answered FULL. POST room/message/ROOM/CLIENT (the initiator's way of sending) keeps the
 * message for the other client, or passes it on once that one is registered on the WebSocket. POST room/leave/ROOM/CLIENT,
 * and DELETE wss_post_url/ROOM/CLIENT, take the client out. The WebSocket at ws://host:8082/ws takes
 * {cmd: register, roomid, clientid} and {cmd: send, msg}, and hands each client the other's messages as {msg, error}.
 */
public class Room {
    static final int WS_PORT = 8082;

    /** room id -> client id -> the messages waiting for that client; a client's socket once it registered. */
    static final Map<String, Map<String, List<String>>> rooms = new HashMap<>();
    static final Map<String, WebSocket> sockets = new HashMap<>();
    static int next = 1;
    private static WebSocketServer server;

    static void routes(Map<String, Backend.Api> m) {
        m.put("room/join", Room::join);
        m.put("room/message", Room::message);
        m.put("room/leave", Room::leave);
        m.put("room/ws", Room::leave);
    }

    static synchronized String join(Req r) {
        String room = r.path.split("/")[2];
        Map<String, List<String>> clients = rooms.computeIfAbsent(room, k -> new HashMap<>());
        if (clients.size() >= 2) return Json.obj("result", "FULL");
        String client = String.valueOf(next++);
        List<String> left = new ArrayList<>();
        for (List<String> waiting : clients.values()) {
            left.addAll(waiting); // the first client's messages, left for whoever joins second
            waiting.clear();
        }
        clients.put(client, new ArrayList<>());
        String host = r.host.replaceAll(":\\d+$", "");
        Map<String, Object> params = new HashMap<>();
        params.put("is_initiator", clients.size() == 1);
        params.put("client_id", client);
        params.put("room_id", room);
        params.put("wss_url", "ws://" + host + ":" + WS_PORT + "/ws");
        // wss_post_url points back at this backend, which treats the request as a leave; under
        // AppRTC it is the collider's HTTP address.
        params.put("wss_post_url", r.base + "room/ws");
        params.put("pc_config", "{\"iceServers\":[]}"); // no STUN or TURN server here: host candidates on loopback
        params.put("messages", left);
        start();
        return new JSONObject(Map.of("result", "SUCCESS", "params", new JSONObject(params))).toString();
    }

    static String message(Req r) {
        String[] p = r.path.split("/");
        return Json.obj("result", pass(p[2], p[3], r.body) ? "SUCCESS" : "UNKNOWN_CLIENT");
    }

    /** Hands msg from client to the other client of the room, or keeps it for that one; false if client is not in the room. */
    static synchronized boolean pass(String room, String client, String msg) {
        Map<String, List<String>> clients = rooms.get(room);
        if (clients == null || !clients.containsKey(client)) return false;
        if (clients.size() == 1) clients.get(client).add(msg); // nobody else yet: the next to join gets it
        for (String other : clients.keySet()) {
            if (other.equals(client)) continue;
            WebSocket s = sockets.get(room + "/" + other);
            if (s != null && s.isOpen()) s.send(Json.obj("msg", msg, "error", ""));
            else clients.get(other).add(msg);
        }
        return true;
    }

    static synchronized String leave(Req r) {
        String[] p = r.path.split("/");
        Map<String, List<String>> clients = rooms.get(p[2]);
        if (clients != null) {
            clients.remove(p[3]);
            if (clients.isEmpty()) rooms.remove(p[2]);
        }
        WebSocket s = sockets.remove(p[2] + "/" + p[3]);
        if (s != null) s.close();
        return Json.obj("result", "SUCCESS");
    }

    /** Registers a socket for its client, which then gets what waited for it; or relays what it sends. */
    static synchronized void received(WebSocket s, String text) throws JSONException {
        JSONObject m = new JSONObject(text);
        String cmd = m.optString("cmd");
        if (cmd.equals("register")) {
            String room = m.optString("roomid"), client = m.optString("clientid");
            Map<String, List<String>> clients = rooms.get(room);
            if (clients == null || !clients.containsKey(client)) {
                s.send(Json.obj("msg", "", "error", "Invalid room or client"));
                return;
            }
            s.setAttachment(room + "/" + client);
            sockets.put(room + "/" + client, s);
            if (clients.size() == 2) {
                for (String msg : clients.get(client)) s.send(Json.obj("msg", msg, "error", ""));
                clients.get(client).clear();
            }
        } else if (cmd.equals("send") && s.getAttachment() != null) {
            String[] at = ((String) s.getAttachment()).split("/");
            pass(at[0], at[1], m.optString("msg"));
        } else {
            s.send(Json.obj("msg", "", "error", "Unregistered or unknown command: " + cmd));
        }
    }

    /** Starts the WebSocket unless it runs already (another sandbox of this JVM may hold the port). */
    static synchronized void start() {
        if (server != null) return;
        server = new WebSocketServer(new InetSocketAddress(Backend.HOST, WS_PORT)) {
            public void onOpen(WebSocket s, ClientHandshake handshake) {
            }

            public void onClose(WebSocket s, int code, String reason, boolean remote) {
                synchronized (Room.class) {
                    if (s.getAttachment() != null) sockets.remove((String) s.getAttachment(), s);
                }
            }

            public void onMessage(WebSocket s, String text) {
                try {
                    received(s, text);
                } catch (JSONException e) {
                    s.send(Json.obj("msg", "", "error", "Bad message: " + e.getMessage()));
                }
            }

            public void onError(WebSocket s, Exception e) {
                System.out.println("room: " + e);
            }

            public void onStart() {
                System.out.println("room: ws://" + Backend.HOST + ":" + WS_PORT + "/ws");
            }
        };
        server.setReuseAddr(true);
        server.start();
    }
}
