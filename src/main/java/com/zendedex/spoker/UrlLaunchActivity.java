package com.zendedex.spoker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvirel.android.kage.util.FilteredLog;

/**
 * Pass-through activity that starts GameActivity for a launching URL and then closes itself.
 */
public class UrlLaunchActivity extends Activity
{
  private static final String TAG = UrlLaunchActivity.class.getSimpleName();
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    FilteredLog.d(TAG, "onCreate()");
    
    super.onCreate(savedInstanceState);
    
    // Forwards the launching URL to the game activity.
    Intent gameActIntent = new Intent(this, GameActivity.class);
    // Needed to start an activity in a new task.
    gameActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    // A new-friend invite link carries the invite code as a query parameter.
    if (getIntent().getData().getPath().equals("/poker/invite/new_friend/"))
    {
      String inviteCode = getIntent().getData().getQueryParameter("inviteCode");
    
      // With no inviteCode, the game starts without the extra.
      if (inviteCode != null)
      {
        gameActIntent.putExtra("offlineFriendRequestCode", inviteCode);
      }
    }
        
    startActivity(gameActIntent);
    
    // Finishing here keeps this activity off the back stack.
    finish();
  }
}
