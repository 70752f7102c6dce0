/*
 * Stand-in of the signalling service, for runs and tests on this machine: it is not the service.
 * An LBS over HTTP (GET /getaddr) that names its own websocket endpoint, and a websocket server
 * that speaks the frames of shared/protocol.md: it logs accounts in, keeps channel members and
 * attributes, stores and pushes peer messages, and carries calls between two accounts.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpServer;

public class SignalStandIn {
    public static final int LBS_PORT = 8088;
    public static final int WEB_PORT = 8089;

    // Tyrus makes an endpoint per connection from its class; a new connection reaches the running stand-in here.
    static SignalStandIn current;

    private final HttpServer lbs;
    private final Server web;
    private final Map<String, Integer> uids = new HashMap<String, Integer>();
    private final Map<String, Conn> lines = new LinkedHashMap<String, Conn>();
    private final Map<String, Room> channels = new HashMap<String, Room>();
    private final Map<String, TreeMap<Integer, String>> inbox = new HashMap<String, TreeMap<Integer, String>>();
    private final Map<String, Integer> lastMsgId = new HashMap<String, Integer>();
    private int lineCount = 0;

    class Conn {
        final SignalStandIn standIn = SignalStandIn.this;
        Session ws;
        String account;
        int uid;
        String line;
    }

    static class Room {
        final Set<Conn> members = new LinkedHashSet<Conn>();
        final Map<String, String> attrs = new LinkedHashMap<String, String>();
        int v = 0;
    }

    @ServerEndpoint("/")
    public static class Socket {
        @OnMessage
        public void onMessage(String text, Session ws) {
            current.handle(ws, text);
        }

        @OnClose
        public void onClose(Session ws) {
            Conn c = (Conn) ws.getUserProperties().get("conn");
            if (c != null) c.standIn.logout(c);
        }
    }

    /** Starts the LBS and the websocket server; a port of 0 takes a free one. */
    public static SignalStandIn start(int lbsPort, int webPort) throws IOException, DeploymentException {
        return new SignalStandIn(lbsPort, webPort == 0 ? freePort() : webPort);
    }

    private SignalStandIn(int lbsPort, final int webPort) throws IOException, DeploymentException {
        current = this;
        web = new Server("localhost", webPort, "/", null, Socket.class);
        web.start();
        lbs = HttpServer.create(new InetSocketAddress("localhost", lbsPort), 0);
        lbs.createContext("/getaddr", exchange -> {
            byte[] body = ("{\"web\":[[\"localhost\"," + webPort + "]]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        lbs.start();
    }

    /** A port free on this machine now. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The base URL of the LBS, the value of the library's setting signal.lbs. */
    public String lbsUrl() {
        return "http://localhost:" + lbs.getAddress().getPort();
    }

    public void stop() {
        lbs.stop(0);
        web.stop();
    }

    synchronized void handle(Session ws, String text) {
        JSONArray frame = (JSONArray) JSONValue.parse(text);
        String cmd = (String) frame.get(0);
        if (cmd.equals("login")) {
            JSONObject args = (JSONObject) frame.get(1);
            Conn c = new Conn();
            c.ws = ws;
            c.account = (String) args.get("account");
            c.uid = uids.computeIfAbsent(c.account, k -> uids.size() + 1);
            c.line = c.account + "/" + (++lineCount);
            ws.getUserProperties().put("conn", c);
            lines.put(c.line, c);
            JSONObject ret = new JSONObject();
            ret.put("result", "ok");
            ret.put("uid", c.uid);
            ret.put("line", c.line);
            send(ws, "login_ret", list("", ret.toJSONString()));
        } else if (cmd.equals("call2")) {
            JSONArray call = (JSONArray) frame.get(1);
            JSONObject args = (JSONObject) call.get(2);
            JSONObject ret = new JSONObject();
            ret.put("result", "ok");
            Conn c = lines.get(args.get("line"));
            String err = c == null ? "not logged in" : call2(c, (String) call.get(0), args, ret);
            if (!err.isEmpty()) ret.put("result", "failed");
            send(ws, "call2-ret", list(call.get(1), err, ret.toJSONString()));
        }
    }

    /** Does one call2 func; answers "" or the reason it failed. */
    private String call2(Conn c, String func, JSONObject a, JSONObject ret) {
        switch (func) {
            case "channel_join": {
                String name = (String) a.get("name");
                if (name == null || name.isEmpty()) return "bad channel name";
                Room room = channels.computeIfAbsent(name, k -> new Room());
                if (!room.members.contains(c)) notice(name, c, "channel_user_join");
                room.members.add(c);
                JSONArray list = new JSONArray();
                for (Conn m : room.members) list.add(list(m.account, m.uid));
                ret.put("attrs", new JSONObject(room.attrs));
                ret.put("list", list);
                return "";
            }
            case "channel_leave":
                leave(c, (String) a.get("name"));
                return "";
            case "channel_sendmsg":
                notice((String) a.get("name"), c, "channel_msg", "msg", a.get("msg"));
                return "";
            case "channel_set_attr":
                return attr(c, a, "update", (String) a.get("name"), (String) a.get("value"));
            case "channel_del_attr":
                return attr(c, a, "del", (String) a.get("name"), "");
            case "channel_clear_attr":
                return attr(c, a, "clear", "", "");
            case "user_sendmsg": {
                String peer = (String) a.get("peer");
                if (peer == null || peer.isEmpty()) return "no peer";
                store(peer, c.account, (String) a.get("flag"), (String) a.get("t"), (String) a.get("content"));
                return "";
            }
            case "user_getmsg": {
                long verClear = (Long) a.get("ver_clear");
                long max = (Long) a.get("max");
                TreeMap<Integer, String> box = inbox.computeIfAbsent(c.account, k -> new TreeMap<Integer, String>());
                box.headMap((int) verClear, true).clear();
                JSONArray msgs = new JSONArray();
                for (Map.Entry<Integer, String> m : box.entrySet()) {
                    if (msgs.size() >= max) break;
                    msgs.add(list(m.getKey(), m.getValue()));
                }
                ret.put("ver_clear", verClear);
                ret.put("msgs", msgs);
                return "";
            }
            case "user_logout":
                logout(c);
                return "";
            case "voip_invite":
                if (online((String) a.get("peer")).isEmpty()) return "peer not logged in";
                // falls through: an invite to an account logged in is delivered like the answers to it
            case "voip_invite_ack":
            case "voip_invite_accept":
            case "voip_invite_refuse":
                store((String) a.get("peer"), c.account, "0", func, callContent(c, a, (String) a.get("extra")));
                return "";
            case "call_bye":
                store((String) a.get("destNum"), c.account, "0", "voip_invite_bye", callContent(c, a, ""));
                return "";
            default:
                return "unknown func";
        }
    }

    private String attr(Conn c, JSONObject a, String type, String name, String value) {
        Room room = channels.computeIfAbsent((String) a.get("channel"), k -> new Room());
        if (type.equals("update")) room.attrs.put(name, value);
        if (type.equals("del")) room.attrs.remove(name);
        if (type.equals("clear")) room.attrs.clear();
        notice((String) a.get("channel"), c, "channel_attr_update", "type", type, "name", name, "value", value);
        return "";
    }

    private static String callContent(Conn c, JSONObject a, String extra) {
        JSONObject content = new JSONObject();
        content.put("channel", a.get("channelName"));
        content.put("peer", c.account);
        content.put("extra", extra);
        content.put("peeruid", c.uid);
        return content.toJSONString();
    }

    /** Sends a channel notice of this type, from c, to the channel's members; fields are name, value pairs. */
    private void notice(String channel, Conn c, String type, Object... fields) {
        Room room = channels.computeIfAbsent(channel, k -> new Room());
        JSONObject content = new JSONObject();
        content.put("channel", channel);
        content.put("account", c.account);
        content.put("uid", c.uid);
        for (int i = 0; i < fields.length; i += 2) content.put(fields[i], fields[i + 1]);
        String line = messageLine(++room.v, c.account, channel, "0", type, content.toJSONString());
        for (Conn m : room.members) send(m.ws, "notify", list("channel2", channel, room.v, line));
    }

    /** Stores a peer message for peer and pushes it to peer's open sessions. */
    private void store(String peer, String src, String flag, String t, String content) {
        int id = lastMsgId.merge(peer, 1, Integer::sum);
        String line = messageLine(id, src, peer, flag, t, content);
        inbox.computeIfAbsent(peer, k -> new TreeMap<Integer, String>()).put(id, line);
        for (Conn p : online(peer)) send(p.ws, "notify", "msg recvmsg " + list(id, line).toJSONString());
    }

    private static String messageLine(int id, String src, String dst, String flag, String t, String content) {
        return id + " " + src + " " + dst + " " + flag + " " + t + " " + System.currentTimeMillis() / 1000 + " " + content;
    }

    private ArrayList<Conn> online(String account) {
        ArrayList<Conn> found = new ArrayList<Conn>();
        for (Conn c : lines.values()) if (c.account.equals(account)) found.add(c);
        return found;
    }

    private void leave(Conn c, String channel) {
        Room room = channels.get(channel);
        if (room != null && room.members.remove(c)) notice(channel, c, "channel_user_leave");
    }

    /** Ends a session: on user_logout, and when its websocket closes. */
    synchronized void logout(Conn c) {
        lines.remove(c.line);
        for (String channel : new ArrayList<String>(channels.keySet())) leave(c, channel);
    }

    private static JSONArray list(Object... items) {
        JSONArray list = new JSONArray();
        list.addAll(Arrays.asList(items));
        return list;
    }

    private static void send(Session ws, String cmd, Object args) {
        try {
            if (ws.isOpen()) ws.getBasicRemote().sendText(list(cmd, args).toJSONString());
        } catch (IOException e) {
            // the peer has gone; what it missed stays stored
        }
    }

    public static void main(String[] args) throws Exception {
        int lbsPort = args.length > 0 ? Integer.parseInt(args[0]) : LBS_PORT;
        int webPort = args.length > 1 ? Integer.parseInt(args[1]) : WEB_PORT;
        SignalStandIn s = start(lbsPort, webPort);
        System.out.println("signalling stand-in: LBS " + s.lbsUrl() + ", websocket ws://localhost:" + webPort + "/");
        System.out.println("run the library with -Dsignal.lbs=" + s.lbsUrl() + " -Dsignal.web=");
        Thread.currentThread().join();
    }
}
