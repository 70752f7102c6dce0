package io.agora.signal;

import org.junit.Test;

import io.agora.signal.Signal.LoginSession;

public class CallTest extends StandInCase {
    @Test
    public void inviteAcceptAndEnd() throws Exception {
        login("lou");
        LoginSession.Call call = login("max").channelInviteUser2("room1", "lou", "ring", calls("max"));
        expect("lou onInviteReceived room1 max ring");
        expect("max onInviteReceivedByPeer lou");
        // The map entry for lou exists because the expect above has already seen lou's
        // onInviteReceived, which stores it before recording the event.
        invites.get("lou").channelInviteAccept("coming");
        expect("max onInviteAcceptedByPeer coming");
        call.channelInviteEnd();
        expect("max onInviteEndByMyself lou");
        expect("lou onInviteEndByPeer max");
    }

    @Test
    public void inviteRefused() throws Exception {
        login("ned");
        login("oli").channelInviteUser2("room2", "ned", "", calls("oli"));
        // The trailing space is the empty extra, which the event line appends after a separator.
        expect("ned onInviteReceived room2 oli ");
        invites.get("ned").channelInviteRefuse("busy");
        expect("oli onInviteRefusedByPeer busy");
    }

    @Test
    public void inviteToAccountNotLoggedInFails() throws Exception {
        // No account named absent is logged in, so the invite is expected to end in onInviteFailed
        // with INVITE_E_OTHER.
        login("pam").channelInviteUser2("room3", "absent", "", calls("pam"));
        expect("pam onInviteFailed " + Signal.INVITE_E_OTHER);
    }
}
