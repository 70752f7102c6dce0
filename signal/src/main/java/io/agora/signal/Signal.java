/*
 * Client for a message-signalling service. A Signal holds the app id and the log switch; each
 * login creates a LoginSession that looks up server addresses over HTTP, connects a websocket and
 * logs in. Three threads per session share its state: one connects and then drains the request
 * queue to the socket, one runs queued callbacks, and one ticks every 100 ms to trigger message
 * polls. Channel, message and invitation operations become call2 requests numbered by call id and
 * matched to replies in on_call_ret. Incoming messages arrive as pushes or poll results, are
 * ordered by version numbers and are dispatched in process_msg to user callbacks.
 */
package io.agora.signal;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.Session;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.glassfish.tyrus.client.ClientManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Signal {
    // error code
    public static final int SUCCESS = 0;
    /**
     * Codes are grouped by hundreds per area: 1xx logout reasons, 2xx login failures, 3xx channel
     * join, 4xx message sending, 5xx user count queries, 6xx channel leave, 7xx invitations, and
     * 1000 upward general errors.
     */
    public static final int LOGOUT_E_OTHER = 100;
    public static final  int LOGOUT_E_USER = 101;
    public static final  int LOGOUT_E_NET = 102;
    public static final  int LOGOUT_E_KICKED = 103;
    public static final  int LOGOUT_E_PACKET = 104;
    public static final  int LOGOUT_E_TOKENEXPIRED = 105;
    public static final  int LOGOUT_E_OLDVERSION = 106;
    public static final  int LOGOUT_E_TOKENWRONG = 107;
    public static final  int LOGOUT_E_ALREADY_LOGOUT = 108;
    public static final int LOGIN_E_OTHER = 200;
    public static final  int LOGIN_E_NET = 201;
    public static final  int LOGIN_E_FAILED = 202;
    public static final  int LOGIN_E_CANCEL = 203;
    public static final  int LOGIN_E_TOKENEXPIRED = 204;
    public static final  int LOGIN_E_OLDVERSION = 205;
    public static final  int LOGIN_E_TOKENWRONG = 206;
    public static final  int LOGIN_E_TOKEN_KICKED = 207;
    public static final  int LOGIN_E_ALREADY_LOGIN = 208;
    public static final int JOINCHANNEL_E_OTHER = 300;
    public static final int SENDMESSAGE_E_OTHER = 400;
    public static final  int SENDMESSAGE_E_TIMEOUT = 401;
    public static final int QUERYUSERNUM_E_OTHER = 500;
    public static final  int QUERYUSERNUM_E_TIMEOUT = 501;
    public static final  int QUERYUSERNUM_E_BYUSER = 502;
    public static final int LEAVECHANNEL_E_OTHER = 600;
    public static final int LEAVECHANNEL_E_KICKED = 601;
    public static final int LEAVECHANNEL_E_BYUSER = 602;
    public static final int LEAVECHANNEL_E_LOGOUT = 603;
    public static final int LEAVECHANNEL_E_DISCONN = 604;
    public static final int INVITE_E_OTHER = 700;
    public static final int INVITE_E_REINVITE = 701;
    public static final int INVITE_E_NET = 702;
    public static final int INVITE_E_PEEROFFLINE = 703;
    public static final int INVITE_E_TIMEOUT = 704;
    public static final int INVITE_E_CANTRECV = 705;
    public static final int GENERAL_E = 1000;
    public static final int GENERAL_E_FAILED = 1001;
    public static final int GENERAL_E_UNKNOWN = 1002;
    public static final  int GENERAL_E_NOT_LOGIN = 1003;
    public static final int GENERAL_E_WRONG_PARAM = 1004;

    ////////////////////////////////////////

    long get_time_in_ms() {
        // Wall-clock milliseconds, used for the poll timers in thread_tick and schedule_poll.
        return System.currentTimeMillis();
    }

    /**
     * Interruption is printed and swallowed, so the caller's loop goes on; Thread.sleep has
     * already cleared the interrupt flag when it throws.
     */
    public static void sleep(int ms) {

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * One websocket server from the address lookup; get_server_url turns the ip into a host name.
     */
    private class ServerAddrs {
        String ip;
        int port;
    }

    /**
     * Sent as vid in the address lookup and in the login command, and prefixed to each session's
     * logger name.
     */
    String appid = "";
    /**
     * Checked before each log call in the session and endpoint classes.
     */
    boolean doLog;

    /**
     * Session lifecycle: Init until thread_connect starts, Connecting through lookup and login,
     * Logined afterwards. LoginFailed and Logout are end states that stop the callback and tick
     * threads and the connect loop.
     */
    enum LoginSessionState {
        Init,
        Connecting,
        Logined,
        Logout,
        LoginFailed,
    }

    /**
     * One login with its own threads, queues, version counters and pending calls; it is created by
     * Signal.login and shares appid and doLog with its Signal.
     */
    public class LoginSession {
        /**
         * The join request is sent from the constructor, so a Channel exists before the server
         * confirms it; onChannelJoined or onChannelJoinFailed tells which way it went.
         */
        public class Channel {
            private final String channelName;
            final ChannelCallback cb;

            public Channel(String name, final ChannelCallback cb) {
                channelName = name;
                this.cb = cb;

                JSONObject args = new JSONObject();
                // line is the value the server returned at login; a Channel built before login
                // succeeds carries a null line.
                args.put("line", line);
                args.put("name", name);

                final Channel me = this;

                call2("channel_join", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        // On success the reply carries attrs, a map of channel attributes, and
                        // list, an array of [account, uid] pairs. Callbacks run in this order:
                        // joined, user list, then one onChannelAttrUpdated per attribute with type
                        // update.
                        if (err.equals("") && ret.get("result").equals("ok")) {

                            JSONObject attrs = ((JSONObject) ret.get("attrs"));
                            JSONArray list = ((JSONArray) ret.get("list"));

                            if (doLog) logger.info(String.format("usr.cb : onChannelJoined  "));
                            cb.onChannelJoined(LoginSession.this, me);

                            List<String> users = new ArrayList<String>();
                            List<Integer> uids = new ArrayList<Integer>();
                            for (int i = 0; i < list.size(); i++) {
                                JSONArray user = (JSONArray) list.get(i);
                                String account = (String) user.get(0);
                                long uid = (long) user.get(1);
                                users.add(account);
                                uids.add((int) uid);
                            }
                            if (doLog)
                                logger.info(String.format("usr.cb : onChannelUserList : %d ", users.size()));
                            cb.onChannelUserList(LoginSession.this, me, users, uids);
                            for (Object k : attrs.keySet()) {

                                if (doLog)
                                    logger.info(String.format("usr.cb : onChannelAttrUpdated : %s %s %s ", k, attrs.get(k), "update"));
                                cb.onChannelAttrUpdated(LoginSession.this, me, (String)k, (String)attrs.get(k), "update");
                            }
                        } else {
                            cb.onChannelJoinFailed(LoginSession.this, me, JOINCHANNEL_E_OTHER);
                        }
                    }
                });
            }

            /**
             * onChannelLeaved is reported with LEAVECHANNEL_E_BYUSER whatever the reply's error or
             * result holds.
             */
            public void channelLeave() {
                if (doLog) logger.info(String.format("usr : channelLeave  "));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("name", channelName);
                final Channel me = this;

                call2("channel_leave", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {
                        }
                        if (doLog)
                            logger.info(String.format("usr.cb : onChannelLeaved : %d ", LEAVECHANNEL_E_BYUSER));
                        Channel.this.cb.onChannelLeaved(LoginSession.this, me, LEAVECHANNEL_E_BYUSER);
                    }
                });
            }

            /**
             * Unlike join, leave and send, which name the channel under name, the attribute calls
             * name it under channel and use name for the attribute key.
             */
            public void channelSetAttr(String name,
                                          String value) {
                if (doLog) logger.info(String.format("usr : channelSetAttr : %s, %s ", name, value));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("channel", channelName);
                args.put("name", name);
                args.put("value", value);
                call2("channel_set_attr", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {


                        }
                    }
                });
            }

            /**
             * Removes one attribute by key; the channel goes under channel as in channelSetAttr.
             */
            public void channelDelAttr(String name) {
                if (doLog) logger.info(String.format("usr : channelDelAttr : %s ", name));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("channel", channelName);

                args.put("name", name);
                call2("channel_del_attr", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {


                        }
                    }
                });

            }

            /**
             * Clears the channel's attributes with one request that carries only line and channel.
             */
            public void channelClearAttr() {
                if (doLog) logger.info(String.format("usr : channelClearAttr  "));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("channel", channelName);
                call2("channel_clear_attr", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {


                        }
                    }
                });
            }

            /**
             * The text goes under msg and the channel under name, as in join and leave.
             */
            public void messageChannelSend(String msg) {
                if (doLog)
                    logger.info(String.format("usr : messageChannelSend : %s  ", msg));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("name", channelName);
                args.put("msg", msg);
                call2("channel_sendmsg", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {


                        }
                    }
                });
            }

            public String getName() {
                return channelName;
            }

        }

        // outer instance, used by the websocket endpoint classes
        final Signal signal = Signal.this;

        /**
         * Named appid:account, so output from several sessions can be told apart.
         */
        Logger logger;
        /**
         * Set while a user_getmsg request is outstanding, so schedule_poll sends no second poll
         * until the reply callback clears it.
         */
        private boolean m_is_polling = false;
        /**
         * Version of the last instant message taken into inst_msgs; sent as ver_clear in each
         * poll.
         */
        int m_ver_clear = 0;
        /**
         * Time of the last poll reply or in-order pushed message; thread_tick measures its
         * intervals from here.
         */
        private long m_time_poll_last = 0;
        /**
         * The ver_clear the server confirmed in the last successful poll reply; while m_ver_clear
         * is ahead of it, thread_tick polls again after one second.
         */
        private int m_ver_ack = 0;
        /**
         * Highest version the server reported, from msg notices or out-of-order pushes; a poll
         * that ends below it triggers another poll.
         */
        int m_ver_notify = 0;
        private long m_last_active_time = 0;
        /**
         * Invitations keyed by channel name joined with peer account, so process_msg finds the
         * Call a voip_ message belongs to; a later Call with the same pair replaces the earlier
         * entry.
         */
        private Map<String,Call> call_obj_table = new ConcurrentHashMap<String,Call>();
        /**
         * Messages waiting for process_msg; filled by pushes and poll replies and emptied by
         * process_inst_msgs.
         */
        List<Msg> inst_msgs = new ArrayList<Msg>();

        /**
         * Only moves the poll timer; nothing is sent.
         */
        void schedule_poll_tail() {
            m_time_poll_last = get_time_in_ms();
        }

        /**
         * Dispatches in the order added, then empties the list; process_msg ignores each message
         * if the session is no longer logged in.
         */
        void process_inst_msgs() {
            for (Msg msg : inst_msgs) {
                process_msg(msg);
            }
            inst_msgs.clear();
        }


        //////////////////////////////////////////

        public LoginSession(String account, String token, LoginCallback cb) {
            // Returns at once. cb, account and token are assigned before the three threads start,
            // so thread_connect reads them set. The callback and tick threads run until the state
            // becomes LoginFailed or Logout.
            logger = LoggerFactory.getLogger(appid+":"+account);

            if (doLog) logger.info(String.format("usr : login : %s", account));
            this.cb = cb;
            this.account = account;
            this.token = token;

            (new Thread(new Runnable() {
                public void run() {
                    thread_connect();

                }
            })).start();

            (new Thread(new Runnable() {
                public void run() {
                    thread_callback();
                }
            })).start();

            (new Thread(new Runnable() {
                public void run() {
                    thread_tick();

                }
            })).start();

        }

        public void logout() {
            if (doLog) logger.info(String.format("usr : logout "));
            // The poll is queued ahead of user_logout on the same request queue, so it goes out
            // first. Whatever the reply says, the session ends with LOGOUT_E_USER, and fire_logout
            // does nothing unless logged in.
            schedule_poll();

            JSONObject args = new JSONObject();
            args.put("line", this.line);

            call2("user_logout", args, new Call2CB() {
                public void onResult(String err, JSONObject ret) {
                    if (err.equals("") && ret.get("result").equals("ok")) {
                        fire_logout(LOGOUT_E_USER);
                    } else {
                        fire_logout(LOGOUT_E_USER);
                    }
                }
            });

        }

        /**
         * Every 100 ms while logged in: if messages were taken past the acknowledged version and
         * more than a second has passed since the last poll, poll to acknowledge them; otherwise
         * poll once 60 seconds have passed. E.g. m_ver_ack 5, m_ver_clear 6 and 1200 ms since the
         * last poll gives a poll; with both at 6 it waits until 60000 ms. schedule_poll drops the
         * call while a poll is outstanding.
         */
        public void thread_tick() {
            while (state != LoginSessionState.LoginFailed && state != LoginSessionState.Logout) {
                sleep(100);
                if (state == LoginSessionState.Logined) {
                    long t = get_time_in_ms();

                    if (m_ver_ack < m_ver_clear && t - m_time_poll_last > 1000) {
                        schedule_poll();
                        continue;
                    }
                    if (t - m_time_poll_last >= 60000) {
                        schedule_poll();
                    }
                }
            }
        }

        /**
         * Replaces last_channel, which receives all channel notices from then on.
         */
        public Channel channelJoin(String name, ChannelCallback cb) {
            if (doLog) logger.info(String.format("usr : channelJoin : %s ", name));
            last_channel = new Channel(name, cb);
            return last_channel;
        }

        Channel last_channel;
        /**
         * Source of call ids starting at 0; each Request takes the next value, the end marker
         * included.
         */
        final AtomicInteger g_callid = new AtomicInteger();

        /**
         * The Call is created with peeruid 0 and registered under channel+peer before the request
         * is sent, so voip_ replies from the peer find it in process_msg. onInviteFailed fires
         * here only when the server rejects the request.
         */
        public Call channelInviteUser2(String channel, String peer, String extra, final CallCallback cb) {
            if (doLog)
                logger.info(String.format("usr : channelInviteUser2 : %s, %s, %s ", channel, peer, extra));

            final Call call = new Call(channel, peer, 0, extra);
            call.setCallback(cb);

            JSONObject args = new JSONObject();
            args.put("line", line);
            args.put("channelName", channel);
            args.put("peer", peer);
            args.put("extra", extra);

            final LoginSession me = this;
            call2("voip_invite", args, new Call2CB() {
                public void onResult(String err, JSONObject ret) {
                    if (err.equals("") && ret.get("result").equals("ok")) {
                    } else {
                        cb.onInviteFailed(me, call, INVITE_E_OTHER);
                    }
                }
            });
            return call;
        }

        public void messageInstantSend(String account,
                                          String msg,
                                          MessageCallback cb) {
            // Default ttl is 30 days in seconds: 60*60*24*30 = 2592000.
            messageInstantSend(account, msg, 60 * 60 * 24 * 30, cb);
        }

        public void messageInstantSend(String account,
                                          String msg,
                                          int ttl,
                                          final MessageCallback cb) {
            if (doLog) logger.info(String.format("usr : messageInstantSend : %s, %s, %s ", account, msg, ttl));

            JSONObject args = new JSONObject();
            args.put("line", line);
            args.put("peer", account);
            // The ttl travels inside the flag string; e.g. ttl 60 gives v1:E:60.
            args.put("flag", "v1:E:" + ttl);
            args.put("t", "instant");
            args.put("content", msg);

            final LoginSession me = this;
            call2("user_sendmsg", args, new Call2CB() {
                public void onResult(String err, JSONObject ret) {
                    if (err.equals("") && ret.get("result").equals("ok")) {
                        cb.onMessageSendSuccess(me);
                    } else {
                        cb.onMessageSendError(me, SENDMESSAGE_E_OTHER);
                    }
                }
            });
        }

        public String get_server_url() {
            if(servers.size()==0) return null;
            ServerAddrs s = servers.get((new Random()).nextInt(servers.size()));
            String host = s.ip.replace('.','-')
                    +System.getProperty("signal.web", "-sig-web.agora.io");
            return "ws://" + host + ":" + s.port + "/";
        }


        /**
         * Receives login, logout, instant message and incoming invitation events.
         */
        LoginCallback cb = null;
        LoginSessionState state = LoginSessionState.Init;

        /**
         * Runs queued Callback tasks one at a time; the 100 ms poll timeout lets the loop see an
         * end state even when the queue stays empty.
         */
        public void thread_callback() {
            while (state != LoginSessionState.LoginFailed && state != LoginSessionState.Logout) {
                try {
                    Callback cb = q_callbacks.poll(100, TimeUnit.MILLISECONDS);
                    if (cb != null) cb.execute();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }



        /**
         * The address lookup and the connection each get up to 5 attempts, with 1000 ms between
         * lookup attempts.
         */
        int cfg_lbs_n_retry = 5;
        int cfg_lbs_retry_delay = 1 * 1000;
        int cfg_conn_n_retry = 5;
        int cfg_conn_retry_delay = 1 * 1000;
        /**
         * Socket of the current connection, set in LoginEndpoint.onOpen and cleared by
         * fire_logout; send_cmd writes to it.
         */
        Session current_session;
        String current_url;

        /**
         * Runs the whole login: the address lookup, then connection attempts, then, once logged
         * in, the loop that sends queued requests. It ends by reporting LOGIN_E_NET, which only
         * takes effect while still Connecting.
         */
        public void thread_connect() {
            {
                state = LoginSessionState.Connecting;

                // LBS
                for (int i = 0; i < cfg_lbs_n_retry && state == LoginSessionState.Connecting; i++) {
                    // The lookup base comes from the signal.lbs system property or its default,
                    // with the app id as vid.
                    String reply = http_get(System.getProperty("signal.lbs", "http://lbs.sig.agora.io") + "/getaddr?vid=" + appid);

                    boolean isok = false;
                    // An attempt fails on no reply (error or non-200 status), bad JSON or an empty
                    // web list; it then sleeps the retry delay.
                    if (reply != null) {

                        JSONObject root = null;
                        try {
                            // The reply is read as {"web": [[ip, port], ...]}; servers is emptied
                            // first, so each parsed reply replaces the list.
                            root = (JSONObject) (new JSONParser().parse(reply));
                            servers.clear();
                            JSONArray webs = ((JSONArray) root.get("web"));

                            for (int j = 0; j < webs.size(); j++) {
                                JSONArray web = ((JSONArray) webs.get(j));
                                ServerAddrs addr = new ServerAddrs();
                                addr.ip = (String) web.get(0);
                                addr.port = (int) (long) ((Long) web.get(1));
                                servers.add(addr);
                            }

                            if (servers.size() > 0) {
                                isok = true;
                            }
                        } catch (ParseException e) {
                        }
                    }
                    if (isok) break;
                    sleep(cfg_lbs_retry_delay);
                }
                // When all lookups fail the state is still Connecting and the list is empty, so
                // the first connection attempt reports LOGIN_E_NET.
                if (state != LoginSessionState.Connecting) return;

                ClientEndpointConfig cec = ClientEndpointConfig.Builder.create().build();

                for (int i = 0; i < cfg_conn_n_retry && state == LoginSessionState.Connecting; i++) {

                    try {

                        current_url = get_server_url();
                        if(current_url==null){
                            fire_loginFailed(LOGIN_E_NET);
                            return;
                        }
                        // A new latch for each attempt. LoginMessageHandler counts it down on a
                        // login reply or on an unusable one; otherwise the wait ends after 5
                        // seconds and the next attempt begins.
                        CountDownLatch loginLatch = new CountDownLatch(1);
                        ClientManager client = ClientManager.createClient();

                        client.connectToServer(new LoginEndpoint(this, loginLatch), cec, new URI(current_url));
                        loginLatch.await(5, TimeUnit.SECONDS);
                        // After login this thread becomes the sender: it blocks on q_reqs and
                        // writes each request to the socket until fire_logout queues the end
                        // marker. The state is only checked between requests.
                        if(state==LoginSessionState.Logined){
                            while (state == LoginSessionState.Logined) {
                                Request req = q_reqs.take();
                                if (req.func == "end") {
                                    break;
                                } else {
                                    send_cmd(req.to_json());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when attempts run out or after a logged-in session ends; after logout
                // the state is Logout, so fire_loginFailed does nothing.
                fire_loginFailed(LOGIN_E_NET);
            }
        }


        /**
         * Only the Connecting to Logined change reports success, so a second login reply cannot
         * fire it twice. The line set here goes into every later request.
         */
        public void fire_loginSuccess(int uid, String line) {
            if(state==LoginSessionState.Connecting) {
                state=LoginSessionState.Logined;
                this.uid = uid;
                this.line = line;
                if (doLog) logger.info(String.format("usr.cb : onLoginSuccess : %d  ", (uid)));
                cb.onLoginSuccess(this, (uid));
            }
        }

        /**
         * Moving to LoginFailed ends the callback and tick threads and the connect loop.
         */
        public void fire_loginFailed(int ecode) {
            if(state==LoginSessionState.Connecting) {
                state=LoginSessionState.LoginFailed;
                if (doLog) logger.info(String.format("usr.cb : onLoginFailed : %d  ", (ecode)));
                cb.onLoginFailed(this, (ecode));

            }
        }
        /**
         * Acts only when logged in. The state changes before the user callback, so the loops start
         * to stop. The socket is then closed, and the end marker wakes the connect thread blocked
         * on q_reqs so it can leave its send loop.
         */
        public void fire_logout(int ecode) {
            if(state==LoginSessionState.Logined) {
                state=LoginSessionState.Logout;
                if (doLog) logger.info(String.format("usr.cb : onLogout : %d  ", (ecode)));
                cb.onLogout(this, (ecode));
                try {
                    current_session.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                current_session=null;
                q_reqs.add(new Request("end", null, null));
            }
        }

        /**
         * A task run on the callback thread by thread_callback.
         */
        class Callback {
            Runnable task;

            public void execute() {
                task.run();
            }
        }

        /**
         * Requests queued by call2 before login wait in q_reqs and are sent once the connect
         * thread enters its send loop.
         */
        BlockingDeque<Callback> q_callbacks = new LinkedBlockingDeque<Callback>();
        BlockingDeque<Request> q_reqs = new LinkedBlockingDeque<Request>();

        /**
         * Pending requests by call id, removed by on_call_ret when their reply arrives.
         */
        Map<Integer, Request> call_table = new ConcurrentHashMap<Integer, Request>();

        /**
         * One outgoing call2 command with its reply callback.
         */
        class Request {
            String func;
            int callid;
            JSONObject args;
            private final Call2CB cb;

            public Request(String func, JSONObject args, Call2CB cb) {
                this.func = func;
                this.callid = g_callid.getAndIncrement();
                this.args = args;
                this.cb = cb;
            }

            /**
             * Produces ["call2", [func, callid, args]], e.g. ["call2",["user_getmsg",3,{...}]].
             */
            public String to_json() {
                JSONArray root = new JSONArray();
                JSONArray call = new JSONArray();
                root.add("call2");
                root.add(call);

                call.add(func);
                call.add(callid);
                call.add(args);

                return root.toJSONString();
            }
        }

        abstract class Call2CB {
            public abstract void onResult(String err, JSONObject ret);
        }

        /**
         * Registers the request before queuing it, so even a fast reply finds its callback. The
         * put is retried after interruption; an unbounded LinkedBlockingDeque does not block on
         * put.
         */
        public void call2(String func, JSONObject args, Call2CB cb) {
            Request req = new Request(func, args, cb);
            call_table.put(req.callid, req);
            while (true) {
                try {
                    q_reqs.put(req);
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Replies for unknown or already answered ids are dropped. The callback runs on the thread
         * that delivers socket messages.
         */
        public void on_call_ret(int callid, String err, JSONObject ret) {
            if (call_table.containsKey(callid)) {
                Request req = call_table.remove(callid);
                req.cb.onResult(err, ret);
            }
        }

        /**
         * A write failure ends a logged-in session with LOGOUT_E_NET; while still connecting,
         * fire_logout does nothing.
         */
        public void send_cmd(String cmd) {
            try {
                if (doLog) logger.debug( current_url + " send:" + cmd);
                current_session.getBasicRemote().sendText(cmd);
            } catch (IOException e) {
                fire_logout(LOGOUT_E_NET);
            }
        }

        /**
         * Asks for up to 30 messages after m_ver_clear. The reply's ver_clear becomes both the
         * clear mark and the acknowledged version; each entry [version, line] is then queued and
         * advances m_ver_clear. A full batch of 30, or a clear mark still below m_ver_notify,
         * starts the next poll at once. E.g. ver_clear 10 with notify 15 and entries 11 to 13
         * leaves 13 < 15, so it polls again.
         */
        public void schedule_poll() {
            if (m_is_polling) return;
            m_is_polling = true;
            JSONObject args = new JSONObject();
            args.put("line", this.line);
            args.put("ver_clear", this.m_ver_clear);
            args.put("max", 30);
            call2("user_getmsg", args, new Call2CB() {
                public void onResult(String err, JSONObject ret) {
                    // Cleared first, so the follow-up schedule_poll below is not refused.
                    m_is_polling = false;
                    if (err.equals("") && ret.get("result").equals("ok")) {
                        m_ver_clear = (int) (long) ((Long) ret.get("ver_clear"));
                        m_ver_ack = m_ver_clear;
                        JSONArray msgs = ((JSONArray) ret.get("msgs"));

                        for (int i = 0; i < msgs.size(); i++) {
                            JSONArray entry = (JSONArray) msgs.get(i);
                            int v = (int) (long) ((Long) entry.get(0));
                            String line = (String) entry.get(1);
                            inst_msgs.add(parseMsg(line));
                            m_ver_clear = v;
                        }

                        if (msgs.size() == 30 || m_ver_clear < m_ver_notify) {
                            schedule_poll();
                        }
                        m_last_active_time = get_time_in_ms();
                    }
                    // The poll time is refreshed on error replies too, so thread_tick waits
                    // another interval before the next try.
                    m_time_poll_last = get_time_in_ms();
                    process_inst_msgs();
                }
            });

        }

        /**
         * One invitation, outgoing (peeruid 0) or incoming. The constructor registers it in
         * call_obj_table, so later voip_ messages reach it through process_msg.
         */
        public class Call {
            private final String channel;
            private final String peer;
            private final int peeruid;
            private final String extra;

            public Call(String channel, String peer, int peeruid, String extra) {
                this.channel = channel;
                this.peer = peer;
                this.peeruid = peeruid;
                this.extra = extra;


                call_obj_table.put(channel+peer, this);
            }

            /**
             * process_msg calls it directly for voip_ messages after the invite, so an incoming
             * Call needs setCallback before such messages for it arrive.
             */
            CallCallback cb;

            public String getChannel() {
                return channel;
            }

            public String getPeer() {
                return peer;
            }

            public String getExtra() {
                return extra;
            }

            public void setCallback(CallCallback cb) {
                this.cb = cb;
            }

            public void channelInviteAccept() {
                channelInviteAccept("");
            }

            /**
             * Sends voip_invite_accept for this channel and peer; the reply reaches no user
             * callback.
             */
            public void channelInviteAccept(String extra) {
                if (doLog)
                    logger.info(String.format("usr : channelInviteAccept : %s %s %d %s", channel, peer, peeruid, extra));

                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("channelName", channel);
                args.put("peer", peer);
                args.put("extra", extra);
                call2("voip_invite_accept", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {
                        }
                    }
                });
            }

            public void channelInviteRefuse() {
                channelInviteRefuse("");
            }

            /**
             * Sends voip_invite_refuse for this channel and peer; the reply reaches no user
             * callback.
             */
            public void channelInviteRefuse(String extra) {
                if (doLog)
                    logger.info(String.format("usr : channelInviteRefuse : %s %s %d %s", channel, peer, peeruid, extra));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("channelName", channel);
                args.put("peer", peer);
                args.put("extra", extra);
                call2("voip_invite_refuse", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {
                        }
                    }
                });
            }

            public void channelInviteEnd() {
                channelInviteEnd("");
            }

            /**
             * Ending sends call_bye with the own account as srcNum and the peer as destNum.
             * onInviteEndByMyself fires whatever the reply says; extra is final because the
             * callback uses it.
             */
            public void channelInviteEnd(final String extra) {
                if (doLog)
                    logger.info(String.format("usr : channelInviteEnd : %s %s %d %s", channel, peer, peeruid, extra));
                JSONObject args = new JSONObject();
                args.put("line", line);
                args.put("channelName", channel);
                args.put("srcNum", account);
                args.put("destNum", peer);
                final Call me = this;
                call2("call_bye", args, new Call2CB() {
                    public void onResult(String err, JSONObject ret) {
                        if (err.equals("") && ret.get("result").equals("ok")) {
                        }
                        if (doLog)
                            logger.info(String.format("usr.cb : onInviteEndByMyself : %s %s %d %s", channel, peer, peeruid, extra));
                        cb.onInviteEndByMyself(LoginSession.this, me, extra);
                    }
                });
            }

        }

        /**
         * Returns the body of a 200 response, or null on another status or any exception. The
         * response and client are closed in the finally block after the body has been read.
         */
        public String http_get(String url) {
                try {
                    if (doLog)
                        logger.info("LBS : "+url);

                    CloseableHttpClient httpclient = HttpClients.createDefault();
                    HttpGet httpGet = new HttpGet(url);
                    CloseableHttpResponse response = httpclient.execute(httpGet);
                    try {
                        if (doLog)
                            logger.info("LBS ret "+response.getStatusLine());
                        if (response.getStatusLine().getStatusCode() == 200) {
                            return EntityUtils.toString(response.getEntity());
                        }
                    } finally {
                        response.close();
                        httpclient.close();
                    }
                } catch (Exception e) {
                }
                return null;
        }

        /**
         * Ignored unless logged in. instant messages go to the login callback with uid 0. voip_
         * messages carry a JSON body with channel, peer, extra and peeruid. An invite creates and
         * registers a new Call and acknowledges it; the other voip_ types look up the existing
         * Call by channel+peer and are dropped if there is none.
         */
        void process_msg(Msg msg) {
            if (state != LoginSessionState.Logined)  return ;

            if (msg.type.equals("instant")) {
                cb.onMessageInstantReceive(this, msg.src, 0, msg.msg);
            }

            if(msg.type.startsWith("voip_")) {
                JSONObject root;
                try {
                    root = (JSONObject) (new JSONParser().parse(msg.msg));
                } catch (ParseException e) {
                    fire_logout(LOGOUT_E_PACKET);
                    return;
                }
                String channel= (String) root.get("channel");
                String peer = (String) root.get("peer");
                String extra = (String) root.get("extra");
                int peeruid = (int) (long) ((Long) root.get("peeruid"));

                Call call;
                if (msg.type.equals("voip_invite")) {
                    call = new Call(channel, peer, peeruid, extra);

                    JSONObject args = new JSONObject();
                    args.put("line", line);
                    args.put("channelName", channel);
                    args.put("peer", peer);
                    // The acknowledgement sends an empty extra, and its reply is not used.
                    args.put("extra", "");
                    call2("voip_invite_ack", args, new Call2CB() {
                        public void onResult(String err, JSONObject ret) {
                        }
                    });
                } else {
                    call = call_obj_table.get(channel+peer);
                    if(call==null) return;
                }
                if (msg.type.equals("voip_invite")) {

                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteReceived : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    cb.onInviteReceived(this, call);

                }
                if (msg.type.equals("voip_invite_ack")) {
                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteReceivedByPeer : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    call.cb.onInviteReceivedByPeer(this, call);
                }
                if (msg.type.equals("voip_invite_accept")) {
                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteAcceptedByPeer : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    call.cb.onInviteAcceptedByPeer(this, call, extra);
                }
                if (msg.type.equals("voip_invite_refuse")) {
                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteRefusedByPeer : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    call.cb.onInviteRefusedByPeer(this, call, extra);
                }
                if (msg.type.equals("voip_invite_failed")) {
                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteFailed : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    call.cb.onInviteFailed(this, call, INVITE_E_OTHER);

                }

                if (msg.type.equals("voip_invite_bye")) {
                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteEndByPeer : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    call.cb.onInviteEndByPeer(this, call, extra);

                }
                if (msg.type.equals("voip_invite_msg")) {
                    if (doLog)
                        logger.info(String.format("usr.cb : onInviteMsg : %s %s %d %s", call.channel, call.peer, call.peeruid, call.extra));
                    call.cb.onInviteMsg(this, call, extra);
                }
            }
        }

        String account;
        String token;
        /**
         * Filled by the address lookup in thread_connect and read by get_server_url.
         */
        private List<ServerAddrs> servers = new ArrayList<ServerAddrs>();
        int uid;
        /**
         * Session line returned at login; every request carries it.
         */
        String line;
    }

    /**
     * Returns the session at once; the outcome arrives through cb from one of its threads.
     */
    public LoginSession login(String account, String token, LoginCallback cb) {
        return new LoginSession(account, token, cb);
    }

    /**
     * One message line split by parseMsg; msg holds the body.
     */
    class Msg {
        public String type;
        public String src;
        public String dst;
        public String flag;
        public String time;
        public String msg;

        private Msg() {
        }
    }

    /**
     * Splits a line on spaces into at most 7 fields and skips field 0; the 7th field keeps any
     * remaining spaces, so the body may contain them. E.g. "x a b f instant t hello there" gives
     * src a, dst b, flag f, type instant, time t and msg "hello there".
     */
    Msg parseMsg(String line) {
        Msg msg = new Msg();
        String[] fields = line.split(" ", 7);
        msg.type = fields[4];
        msg.src = fields[1];
        msg.dst = fields[2];
        msg.flag = fields[3];
        msg.time = fields[5];
        msg.msg = fields[6];
        return msg;
    }

    ////////////////////////////////////////


    public static class MessageCallback {//消息发送

        /**
         * Empty default; subclasses override what they need.
         */
        public void onMessageSendSuccess(LoginSession session) {
        }

        public void onMessageSendError(LoginSession session, int ecode) {
        }
    }
    /**
     * All methods are empty defaults. onLoginFailed comes from the connecting thread, and the
     * other events from socket message handling.
     */
    public static class LoginCallback {//消息接收成功，错误回调



        public void onLoginSuccess(LoginSession session, int uid) {
        }

        public void onLogout(LoginSession session, int ecode) {
        }

        public void onLoginFailed(LoginSession session, int ecode) {
        }

        /**
         * process_msg passes 0 for uid.
         */
        public void onMessageInstantReceive(LoginSession session,
                                            String account,
                                            int uid,
                                            String msg) {//即时消息接收成功
        }

        /**
         * The Call passed here has no CallCallback yet; set one to get later events for it.
         */
        public void onInviteReceived(LoginSession session,
                                     LoginSession.Call call) // 对方调用呼叫我
        {
        }

        public void onError(LoginSession session,
                            int ecode,
                            String reason) {//消息发送出错
        }
    }
    /**
     * Receives the events of one Call; attached by channelInviteUser2 or setCallback.
     */
    public static class CallCallback {

        public void onInviteReceivedByPeer(LoginSession session,
                                           LoginSession.Call call) {//对方收到邀请
        }


        public void onInviteAcceptedByPeer(LoginSession session,
                                           LoginSession.Call call,
                                           String extra) {//对方接受邀请
        }

        public void onInviteRefusedByPeer(LoginSession session,
                                          LoginSession.Call call,
                                          String extra) {//对方拒绝邀请
        }


        /**
         * ecode is INVITE_E_OTHER both for a rejected invite request and for a voip_invite_failed
         * message.
         */
        public void onInviteFailed(LoginSession session,
                                   LoginSession.Call call,
                                   int ecode) {//邀请失败
        }

        public void onInviteEndByPeer(LoginSession session,
                                      LoginSession.Call call, String extra) {//对方终止对话
        }

        public void onInviteEndByMyself(LoginSession session,
                                        LoginSession.Call call, String extra) {//自己终止对话
        }

        public void onInviteMsg(LoginSession session,
                                LoginSession.Call call,
                                String extra) {//消息回调
        }


    }
    ///////////////////////////////////////////
    public static class ChannelCallback {//频道回调

        /**
         * Fired before onChannelUserList and the onChannelAttrUpdated calls for the attributes
         * present at join.
         */
        public void onChannelJoined(LoginSession session,
                                    LoginSession.Channel channel) {
        }

        public void onChannelJoinFailed(LoginSession session,
                                        LoginSession.Channel channel, int ecode) {
        }

        /**
         * channelLeave passes LEAVECHANNEL_E_BYUSER.
         */
        public void onChannelLeaved(LoginSession session,
                                    LoginSession.Channel channel, int ecode) {
        }

        public void onChannelUserJoined(LoginSession session,
                                        LoginSession.Channel channel, String account, int uid) {
        }

        public void onChannelUserLeaved(LoginSession session,
                                        LoginSession.Channel channel, String account, int uid) {
        }

        public void onChannelUserList(LoginSession session,
                                      LoginSession.Channel channel,
                                      List<String> users,
                                      List<Integer> uids) {
        }

        /**
         * type is update for attributes listed at join; for notices it carries the type field sent
         * by the server.
         */
        public void onChannelAttrUpdated(LoginSession session,
                                         LoginSession.Channel channel,
                                         String name, String value, String type) {
        }

        public void onMessageChannelReceive(LoginSession session,//收到频道消息
                                            LoginSession.Channel channel,
                                            String account, int uid, String msg) {
        }
    }

    /**
     * appid feeds the address lookup, the login command and the logger names of sessions created
     * afterwards.
     */
    public Signal(String appid) {
        this.appid = appid;

    }

    /**
     * Sessions read this field on each log call, so the change applies to existing sessions too.
     */
    public void setDoLog(boolean doLog) {
        this.doLog = doLog;
    }



}
