/*
 * Single shared source of the game's fonts: each role getter maps to one of four Ubuntu faces,
 * loaded from assets on first use and cached in a field so later calls return the same Typeface.
 * Most roles use the bold face; menus use bold italic, light text the regular face and condensed
 * labels the condensed face. Bet amounts use the platform's bold-italic default instead of an
 * asset.
 */
package com.zendedex.spoker;

import android.graphics.Typeface;

public class TypefaceFactory
{
  private static final TypefaceFactory INSTANCE = new TypefaceFactory();
  
  private Typeface normalTypeface,
      boldTypeface,
      condensedTypeface,
      boldItalicTypeface;
  
  private TypefaceFactory()
  {
  }
  
  public static TypefaceFactory getInstance()
  {
    return INSTANCE;
  }
  
  public Typeface getMenuTypeface()
  {
    return getBoldItalicTypeface();
  }
  
  private Typeface getNormalTypeface()
  {
    // Loaded on first request through the application's asset manager; later calls reuse the
    // cached face.
    if (normalTypeface == null)
    {
      normalTypeface =
          Typeface.createFromAsset(PokerApp.getApp().getApplicationContext().getAssets(),
          "fonts/Ubuntu-R.ttf");
    }
    
    return normalTypeface;
  }
 
  
  private Typeface getBoldItalicTypeface()
  {
    if (boldItalicTypeface == null)
    {
      boldItalicTypeface =
          Typeface.createFromAsset(PokerApp.getApp().getApplicationContext().getAssets(),
          "fonts/Ubuntu-BI.ttf");
    }
    
    return boldItalicTypeface;
  }

  private Typeface getCondensedTypeface()
  {
    if (condensedTypeface == null)
    {
      condensedTypeface =
          Typeface.createFromAsset(PokerApp.getApp().getApplicationContext().getAssets(),
          "fonts/Ubuntu-C.ttf");
    }
    
    return condensedTypeface;
  }

  private Typeface getBoldTypeface()
  {
    if (boldTypeface == null)
    {
      boldTypeface =
          Typeface.createFromAsset(PokerApp.getApp().getApplicationContext().getAssets(),
          "fonts/Ubuntu-B.ttf");
    }
    
    return boldTypeface;
  }
  
  public Typeface getCondensedTextLabelTypeface()
  {
    return getCondensedTypeface();
  }
  
  public Typeface getTextLabelTypeface()
  {
    return getBoldTypeface();
  }
  
  public Typeface getCardRankTypeface()
  {
    return getBoldTypeface();
  }

  public Typeface getAmountTypeface()
  {
    return getBoldTypeface();
  }
  
  public Typeface getDealerChatTypeface()
  {
    return getBoldTypeface();
  }
  
  public Typeface getPlayerChatTypeface()
  {
    return getBoldTypeface();
  }
  
  public Typeface getBetAmountTypeface()
  {
    // Neither cached nor loaded from assets; it comes from the platform's default family.
    return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
  }
  
  public Typeface getTextTypeface()
  {
    return getBoldTypeface();
  }
  
  public Typeface getLightTextTypeface()
  {
    return getNormalTypeface();
  }
  
  public Typeface getDialogTitleTypeface()
  {
    return getBoldTypeface();
  }
}
