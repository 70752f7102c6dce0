/*
 * Opens the websocket side of one login attempt. When the connection opens while the session is
 * still connecting, it stores the socket on the session and installs the handler that reads server
 * replies. It then sends a login command with the app id, account and token. The latch is counted
 * down by that handler on success or on a reply it cannot use, which releases the connecting
 * thread waiting on it.
 */
package io.agora.signal;

import java.util.concurrent.CountDownLatch;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import io.agora.signal.Signal.LoginSession;
import io.agora.signal.Signal.LoginSessionState;

class LoginEndpoint extends Endpoint {

  final LoginSession session;
  final CountDownLatch loginLatch;

  LoginEndpoint(LoginSession session, CountDownLatch latch) {
    super();
    this.session = session;
    this.loginLatch = latch;
  }

  /**
   * Releasing the latch early ends the connecting thread's 5-second wait; it then tries the next
   * connection unless the state has changed.
   */
  public void do_retry(){
    loginLatch.countDown();
  }

  @Override
  public void onOpen(Session session, EndpointConfig config) {

    // An open that arrives after the session left Connecting (logged in, failed or logged out) is
    // ignored, so no second login is sent.
    if(this.session.state != LoginSessionState.Connecting ) return ;

    this.session.current_session = session;
    session.addMessageHandler(new LoginMessageHandler(this));
    JSONArray root = new JSONArray();

    JSONObject args = new JSONObject();
    root.add("login");
    root.add(args);
    args.put("vid", this.session.signal.appid);
    args.put("account", this.session.account);
    args.put("token", this.session.token);
    args.put("device", "javasdk");
    args.put("uid", 0);
    args.put("ver", 1010002000);
    args.put("ip", "");

    this.session.send_cmd(root.toJSONString());
  }


  public void onClose(Session session,
                      CloseReason closeReason) {
    if (this.session.signal.doLog) this.session.logger.debug("ws closed");
  }
  public void onError(Session session, Throwable thr) {
    if (this.session.signal.doLog) this.session.logger.error("ws error " + thr);
  }
}
