package io.agora.signal;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import stubs.SignalStandIn;

public class LoginTest extends StandInCase {
    @Test
    public void logsInAndOut() throws Exception {
        login("ann").logout();
        // Logging out is expected to report LOGOUT_E_USER.
        expect("ann onLogout " + Signal.LOGOUT_E_USER);
    }

    @Test
    public void loginWithoutLbsFailsOnNet() throws Exception {
        // A port that was free when checked and has no listener, so the LBS request cannot
        // connect.
        int port = SignalStandIn.freePort();
        System.setProperty("signal.lbs", "http://localhost:" + port);
        try {
            startLogin("nobody");
            // startLogin, unlike login, does not wait for success, so the failure callback can be
            // expected instead.
            expect("nobody onLoginFailed " + Signal.LOGIN_E_NET);
        } finally {
            System.setProperty("signal.lbs", standIn.lbsUrl());
        }
    }

    @Test
    public void loginWhoseServerRefusesFailsOnNet() throws Exception {
        final byte[] body = ("{\"web\":[[\"localhost\"," + SignalStandIn.freePort() + "]]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port; getAddress gives the one it chose.
        HttpServer lbs = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        lbs.createContext("/getaddr", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        lbs.start();
        System.setProperty("signal.lbs", "http://localhost:" + lbs.getAddress().getPort());
        try {
            startLogin("refused");
            // The LBS answers, but connecting to the named address fails, and this too is expected
            // to report LOGIN_E_NET.
            expect("refused onLoginFailed " + Signal.LOGIN_E_NET);
        } finally {
            lbs.stop(0);
            System.setProperty("signal.lbs", standIn.lbsUrl());
        }
    }
}
