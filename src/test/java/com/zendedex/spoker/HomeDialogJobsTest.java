/*
 * Walks a guest through the home screen's leaderboards, news ticker, profile editor and settings
 * in one test, each section starting from where the last one left the scene. Interaction runs
 * through the dialogs' own click handlers on the update thread, and results are awaited through
 * logged controller events, dialog fields and Robolectric shadows. The news section relies on the
 * friend made there. The settings section leaves every toggle off except free-chip notices, which
 * it turns back on.
 */
package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.valvirel.android.kage.atlas.BitmapableText;
import com.valvirel.android.kage.renderable.NewsTicker;
import com.valvirel.android.kage.sprite.ButtonSprite;
import com.zendedex.poker.common.PokerProtobuf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

/** The home screen's dialogs and news ticker, one after another from one start as a guest. */
public class HomeDialogJobsTest extends HomeTestBase {
    @Test
    public void leaderboardsNewsProfileAndSettingsWork() throws Exception {
        startAndPlayAsGuest();
        HomeLayer home = scene().getHomeLayer();

        // 5. Leaderboards: the server's definitions and board; switching board and selection shows those.
        LeaderboardsDialog boards = (LeaderboardsDialog) field(scene(), "leaderboardsDialog");
        // The definitions arrive after login, so they are awaited before the menu opens the
        // leaderboards.
        assertTrue("definitions", waitForEvent("<-", "EVENT_LEADERBOARD_DEFINITIONS_RESPONSE", 5000));
        selectMenu(R.string.menu_leaderboards);
        // The guest is the only entry on the default board, and that entry is the highlighted one.
        assertTrue("the board, me in it", device.runUntil(() -> entries(boards).size() == 1
            && entries(boards).get(0).getIsHighlighted(), 5000));
        assertEquals("Chip Bank", label(boards, "boardSelectorButtonTextResult"));
        // Clicking the board selector and then the group selector produces the request for
        // leaderboardId 2 with selectionId1 2, which the labels below show as "Net Profit" and
        // "Friends".
        onUpdateThread(((ButtonSprite) field(boards, "boardSelectorButton")).getOnClick());
        onUpdateThread(((ButtonSprite) field(boards, "group1SelectorButton")).getOnClick());
        assertTrue("net profit among friends", waitForEvent("<-", "EVENT_LEADERBOARD_RESPONSE, appType: APP_POKER, "
            + "leaderBoardResponse: LeaderBoardResponse { request: LeaderBoardRequest { leaderboardId: 2, selectionId1: 2", 5000));
        assertTrue(device.runUntil(() -> entries(boards).size() == 1, 5000));
        assertEquals("Net Profit", label(boards, "boardSelectorButtonTextResult"));
        assertEquals("Friends", label(boards, "group1SelectorButtonTextResult"));
        onUpdateThread(boards::hide);

        // 6. News: the server's general news and a friend's news scroll; an item's link opens its target.
        Uri link = Uri.parse(((PokerProtobuf.OfflineFriendInviteInfo) field(PokerApp.getController(), "offlineFriendInviteInfo"))
            .getAcceptFriendUrl());
        // The invite code comes from the query of the controller's accept-friend URL; a second
        // client sending it makes the guest and that client friends, which gives the ticker friend
        // news.
        TablePlayer friend = new TablePlayer(server.getTcpPort());
        friend.send(114, PokerProtobuf.acceptOfflineFriendRequestInfo, PokerProtobuf.AcceptOfflineFriendRequestInfo.newBuilder()
            .setOfflineFriendRequestCode(link.getQueryParameter("inviteCode")).build());
        assertTrue("friends now", waitForEvent("<-", "EVENT_FRIEND_REQUEST_ACCEPTED", 5000));
        NewsTicker ticker = (NewsTicker) field(home, "newsTicker");
        onUpdateThread(() -> call(field(home, "newsUpdater"), "reset")); // as the two-minute timer does
        assertTrue("friend news", device.runUntil(() -> newsItem(ticker, "FriendNews", "online") != null, 5000));
        // The item shown now is captured so that the next wait can prove the ticker moves on to a
        // different item within 10 s.
        Object shown = field(ticker, "currentItem");
        assertTrue("scrolls", device.runUntil(() -> field(ticker, "currentItem") != shown, 10000));
        // The three news kinds each open something different: general "waiting" news opens the
        // sit-and-go dialog, general "online" news opens the leaderboards, and friend news opens
        // the friend list.
        onUpdateThread((Runnable) field(newsItem(ticker, "GeneralNews", "waiting"), "onSelect"));
        assertNotNull("sit and go dialog", scene().getFindTournamentTableDialog().getParentLayer());
        onUpdateThread(scene().getFindTournamentTableDialog()::hide);
        // The log is cleared so that the leaderboard request awaited next can only come from the
        // news link, not from the board switches made earlier.
        ShadowLog.clear();
        onUpdateThread((Runnable) field(newsItem(ticker, "GeneralNews", "online"), "onSelect"));
        assertTrue("the board the link names", waitForEvent("->", "EVENT_LEADERBOARD_REQUEST, appType: APP_POKER, "
            + "leaderBoardRequest: LeaderBoardRequest { leaderboardId: 1, selectionId1: 1 }", 5000));
        assertNotNull(boards.getParentLayer());
        onUpdateThread(boards::hide);
        onUpdateThread((Runnable) field(newsItem(ticker, "FriendNews", "online"), "onSelect"));
        assertNotNull("friends", scene().getFriendListDialog().getParentLayer());
        onUpdateThread(scene().getFriendListDialog()::hide);

        // 7. Profile: mine with statistics; editing nickname, avatar and country comes back from the server.
        ProfileDialog profile = scene().getProfileDialog();
        onUpdateThread((Runnable) field(field(home, "userProfileButton"), "onSelect"));
        // More than 20 rows means the statistics have arrived, and the played-hands label among
        // them confirms their content.
        assertTrue("statistics", device.runUntil(() -> ((List<?>) field(profile, "listItems")).size() > 20, 5000));
        String hands = device.getActivity().getString(R.string.profile_num_hands_played_label);
        assertTrue(readOnUpdateThread(() -> ((List<?>) field(profile, "listItems")).stream().anyMatch(i -> hands.equals(field(i, "label")))));
        EditProfileDialog edit = profile.getEditProfileDialog();
        onUpdateThread(profile.getEditProfileButton().getOnClick());
        assertTrue("name field", device.runUntil(() -> field(edit, "editText") != null, 5000));
        ((EditText) field(edit, "editText")).setText("Robin");
        onUpdateThread(() -> {
            // Row 0 of the edit dialog holds the avatar buttons; the button at index 2 is the one
            // the change request below expects as avatarId 2.
            Object row = call(field(edit, "itemProvider"), "getItem", 0);
            ((Runnable) field(((Object[]) field(row, "avatarButtons"))[2], "onSelect")).run();
        });
        onUpdateThread(((ButtonSprite) field(edit, "changeCountryButton")).getOnClick());
        assertTrue("countries", device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter names = countries.getListView().getAdapter();
        // The country name comes from the default locale, matching the display text in the list,
        // so the loop below clicks the French row; it does not break, and if no row matches
        // nothing is clicked and the wait for FR times out.
        String france = new Locale("", "FR").getDisplayCountry();
        for (int i = 0; i < names.getCount(); i++) {
            if (france.equals(names.getItem(i).toString())) shadowOf(countries).clickOnItem(i);
        }
        assertTrue(device.runUntil(() -> "FR".equals(field(edit, "selectedCountryCode")), 5000));
        // The log is cleared before confirming, so the request and the server's answer awaited
        // below belong to this edit.
        ShadowLog.clear();
        onUpdateThread(((ButtonSprite) field(edit, "confirmButton")).getOnClick());
        assertTrue("change sent", waitForEvent("->", "EVENT_PROFILE_CHANGE_REQUEST, appType: APP_POKER, profileChangeRequest: "
            + "ProfileChangeRequest { nickName: Robin, avatarInfo: AvatarInfo { avatarId: 2 }, preferredCountryCode: FR }", 5000));
        assertTrue("the server's answer", waitForLog("PokerController", "avatarInfo: AvatarInfo { avatarId: 2 }, nickName: Robin", 5000));
        // Only 1 s is given here because the server's answer has already been logged by the
        // previous wait.
        assertTrue(waitForLog("PokerController", "countryCode: FR", 1000));
        assertTrue("shown at home", device.runUntil(() -> "Robin".equals(((BitmapableText) field(home, "nameText")).getText()), 5000));
        onUpdateThread(profile::hide);

        // 8. Settings: each toggle saved in the preferences and in effect; about, credits and legal open.
        Context context = device.getActivity();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent alarm = new Intent(context, AlarmReceiver.class).putExtra(AlarmReceiver.ALARM_TYPE_KEY, AlarmReceiver.ALARM_FREE_CHIPS_READY);
        // A nonzero result from play() is taken as an audible click; after muting, 0 is expected.
        assertNotEquals("a click sounds", 0, scene().getButtonClickSound().play());
        SettingsDialog settings = scene().getSettingsDialog();
        onUpdateThread(((ButtonSprite) field(home, "settingsButton")).getOnClick());
        onUpdateThread(() -> {
            // Each TOGGLE item is flipped exactly once, and the assertions below expect all of
            // them off afterwards, so the test passes only if every one started on.
            for (Object item : (Object[]) field(settings, "listItems")) {
                if (field(item, "type").toString().equals("TOGGLE")) toggle(item);
            }
        });
        // A fresh PokerSettings over the user preferences shows what was saved, not what the
        // dialog holds in memory.
        PokerSettings saved = new PokerSettings(PokerApp.getUserPreferences());
        assertFalse(saved.isStartupMusicEnabled() || saved.isTextChatEnabled() || saved.isVoiceChatEnabled() || saved.isVibrateEnabled()
            || saved.isNotifyInviteToPlayEnabled() || saved.isNotifyFriendOnlineEnabled() || saved.isNotifyFreeChipsEnabled());
        // The mute flag lives apart from PokerSettings, in the package-named shared preferences
        // under the SoundController key.
        assertTrue("sound off saved", context.getSharedPreferences(context.getPackageName(), 0)
            .getBoolean("com.valvirel.android.kage.SoundController.muted", false));
        assertEquals("no click sounds", 0, scene().getButtonClickSound().play());
        context.sendBroadcast(alarm);
        // A fixed 200 ms run is used because the check is that no notification appears, which a
        // runUntil cannot wait for.
        device.runFor(200);
        assertEquals("no free chips notice", 0, shadowOf(notifications).size());
        // Only free-chip notices are switched back on, so the same alarm broadcast must now post
        // exactly one notification.
        onUpdateThread(() -> toggle(setting(settings, R.string.settings_item_notify_free_chips)));
        context.sendBroadcast(alarm);
        assertTrue("free chips notice", device.runUntil(() -> shadowOf(notifications).size() == 1, 10000));

        // About opens the confirm dialog with the about title rather than a web page.
        onUpdateThread(() -> call(setting(settings, R.string.settings_item_about), "onAction"));
        assertNotNull("about", scene().getConfirmDialog().getParentLayer());
        assertEquals(context.getString(R.string.about_dialog_title), scene().getConfirmDialog().getTitleText().getText());
        for (int item : new int[] { R.string.settings_item_credits, R.string.settings_item_legal }) {
            onUpdateThread(() -> call(setting(settings, item), "onAction"));
            assertTrue("web page", device.runUntil(() -> device.getActivity().findViewById(R.id.web_view) != null, 5000));
            WebView page = device.getActivity().findViewById(R.id.web_view);
            // Credits and legal each load a web view whose last URL ends with their own page.
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(item == R.string.settings_item_legal ? "/legal.html" : "/credits.html"));
            device.click("done_button");
            // Waiting for the web view to go away keeps the second pass from finding the first
            // page's view.
            assertTrue(device.runUntil(() -> device.getActivity().findViewById(R.id.web_view) == null, 5000));
        }
    }

