package io.agora.signal;

import java.net.ServerSocket;

import org.junit.Test;

public class LoginTest extends StandInCase {
    @Test
    public void logsInAndOut() throws Exception {
        login("ann").logout();
        expect("ann onLogout " + Signal.LOGOUT_E_USER);
    }

    @Test
    public void loginWithoutLbsFailsOnNet() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("signal.lbs", "http://localhost:" + port);
        try {
            startLogin("nobody");
            expect("nobody onLoginFailed " + Signal.LOGIN_E_NET);
        } finally {
            System.setProperty("signal.lbs", standIn.lbsUrl());
        }
    }
}
