/*
 * Reads each text frame from the server as a JSON array whose first element is a command name, and
 * routes it by the session state. While connecting, only a successful login reply moves the
 * session forward; anything else releases the login latch so the connecting thread can try again.
 * Once logged in, call replies are matched to pending requests by call id. Channel notices go to
 * the callback of the most recently joined channel. Version notices and pushed messages drive the
 * polling of instant messages.
 */
package io.agora.signal;

import static io.agora.signal.Signal.LOGOUT_E_PACKET;

import javax.websocket.MessageHandler;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import io.agora.signal.Signal.LoginSessionState;
import io.agora.signal.Signal.Msg;

class LoginMessageHandler implements MessageHandler.Whole<String> {
  final LoginEndpoint endpoint;

  LoginMessageHandler(LoginEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * A frame that is not valid JSON calls do_retry in any state; after login the latch is already
   * at zero, so that count-down has no effect.
   */
  public void onMessage(String message) {
    String cmd = null;
    if (endpoint.session.signal.doLog) endpoint.session.logger.debug(endpoint.session.current_url + " recv:" + message);
    JSONArray root = null;
    try {
      root = (JSONArray) (new JSONParser().parse(message));
      cmd = (String) root.get(0);
    } catch (ParseException e) {
      endpoint.do_retry();
      return;
    }

    if (endpoint.session.state == LoginSessionState.Connecting ){
      String err =null;JSONObject ret=null;

      // A reply while connecting has the form [cmd, [err, json-string]]: the second element of the
      // inner array is itself JSON text and is parsed a second time.
      JSONArray args = ((JSONArray) root.get(1));
      err = (String) args.get(0);

      try {
        ret = (JSONObject) (new JSONParser().parse((String) args.get(1)));
      } catch (ParseException e) {
        endpoint.do_retry();
        return;
      }

      // Only login_ret with an empty error string counts as success; any other command or a
      // non-empty error releases the latch without changing the state.
      if (cmd.equals("login_ret")) {
        if (err.equals("")) {
          if (ret.get("result").equals("ok")) {

          }

          // json-simple yields JSON integers as Long, so the uid is unboxed and then narrowed to
          // int for the callback.
          long uid = ((Long) ret.get("uid"));

          String line = ((String) ret.get("line"));
          // fire_loginSuccess sets the state to Logined before the latch is released, so the
          // waiting connecting thread sees Logined and enters its send loop.
          endpoint.session.fire_loginSuccess((int) uid, line);
          endpoint.loginLatch.countDown();
        } else {
          // countDown
          endpoint.do_retry();
        }

      } else {
        // countDown
        endpoint.do_retry();
      }
    }else if(endpoint.session.state == LoginSessionState.Logined) {
      // A call reply is ["call2-ret", [callid, err, json-string]]; a result that is not valid JSON
      // ends the session with LOGOUT_E_PACKET instead of reaching the waiting callback.
      if (cmd.equals("call2-ret")) {
        JSONArray args = ((JSONArray) root.get(1));
        long callid = (Long) args.get(0);
        String err = (String) args.get(1);
        JSONObject ret = null;
        try {
          ret = (JSONObject) (new JSONParser().parse((String) args.get(2)));
        } catch (ParseException e) {
          endpoint.session.fire_logout(LOGOUT_E_PACKET);
          return;
        }

        endpoint.session.on_call_ret((int) callid, err, ret);
      }
      // The second element of a notify is either an array (channel and version notices) or a plain
      // string (pushed messages, handled in the else branch).
      if (cmd.equals("notify")) {
        if (root.get(1) instanceof JSONArray) {
          JSONArray args = ((JSONArray) root.get(1));
          String kind = ((String) args.get(0));
          // A channel2 notice carries a message line at index 3, which parseMsg splits into
          // fields; its body is JSON whose keys depend on the message type.
          if (kind.equals("channel2")) {
            int v = (int) (long) (Long) args.get(2);
            Msg msg = endpoint.session.signal.parseMsg((String) args.get(3));

            JSONObject content;
            try {
              content = (JSONObject) (new JSONParser().parse(msg.msg));
            } catch (ParseException e) {
              endpoint.session.fire_logout(LOGOUT_E_PACKET);
              return;
            }


            if (msg.type.equals("channel_msg")) {
              String channel = (String) content.get("channel");
              String account = (String) content.get("account");
              long uid = (Long) content.get("uid");
              String text = (String) content.get("msg");

              if (endpoint.session.signal.doLog)
                endpoint.session.logger.info(String.format("usr.cb : onMessageChannelReceive : %s %d %s ", account, uid, text));
              // Every channel event is dispatched to last_channel, the Channel from the latest
              // channelJoin; the channel name read from the content plays no part in routing.
              endpoint.session.last_channel.cb.onMessageChannelReceive(endpoint.session, endpoint.session.last_channel, account, (int) uid, text);

            }
            if (msg.type.equals("channel_user_join")) {
              String channel = (String) content.get("channel");
              String account = (String) content.get("account");
              long uid = (Long) content.get("uid");
              if (endpoint.session.signal.doLog)
                endpoint.session.logger.info(String.format("usr.cb : onChannelUserJoined : %s %d  ", account, uid));
              endpoint.session.last_channel.cb.onChannelUserJoined(endpoint.session, endpoint.session.last_channel, account, (int) uid);

            }
            if (msg.type.equals("channel_user_leave")) {
              String channel = (String) content.get("channel");
              String account = (String) content.get("account");
              long uid = (Long) content.get("uid");
              if (endpoint.session.signal.doLog)
                endpoint.session.logger.info(String.format("usr.cb : onChannelUserLeaved : %s %d  ", account, uid));
              endpoint.session.last_channel.cb.onChannelUserLeaved(endpoint.session, endpoint.session.last_channel, account, (int) uid);

            }
            if (msg.type.equals("channel_attr_update")) {
              String channel = (String) content.get("channel");
              String account = (String) content.get("account");
              long uid = (Long) content.get("uid");
              String type = (String) content.get("type");
              String name = (String) content.get("name");
              String value = (String) content.get("value");
              if (endpoint.session.signal.doLog)
                endpoint.session.logger.info(String.format("usr.cb : onChannelAttrUpdated : %s %s %s ", name, value, type));
              endpoint.session.last_channel.cb.onChannelAttrUpdated(endpoint.session, endpoint.session.last_channel, name, value, type);

            }
          }
          // A msg notice reports the newest message version on the server; storing it in
          // m_ver_notify makes schedule_poll keep fetching until m_ver_clear reaches it.
          if (kind.equals("msg")) {
            int v = (int) (long) (Long) args.get(1);
            endpoint.session.m_ver_notify = v;
            endpoint.session.schedule_poll();
          }
        } else {
          // The string form is split into at most three space-separated parts; only a second part
          // of recvmsg is handled, and the third part is a JSON array [version, message line].
          String[] parts = ((String) root.get(1)).split(" ", 3);
          if (parts[1].equals("recvmsg")) {
            JSONArray entry;
            try {
              entry = (JSONArray) (new JSONParser().parse(parts[2]));

            } catch (ParseException e) {
              endpoint.session.fire_logout(LOGOUT_E_PACKET);
              return;

            }

            int v = (int) (long) (Long) entry.get(0);
            // A pushed message is taken directly only when its version is exactly one past the
            // last cleared one. E.g. with m_ver_clear 7, version 8 is queued and becomes the new
            // clear mark; version 10 means 8 and 9 were not seen, so 10 becomes the notify target
            // and a poll fetches the gap.
            if (v == endpoint.session.m_ver_clear + 1) {
              endpoint.session.inst_msgs.add(endpoint.session.signal.parseMsg((String) entry.get(1)));
              endpoint.session.m_ver_clear = v;
              // Resetting the poll time delays thread_tick; because m_ver_clear now exceeds
              // m_ver_ack, the tick polls about a second later, which sends the new clear mark to
              // the server.
              endpoint.session.schedule_poll_tail();
            } else {
              endpoint.session.m_ver_notify = v;
              endpoint.session.schedule_poll();
            }
            // Runs on the message-handling thread, dispatching whatever the list holds in the
            // order it was added.
            endpoint.session.process_inst_msgs();

          }

        }
      }
    }
  }

}
