package com.zendedex.spoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.Html;

import java.text.MessageFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The manifest and resources as aapt builds them: format strings filled the way their callers fill
 * them, and the launcher entry. Strings are found by name, as the spoker classes (and R with them)
 * are not compiled yet. A plain Application stands in for PokerApp, whose start-up is not tested here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private String string(String name) {
    int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
    assertNotEquals(name, 0, id);
    return context.getString(id);
  }

  @Test
  public void formatStringsTakeTheirCallersArguments() {
    // TableLayer.updateTableStatusLine: getString(id, small blind, big blind, minutes, seconds).
    int id = context.getResources().getIdentifier("tournament_blinds_status_line", "string",
        context.getPackageName());
    assertEquals("Blinds 50/100, up in 1:05", context.getString(id, "50", "100", 1L, 5L));
    // TableLayer.onWinner: MessageFormat with the HandRank ordinal (8 = StraightFlush).
    assertEquals("Straight flush!", MessageFormat.format(string("player_chat_hand_rank"), 8));
    // ProfileDialog: days and hours since last seen.
    assertEquals("1 day, 6 hours ago",
        MessageFormat.format(string("profile_last_seen_value_fmt"), 1L, 6L));
    assertEquals("1 hour ago", MessageFormat.format(string("profile_last_seen_value_fmt"), 0L, 1L));
    assertEquals("30.4%", MessageFormat.format(string("profile_roi_value_fmt"), 30.4f));
    // HomeLayer / FriendListItem: String.format with the level.
    assertEquals("Level 7", String.format(string("level_label_format"), 7));
    // PokerController.showGuestUpgradeDialog: the HTML markup survives getString.
    assertTrue(string("guest_upgrade_text").contains("<b>guest</b>"));
    assertEquals("You are playing as a guest.",
        Html.fromHtml(string("guest_upgrade_text")).toString().substring(0, 27));
  }

  @Test
  public void launcherResolvesToGameActivity() {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
    assertEquals(1, found.size());
    assertEquals("com.zendedex.spoker.GameActivity", found.get(0).activityInfo.name);
  }
}
