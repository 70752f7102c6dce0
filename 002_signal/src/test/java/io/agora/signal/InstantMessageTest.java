package io.agora.signal;

import org.junit.Test;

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
        login("cy").logout();
        expect("cy onLogout " + Signal.LOGOUT_E_USER);
        login("dot").messageInstantSend("cy", "while you were out", sends("dot"));
        expect("dot onMessageSendSuccess");
        login("cy");
        expect("cy onMessageInstantReceive dot while you were out");
    }

    @Test
    public void messageToEmptyAccountFails() throws Exception {
        login("eve").messageInstantSend("", "to nobody", sends("eve"));
        expect("eve onMessageSendError " + Signal.SENDMESSAGE_E_OTHER);
    }
}
