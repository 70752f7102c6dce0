/*
 * Tests peer-to-peer messages: delivery to an account that is online, delivery held until the
 * receiver logs in, rejection of an empty receiver, and sends made concurrently from many threads
 * on one session. Each test checks the sender's reply callback and, where there is a receiver, its
 * receive callback.
 */
package io.agora.signal;

import org.junit.Test;

import io.agora.signal.Signal.LoginSession;

public class InstantMessageTest extends StandInCase {
    @Test
    public void messageReachesOnlinePeer() throws Exception {
        login("bea");
        login("al").messageInstantSend("bea", "hello bea", sends("al"));
        expect("al onMessageSendSuccess");
        expect("bea onMessageInstantReceive al hello bea");
    }

    @Test
    public void messageWaitsForPeerToLogIn() throws Exception {
        // cy is logged out before dot sends, so the message cannot be pushed at once.
        login("cy").logout();
        expect("cy onLogout " + Signal.LOGOUT_E_USER);
        login("dot").messageInstantSend("cy", "while you were out", sends("dot"));
        // The send already counts as a success while the receiver is offline.
        expect("dot onMessageSendSuccess");
        // Logging cy in again is expected to deliver the stored message.
        login("cy");
        expect("cy onMessageInstantReceive dot while you were out");
    }

    @Test
    public void messageToEmptyAccountFails() throws Exception {
        login("eve").messageInstantSend("", "to nobody", sends("eve"));
        expect("eve onMessageSendError " + Signal.SENDMESSAGE_E_OTHER);
    }

    @Test
    public void messagesSentFromSeveralThreadsAllGetTheirReply() throws Exception {
        final LoginSession fay = login("fay");
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            // Thread t sends m(t*250) to m(t*250+249); for example t=3 sends m750 to m999, so the
            // 8 threads cover m0 to m1999 with no overlap.
            final int first = t * 250;
            threads[t] = new Thread(() -> {
                // The message name is used as the callback's label, so each reply can be matched
                // to its own send; gus never logs in.
                for (int i = first; i < first + 250; i++) fay.messageInstantSend("gus", "m" + i, sends("m" + i));
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        // Checks that each of the 2000 sends got its own success reply, whatever order the replies
        // came in.
        for (int i = 0; i < 2000; i++) expect("m" + i + " onMessageSendSuccess");
    }
}
