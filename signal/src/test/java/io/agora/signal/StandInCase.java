package io.agora.signal;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import io.agora.signal.Signal.LoginSession;
import stubs.SignalStandIn;

/** Runs the library against the stand-in service started in-process, and records what its callbacks receive. */
public abstract class StandInCase {
    static SignalStandIn standIn;

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh Signal and a
     * fresh event list.
     */
    final Signal signal = new Signal("test");
    /**
     * Only read or written inside synchronized methods, which keeps callback threads and the test
     * thread from racing on it.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * A concurrent map, because callbacks put entries on library threads while the test thread
     * reads them; one entry per account, so a second invite replaces the first.
     */
    final Map<String, LoginSession.Call> invites = new ConcurrentHashMap<String, LoginSession.Call>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Zero for both ports lets each server take any free port.
        standIn = SignalStandIn.start(0, 0);
        System.setProperty("signal.lbs", standIn.lbsUrl());
        System.setProperty("signal.web", "");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    synchronized void event(String e) {
        events.add(e);
        // Wakes every expect waiting on this monitor so it can check the list again.
        notifyAll();
    }

    /** Waits, at most 15 s, until a callback has recorded e. */
    synchronized void expect(String e) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The remaining time is recomputed after each wake-up, because wait can return early on an
        // unrelated event. For example, a non-matching event at 4 s leaves about 11000 ms to wait.
        // The left > 0 test also stops wait(0), which would wait with no limit.
        for (long left = 15000; !events.contains(e) && left > 0; left = end - System.currentTimeMillis()) wait(left);
        // On timeout the message lists every event seen, to show what did arrive.
        assertTrue("expected <" + e + "> in " + events, events.contains(e));
    }

    LoginSession startLogin(final String account) {
        return signal.login(account, "token", new Signal.LoginCallback() {
            public void onLoginSuccess(LoginSession session, int uid) {
                // A uid of 0 or less adds " without uid", so login's expect for the plain success
                // line then fails.
                event(account + " onLoginSuccess" + (uid > 0 ? "" : " without uid"));
            }

            public void onLoginFailed(LoginSession session, int ecode) {
                event(account + " onLoginFailed " + ecode);
            }

            public void onLogout(LoginSession session, int ecode) {
                event(account + " onLogout " + ecode);
            }

            public void onMessageInstantReceive(LoginSession session, String from, int uid, String msg) {
                event(account + " onMessageInstantReceive " + from + " " + msg);
            }

            public void onInviteReceived(LoginSession session, LoginSession.Call call) {
                // Hooks the incoming call to calls(account) so the callee's later call events are
                // recorded too, before the test can act on it.
                call.setCallback(calls(account));
                invites.put(account, call);
                // An empty extra leaves a trailing space in the line, which tests must match.
                event(account + " onInviteReceived " + call.getChannel() + " " + call.getPeer() + " " + call.getExtra());
            }
        });
    }

    /** Logs in and waits for onLoginSuccess. */
    LoginSession login(String account) throws InterruptedException {
        // Fails the test if success is not recorded within 15 s; a failed login shows in the
        // assertion's list of events.
        LoginSession session = startLogin(account);
        expect(account + " onLoginSuccess");
        return session;
    }

    /**
     * Records call events under the given label. The two end events record the peer rather than
     * the extra.
     */
    Signal.CallCallback calls(final String account) {
        return new Signal.CallCallback() {
            public void onInviteReceivedByPeer(LoginSession session, LoginSession.Call call) {
                event(account + " onInviteReceivedByPeer " + call.getPeer());
            }

            public void onInviteAcceptedByPeer(LoginSession session, LoginSession.Call call, String extra) {
                event(account + " onInviteAcceptedByPeer " + extra);
            }

            public void onInviteRefusedByPeer(LoginSession session, LoginSession.Call call, String extra) {
                event(account + " onInviteRefusedByPeer " + extra);
            }

            public void onInviteFailed(LoginSession session, LoginSession.Call call, int ecode) {
                event(account + " onInviteFailed " + ecode);
            }

            public void onInviteEndByPeer(LoginSession session, LoginSession.Call call, String extra) {
                event(account + " onInviteEndByPeer " + call.getPeer());
            }

            public void onInviteEndByMyself(LoginSession session, LoginSession.Call call, String extra) {
                event(account + " onInviteEndByMyself " + call.getPeer());
            }
        };
    }

    /**
     * The label can be any text, not only an account; tests pass message names so that concurrent
     * sends stay apart.
     */
    Signal.MessageCallback sends(final String account) {
        return new Signal.MessageCallback() {
            public void onMessageSendSuccess(LoginSession session) {
                event(account + " onMessageSendSuccess");
            }

            public void onMessageSendError(LoginSession session, int ecode) {
                event(account + " onMessageSendError " + ecode);
            }
        };
    }

    /**
     * Records every channel callback under the given label. The user list is shown as a List's
     * text, such as [fay, gil], and uids are not recorded.
     */
    Signal.ChannelCallback channel(final String account) {
        return new Signal.ChannelCallback() {
            public void onChannelJoined(LoginSession session, LoginSession.Channel channel) {
                event(account + " onChannelJoined " + channel.getName());
            }

            public void onChannelJoinFailed(LoginSession session, LoginSession.Channel channel, int ecode) {
                event(account + " onChannelJoinFailed " + ecode);
            }

            public void onChannelLeaved(LoginSession session, LoginSession.Channel channel, int ecode) {
                event(account + " onChannelLeaved " + ecode);
            }

            public void onChannelUserJoined(LoginSession session, LoginSession.Channel channel, String other, int uid) {
                event(account + " onChannelUserJoined " + other);
            }

            public void onChannelUserLeaved(LoginSession session, LoginSession.Channel channel, String other, int uid) {
                event(account + " onChannelUserLeaved " + other);
            }

            public void onChannelUserList(LoginSession session, LoginSession.Channel channel, List<String> users, List<Integer> uids) {
                event(account + " onChannelUserList " + users);
            }

            public void onChannelAttrUpdated(LoginSession session, LoginSession.Channel channel, String name, String value, String type) {
                event(account + " onChannelAttrUpdated " + type + " " + name + "=" + value);
            }

            public void onMessageChannelReceive(LoginSession session, LoginSession.Channel channel, String from, int uid, String msg) {
                event(account + " onMessageChannelReceive " + from + " " + msg);
            }
        };
    }
}
