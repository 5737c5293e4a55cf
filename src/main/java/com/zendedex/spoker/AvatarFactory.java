/*
 * Supplies avatar images for texture atlas images: either one of a fixed set of bundled pictures
 * chosen by number, or an image loaded from a URL. The fixed pictures are scaled once in the
 * constructor and shared by every caller, and a request at another size gets a resizing wrapper
 * around the shared drawable. URL avatars each get a new BitmapableImageUrl, but all of them share
 * one byte cache. An AvatarInfo with an image URL uses it; otherwise its avatar id is used.
 */
package com.zendedex.spoker;

import android.util.LruCache;

import com.zendedex.poker.common.PokerProtobuf;
import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.atlas.Bitmapable;
import com.valvirel.android.kage.atlas.BitmapableDrawable;
import com.valvirel.android.kage.atlas.BitmapableImageUrl;
import com.valvirel.android.kage.atlas.TextureAtlas;
import com.valvirel.android.kage.atlas.TextureAtlasImage;

public class AvatarFactory {

    /**
     * The avatar id is the index into this array.
     */
    private static final int[] fixedAvatarResourceIds = {
            R.raw.avatar_male_1,
            R.raw.avatar_female_1,
            R.raw.avatar_male_2,
            R.raw.avatar_female_2,
            R.raw.avatar_male_3,
            R.raw.avatar_female_3,
            R.raw.avatar_male_4,
            R.raw.avatar_female_4,
            R.raw.avatar_male_5,
            R.raw.avatar_female_5,
            R.raw.avatar_male_6,
            R.raw.avatar_female_6,
            R.raw.avatar_male_7,
            R.raw.avatar_female_7,
            R.raw.avatar_male_8,
            R.raw.avatar_female_8,
    };
    /**
     * Image bytes keyed by URL; sizeOf counts bytes, so the 1000000 limit is a byte budget and
     * least recently used entries are evicted past it.
     */
    private LruCache<String, byte[]> urlCache = new LruCache<String, byte[]>(1000000) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    private BitmapableDrawable[] fixedAvatarBitmapables;

    public AvatarFactory(GfxRuntimeParams gfxRuntimeParams, TextureAtlas textureAtlas) {
        // The arrays stay index-aligned: drawable i comes from resource i.
        fixedAvatarBitmapables = new BitmapableDrawable[fixedAvatarResourceIds.length];

        for (int i = 0; i < fixedAvatarResourceIds.length; i++) {
            fixedAvatarBitmapables[i] = gfxRuntimeParams.createScaledBitmapableDrawable(fixedAvatarResourceIds[i]);
        }
    }

    public LruCache<String, byte[]> getUrlCache() {
        return urlCache;
    }

    // NOTE: unlike standard drawables, these shouldn't modified in any way as they are common to all avatar instances
    public BitmapableDrawable getFixedAvatarBitmapableDrawable(int avatarId, int width, int height) {
        BitmapableDrawable sourceDrawable = getFixedAvatarBitmapableDrawable(avatarId);
        // Same size returns the shared drawable itself, e.g. a 64x64 request on a 64x64 source; a
        // 48x48 request gets a new wrapper.
        if (sourceDrawable.getWidth() != width || sourceDrawable.getHeight() != height) {
            sourceDrawable = new BitmapableDrawable(sourceDrawable, width, height);
        }
        return sourceDrawable;
    }

    public BitmapableDrawable getFixedAvatarBitmapableDrawable(int avatarId) {
        return fixedAvatarBitmapables[clampAvatarId(avatarId)];
    }

    /**
     * Ids outside 0..15, such as 16 or -1, fall back to the first avatar.
     */
    private int clampAvatarId(int avatarId) {
        int adjustedAvatarId = avatarId;
        if (avatarId < 0 || avatarId >= fixedAvatarResourceIds.length) {
            adjustedAvatarId = 0;
        }
        return adjustedAvatarId;
    }

    public int getNumFixedAvatars() {
        return fixedAvatarResourceIds.length;
    }

    /**
     * An image URL wins even when an avatar id is also set.
     */
    public void setAvatar(PokerProtobuf.AvatarInfo avatarInfo, TextureAtlasImage textureAtlasImage) {
        if (avatarInfo.hasAvatarImageUrl()) {
            setAvatarUrl(avatarInfo.getAvatarImageUrl(), textureAtlasImage);
        } else {
            setAvatarId(avatarInfo.getAvatarId(), textureAtlasImage);
        }
    }

    public void setAvatarId(int avatarId, TextureAtlasImage textureAtlasImage) {
        BitmapableDrawable avatar = getFixedAvatarBitmapableDrawable(avatarId, textureAtlasImage.getWidth(), textureAtlasImage.getHeight());
        textureAtlasImage.setBitmapable(avatar);
    }

    public Bitmapable getAvatarBitmapable(PokerProtobuf.AvatarInfo avatarInfo, int width, int height) {
        Bitmapable bitmapable;
        if (avatarInfo.hasAvatarImageUrl()) {
            bitmapable = getCachedAvatarUrlBitmapable(avatarInfo.getAvatarImageUrl(), width, height);
        } else {
            bitmapable = getFixedAvatarBitmapableDrawable(avatarInfo.getAvatarId(), width, height);
        }
        return bitmapable;
    }

    public BitmapableImageUrl getCachedAvatarUrlBitmapable(String urlString, int width, int height) {
        return new BitmapableImageUrl(urlString, width, height, urlCache);
    }

    public void setAvatarUrl(String urlString, TextureAtlasImage textureAtlasImage) {
        BitmapableImageUrl avatar = getCachedAvatarUrlBitmapable(urlString, textureAtlasImage.getWidth(), textureAtlasImage.getHeight());
        // Only this path links the URL bitmapable back to the atlas image; getAvatarBitmapable
        // returns one without that link.
        avatar.setTextureAtlasImage(textureAtlasImage);
        textureAtlasImage.setBitmapable(avatar);
    }
}
