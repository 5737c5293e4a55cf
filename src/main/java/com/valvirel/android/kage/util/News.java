package com.valvirel.android.kage.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gets news texts.
 */
public class News {
    private static final String NEWS_FILE_NAME = "news";
    private static final String NEWS_CHECKSUM_PREF_NAME = "news.checksum";

    public static void checkForNewsInBackground(Context context, String url) {
        // The download finishes later; its result only shows up in a later getUpdatedNews or
        // getLastNews call.
        new HttpAccessor().writeToFileInBackground(context, url, NEWS_FILE_NAME);
    }

    /**
     * Returns the news from local file only if checksum has changed and null if not. This
     * methods allows the read of the news file and sets the local checksum of the file, so the
     * calling Activity cannot be sure if it is consuming the returned text. Returns null
     * if there's no news file.
     *
     * @param activity Activity that options were set in.
     */
    public static String getUpdatedNews(Activity activity) {
        HttpAccessor httpAccessor = new HttpAccessor();
        String news = AndroidUtils.readFromFile(activity, NEWS_FILE_NAME);

        // No news file.
        if (news == null) {
            return news;
        }

        // Only the hash is compared, so a change that keeps the same hashCode is not reported.
        int newChecksum = httpAccessor.calculateChecksum(news);
        // getPreferences is per Activity, so each Activity keeps its own checksum and each can
        // return the same news once.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // 0 stands for no news seen yet.
        int oldChecksum = prefs.getInt(NEWS_CHECKSUM_PREF_NAME, 0 /* defValue */);
        if (oldChecksum == newChecksum) {
            // Nothing changed. Don't replace news.
            return null;
        }

        // Save new news checksum.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NEWS_CHECKSUM_PREF_NAME, newChecksum);
        // Saved before returning, so the text counts as seen even if the caller never shows it.
        editor.commit();

        return news;
    }

    /**
     * Returns the last known news text from the local news file, regardless of its checksum.
     *
     * @param activity Activity that options were set in.
     */
    public static String getLastNews(Activity activity) {
        return AndroidUtils.readFromFile(activity, NEWS_FILE_NAME);
    }
}
