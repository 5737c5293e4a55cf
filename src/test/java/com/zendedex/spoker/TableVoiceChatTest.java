package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendedex.poker.common.PokerProtobuf;
import com.zendedex.standin.start.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 4: push-to-talk records the microphone, Speex-encodes the clip and sends it; the other player gets it, and
 * the app decodes and plays a clip that player sends. A clip stops at 5 s, and a hand allows 10 s in all.
 */
public class TableVoiceChatTest extends TableTestBase {
    @Override
    protected String[] serverSettings() {
        return new String[] { "httpPort=0", "tcpPort=0", "robot=false" };
    }

    @Test
    public void clipsReachTheOtherPlayerWithinTheLimits() throws Exception {
        playNow();
        TableLayer table = table();
        long me = sit(4, 2000);
        TablePlayer other = new TablePlayer(server.getTcpPort());
        other.playNow();
        Device.hearTone(440);

        // the first press only shows the voice chat notice
        onUpdateThread(() -> call(table, "onVoiceChatButtonDown"));
        assertTrue("notice", device.runUntil(() -> PokerApp.getSettings().wasFirstTimeVoiceChatNoticeDisplayed(), 5000));
        device.runFor(300);
        ShadowDialog.getLatestDialog().dismiss();

        // held for a second: a clip of about a second reaches the other player
        byte[] clip = talk(table, other, me, 1000, 800, 1400);
        // held longer than a clip may run: it stops at 5 s
        talk(table, other, me, 5600, 5000, 5000);
        // the hand's remaining allowance caps the next clip, then none is left
        int left = field(table, "voiceChatTimeLeftForHand");
        talk(table, other, me, left + 600, left, left);
        assertEquals(0, (int) field(table, "voiceChatTimeLeftForHand"));
        onUpdateThread(() -> call(table, "onVoiceChatButtonDown"));
        String limited = device.getActivity().getString(R.string.chat_voice_chat_limited, 10);
        assertTrue("refused", device.runUntil(() -> ShadowToast.getLatestToast() != null && limited.equals(
            String.valueOf(((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText())), 5000));

        // the other player, seated, sends the first clip back: the app decodes and plays it at their seat
        other.sit(0, 2000);
        assertTrue("the other player seated", device.runUntil(() -> seatedAt(0) == other.playerId, 10000));
        long played = decoded().count();
        other.chat(PokerProtobuf.ChatMessage.newBuilder().setChatVoice(com.google.protobuf.ByteString.copyFrom(clip)));
        assertTrue("played", device.runUntil(() -> decoded().count() > played, 10000));
        Matcher m = Pattern.compile("decodedSize=(\\d+)").matcher(decoded().skip(played).findFirst().get().msg);
        assertTrue(m.find());
        assertEquals("\uD83D\uDD0A", ((com.valvirel.android.kage.atlas.BitmapableText) field(field(
            ((Object[]) field(table, "seats"))[0], "sprite"), "chatText")).getText());
        int decodedMillis = Integer.parseInt(m.group(1)) * 1000 / 8820;
        assertTrue("decoded " + decodedMillis + " ms", decodedMillis > 700 && decodedMillis < 1500);
    }

    private static java.util.stream.Stream<ShadowLog.LogItem> decoded() {
        return ShadowLog.getLogsForTag("DecodeAndPlayTask").stream().filter(l -> l.msg.contains("decodedSize="));
    }

    /** Holds the voice chat button for the time; the clip's length, charged to the hand, is within the bounds. */
    private byte[] talk(TableLayer table, TablePlayer other, long me, long holdMillis, int minMillis, int maxMillis)
            throws InterruptedException {
        int before = field(table, "voiceChatTimeLeftForHand");
        onUpdateThread(() -> call(table, "onVoiceChatButtonDown"));
        device.runFor(holdMillis);
        onUpdateThread(() -> call(table, "onVoiceChatButtonUp"));
        PokerProtobuf.ChatMessage voice = other.await(e -> e.getType() == 116
            && e.getExtension(PokerProtobuf.chatMessage).getPlayerId() == me).getExtension(PokerProtobuf.chatMessage);
        assertTrue(device.runUntil(() -> (int) field(table, "voiceChatTimeLeftForHand") != before, 10000));
        int clipMillis = before - (int) field(table, "voiceChatTimeLeftForHand");
        assertTrue("clip of " + clipMillis + " ms", clipMillis >= minMillis && clipMillis <= maxMillis);
        return voice.getChatVoice().toByteArray();
    }
}
