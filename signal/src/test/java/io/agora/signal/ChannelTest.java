/*
 * Tests channel membership, channel messages and channel attributes with several accounts joining
 * one channel. Each action is checked only by waiting for the callback line it should cause, so
 * the order of expect calls matters only where a step depends on an earlier one having happened.
 */
package io.agora.signal;

import org.junit.Test;

import io.agora.signal.Signal.LoginSession;

public class ChannelTest extends StandInCase {
    @Test
    public void membersJoinTalkAndLeave() throws Exception {
        login("fay").channelJoin("hall", channel("fay"));
        expect("fay onChannelJoined hall");
        // The first account to join gets a list holding only itself.
        expect("fay onChannelUserList [fay]");
        LoginSession.Channel gil = login("gil").channelJoin("hall", channel("gil"));
        // Members are listed in join order, so an earlier member comes before the new one.
        expect("gil onChannelUserList [fay, gil]");
        // Already-joined members are told of the newcomer, while the newcomer gets the full list
        // instead.
        expect("fay onChannelUserJoined gil");
        gil.messageChannelSend("hi all");
        expect("fay onMessageChannelReceive gil hi all");
        gil.channelLeave();
        expect("gil onChannelLeaved " + Signal.LEAVECHANNEL_E_BYUSER);
        expect("fay onChannelUserLeaved gil");
    }

    @Test
    public void attributesReachMembersAndLaterJoiners() throws Exception {
        LoginSession.Channel hal = login("hal").channelJoin("attrs", channel("hal"));
        expect("hal onChannelJoined attrs");
        login("ivy").channelJoin("attrs", channel("ivy"));
        expect("hal onChannelUserJoined ivy");
        hal.channelSetAttr("topic", "news");
        hal.channelSetAttr("mood", "calm");
        // The test expects ivy to see topic set, mood deleted and (unchecked) mood set, all
        // reported through onChannelAttrUpdated.
        hal.channelDelAttr("mood");
        expect("ivy onChannelAttrUpdated update topic=news");
        // A delete carries an empty value, hence "mood=".
        expect("ivy onChannelAttrUpdated del mood=");
        login("jo").channelJoin("attrs", channel("jo"));
        // jo joins after the attributes were changed, and is expected to receive the one attribute
        // still stored as an update.
        expect("jo onChannelAttrUpdated update topic=news");
        hal.channelClearAttr();
        // A clear is reported with empty name and value, and reaches the sender too.
        expect("hal onChannelAttrUpdated clear =");
        expect("ivy onChannelAttrUpdated clear =");
    }

    @Test
    public void emptyChannelNameFails() throws Exception {
        // An empty channel name is expected to fail the join with JOINCHANNEL_E_OTHER.
        login("kim").channelJoin("", channel("kim"));
        expect("kim onChannelJoinFailed " + Signal.JOINCHANNEL_E_OTHER);
    }
}
