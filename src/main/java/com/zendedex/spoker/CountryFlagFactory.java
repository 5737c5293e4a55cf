/*
 * Builds country flag images that load from a configured URL prefix and share one byte cache;
 * setFlag links an already loaded texture to the flag image for its code.
 */
package com.zendedex.spoker;

import android.util.LruCache;

import java.util.Locale;

import com.valvirel.android.kage.AppConfig;
import com.valvirel.android.kage.atlas.BitmapableImageUrl;
import com.valvirel.android.kage.atlas.TextureAtlasImage;

public class CountryFlagFactory {
    private static final String TAG = "CountryFlagFactory";
    private static final String COUNTRY_FLAG_URL_FMT = "/country_flags_80x60/%s.png";

    private LruCache<String,byte[]> flagCache;

    public CountryFlagFactory(LruCache<String,byte[]> flagCache) {
        this.flagCache = flagCache;
    }

    public BitmapableImageUrl getFlag(String countryCode, int width, int height) {
        // Lowercasing with Locale.ROOT keeps the path the same whatever the device language.
        String url = AppConfig.getInstance().getAttributeString("countryFlagUrlPrefix", "http://flags.example")
                + String.format(COUNTRY_FLAG_URL_FMT, countryCode.toLowerCase(Locale.ROOT));
        return new BitmapableImageUrl(url, width, height, flagCache);
    }

    public void setFlag(String countryCode, TextureAtlasImage raw) {
        BitmapableImageUrl image = getFlag(countryCode, raw.getWidth(), raw.getHeight());
        // The link goes both ways: the URL image holds the texture, and the texture points back to
        // the image.
        image.setTextureAtlasImage(raw);
        raw.setBitmapable(image);
    }

}