    /** What the settings row's checkbox does: flips the item's flag and lets the item save it. */
    private static void toggle(Object item) {
        // The flag is declared on the item's superclass, so the lookup goes through
        // getSuperclass(); a reflection failure becomes an AssertionError and fails the test.
        java.lang.reflect.Field flag;
        try {
            flag = item.getClass().getSuperclass().getDeclaredField("toggleFlag");
            flag.setAccessible(true);
            flag.setBoolean(item, !flag.getBoolean(item));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // onToggle runs after the flip, so the item saves the new value as its checkbox would.
        call(item, "onToggle");
    }

    private static Object setting(SettingsDialog settings, int labelId) {
        // This is a linear search on labelId that returns the first match and fails the test if no
        // item carries the label.
        for (Object item : (Object[]) field(settings, "listItems")) {
            if ((int) field(item, "labelId") == labelId) return item;
        }
        throw new AssertionError("no setting " + labelId);
    }

    @SuppressWarnings("unchecked")
    private static List<PokerProtobuf.LeaderBoardEntry> entries(LeaderboardsDialog boards) {
        return (List<PokerProtobuf.LeaderBoardEntry>) field(boards, "boardEntries");
    }

    private static String label(LeaderboardsDialog boards, String button) {
        // The named field is read as a BitmapableTextResult, and the label is the text of its
        // bitmapable text.
        return ((com.valvirel.android.kage.GfxRuntimeParams.BitmapableTextResult) field(boards, button)).bitmapableText.getText();
    }

    private NewsTicker.NewsItem newsItem(NewsTicker ticker, String type, String text) {
        // The ticker's item list is scanned on the update thread; the first item whose type equals
        // the given type and whose text contains the given text is returned, or null, which the
        // callers' runUntil polls past.
        return readOnUpdateThread(() -> {
            for (Object item : (List<?>) field(ticker, "items")) {
                NewsTicker.NewsItem news = (NewsTicker.NewsItem) item;
                if (type.equals(news.getType()) && news.getText().contains(text)) return news;
            }
            return null;
        });
    }
}
