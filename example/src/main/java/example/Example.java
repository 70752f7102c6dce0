/*
 * Three one-shot latches connect the main thread to the library's callback threads. The callbacks
 * count them down: loggedIn on onLoginSuccess, othersHere when another member shows up, and
 * loggedOut on onLogout. main blocks on each in turn, so steps run in order: log in, join the
 * channel, optionally message the peer, send to the channel, then log out. Exit status is 2 for
 * bad arguments, 1 for a failed or timed-out login, and 0 otherwise.
 */
package example;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.agora.signal.Signal;
import io.agora.signal.Signal.LoginSession;

/**
 * One short use of the library: logs an account in, joins a channel and, once another member is there
 * (or after 10 s alone), sends one channel message; given a peer, sends it one instant message.
 * Prints each callback it receives, logs out a few seconds later and exits.
 * Usage: Example account channel [peer]; the settings signal.lbs and signal.web name the service.
 */
public class Example {
    /**
     * Static so that print, which the callbacks call on other threads, can prefix every line with
     * it; it is set before login, so no callback sees it null.
     */
    static String account;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: Example account channel [peer]");
            System.exit(2);
        }
        account = args[0];
        String channelName = args[1];
        // A null peer means the instant message step is skipped.
        final String peer = args.length > 2 ? args[2] : null;
        // Each latch starts at 1, so the first countDown releases its waiter and later ones have
        // no effect.
        final CountDownLatch loggedIn = new CountDownLatch(1);
        final CountDownLatch loggedOut = new CountDownLatch(1);
        final CountDownLatch othersHere = new CountDownLatch(1);

        // login hands back the session at once; whether it worked is only known when a callback
        // fires, which is why main waits on loggedIn next.
        LoginSession session = new Signal("example").login(account, "", new Signal.LoginCallback() {
            public void onLoginSuccess(LoginSession session, int uid) {
                print("onLoginSuccess uid=" + uid);
                loggedIn.countDown();
            }

            public void onLoginFailed(LoginSession session, int ecode) {
                print("onLoginFailed ecode=" + ecode);
                // Ends the whole process from the callback thread, including main while it is
                // still waiting on loggedIn.
                System.exit(1);
            }

            public void onLogout(LoginSession session, int ecode) {
                print("onLogout ecode=" + ecode);
                loggedOut.countDown();
            }

            public void onMessageInstantReceive(LoginSession session, String from, int uid, String msg) {
                print("onMessageInstantReceive from=" + from + " msg=" + msg);
            }
        });
        // await gives false on timeout, so a login that never answers also exits with 1.
        if (!loggedIn.await(30, TimeUnit.SECONDS)) {
            print("no login after 30 s");
            System.exit(1);
        }

        LoginSession.Channel channel = session.channelJoin(channelName, new Signal.ChannelCallback() {
            public void onChannelJoined(LoginSession session, LoginSession.Channel channel) {
                print("onChannelJoined " + channel.getName());
            }

            public void onChannelJoinFailed(LoginSession session, LoginSession.Channel channel, int ecode) {
                print("onChannelJoinFailed ecode=" + ecode);
            }

            public void onChannelLeaved(LoginSession session, LoginSession.Channel channel, int ecode) {
                print("onChannelLeaved ecode=" + ecode);
            }

            public void onChannelUserList(LoginSession session, LoginSession.Channel channel, List<String> users, List<Integer> uids) {
                print("onChannelUserList users=" + users + " uids=" + uids);
                // The list includes this account itself, so [me] gives size 1 and does not
                // release, while [me, bo] gives 2 and does.
                if (users.size() > 1) othersHere.countDown();
            }

            public void onChannelUserJoined(LoginSession session, LoginSession.Channel channel, String other, int uid) {
                print("onChannelUserJoined " + other + " uid=" + uid);
                // Any join by another account releases, even if that account leaves again before
                // the message is sent.
                othersHere.countDown();
            }

            public void onChannelUserLeaved(LoginSession session, LoginSession.Channel channel, String other, int uid) {
                print("onChannelUserLeaved " + other + " uid=" + uid);
            }

            public void onChannelAttrUpdated(LoginSession session, LoginSession.Channel channel, String name, String value, String type) {
                print("onChannelAttrUpdated " + type + " " + name + "=" + value);
            }

            public void onMessageChannelReceive(LoginSession session, LoginSession.Channel channel, String from, int uid, String msg) {
                print("onMessageChannelReceive from=" + from + " msg=" + msg);
            }
        });

        if (peer != null) {
            // Sent without waiting for the channel join; its outcome is only printed, and a send
            // error does not stop the run.
            session.messageInstantSend(peer, "hello " + peer + ", from " + account, new Signal.MessageCallback() {
                public void onMessageSendSuccess(LoginSession session) {
                    print("onMessageSendSuccess to " + peer);
                }

                public void onMessageSendError(LoginSession session, int ecode) {
                    print("onMessageSendError ecode=" + ecode);
                }
            });
        }

        // The boolean result is ignored, so a release and a 10 s timeout both lead straight on to
        // the channel send.
        othersHere.await(10, TimeUnit.SECONDS);
        channel.messageChannelSend("hello " + channelName + ", from " + account);
        // Gives the send result and any incoming messages time to be printed before the session
        // ends.
        Thread.sleep(3000);
        session.logout();
        // Exits 0 whether or not onLogout arrives within 5 s.
        loggedOut.await(5, TimeUnit.SECONDS);
        System.exit(0);
    }

    static void print(String line) {
        System.out.println("[" + account + "] " + line);
    }
}
