/*
 * Packs a set of images into as few power-of-two OpenGL textures as it can and uploads them.
 * addImage and addBitmapable only mark the layout stale. generateAtlas then deletes the old
 * textures, sorts images largest first, fills a fresh rectangular Region per texture by cutting
 * out each placed image, sizes a TextureMap to the area used, and calls realize to allocate
 * textures and upload every image. The needsRecalc, needsRealization and texturesNeedUpdates flags
 * let callers poll which step is due, and generateAtlas, realize and updateInvalidTextures clear
 * them. The GL methods need a thread with a current GL context.
 */
package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.drawable.PictureDrawable;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.util.Log;

import com.valvirel.android.kage.GameController;
import com.valvirel.android.kage.math.MathUtils;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.vgf.VgfLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Creates and manages texture maps from a collection of TextureAtlasImages.
 */
public class TextureAtlas
{
    private static final String TAG = "TextureAtlas";

    /**
     * Lower bound for each side of the packing region, so small image sets still get a 512 by 512
     * region before it is clamped to the GL limit.
     */
    private static final int MIN_REGION_DIMENSION = 512;
    /**
     * Margin in pixels kept on every side of each image in its map, so adjacent images are at
     * least 2 pixels apart; placement reserves the image size plus twice this.
     */
    private static final int IMAGE_INSET = 1;

    private List<TextureAtlasImage> images;
    /**
     * Maps caller-chosen keys to images, separately from images, so removing an image does not
     * untag it.
     */
    private Map<Object, TextureAtlasImage> imageTagMap;
    private List<TextureMap> maps;
    /**
     * needsRecalc is cleared in generateAtlas, needsRealization in realize and texturesNeedUpdates
     * in updateInvalidTextures.
     */
    private boolean needsRecalc;
    private boolean needsRealization;
    private boolean texturesNeedUpdates;

    public TextureAtlas() {
        images = new ArrayList<TextureAtlasImage>();
        imageTagMap = new HashMap<Object, TextureAtlasImage>();
        maps = new ArrayList<TextureMap>();

        needsRecalc = false;
        needsRealization = false;
        texturesNeedUpdates = false;
    }

    public synchronized TextureAtlasImage addImage(int resource) {
        return addBitmapable(new BitmapableDrawable(resource));
    }

    public synchronized TextureAtlasImage addImage(int resource, int width) {
        return addBitmapable(new BitmapableDrawable(resource, width));
    }

    public synchronized TextureAtlasImage addImage(int resource, int width, int height) {
        return addBitmapable(new BitmapableDrawable(resource, width, height));
    }

    /**
     * Loads the VGF resource as a Picture and wraps it in a PictureDrawable, so it is added like
     * any other drawable at the requested size.
     */
    public synchronized TextureAtlasImage addVgfImage(int resource, int width, int height) {
        Picture picture = VgfLoader.loadVgfResource(resource);
        PictureDrawable drawable = new PictureDrawable(picture);
        return addBitmapable(new BitmapableDrawable(drawable, width, height));
    }

    public synchronized TextureAtlasImage addBitmapable(Bitmapable bitmapable) {
        // This only warns when called off the update thread; the image is added anyway. Layout
        // waits for the next generateAtlas, which needsRecalc signals.
        GameController.getInstance().warnIfNotCalledFromUpdateThread();
        TextureAtlasImage image = new TextureAtlasImage(bitmapable, this);
        images.add(image);
        needsRecalc = true;
        return image;
    }

    public synchronized void removeTextureAtlasImage(TextureAtlasImage image) {
        // Unlike addBitmapable and clear, this leaves needsRecalc unchanged.
        images.remove(image);
    }

    public synchronized void clear() {
        // Releases the bitmaps of all images.
        for (TextureAtlasImage image : images) {
            // Each bitmap is reclaimed and its texture invalidated before the list is emptied;
            // unlike clearImages, this also drops the tags.
            image.getBitmapable().reclaim();
            image.invalidateTexture();
        }
        images.clear();
        imageTagMap.clear();
        needsRecalc = true;
    }

    public void tagImage(Object tag, TextureAtlasImage image) {
        imageTagMap.put(tag, image);
    }

    public void untagImage(Object tag) {
        imageTagMap.remove(tag);
    }

    public TextureAtlasImage getTaggedImage(Object tag) {
        return imageTagMap.get(tag);
    }

    List<TextureMap> getMaps() {
        return maps;
    }

    List<TextureAtlasImage> getImages() {
        return images;
    }

    public boolean needsRecalc() {
        return needsRecalc;
    }

    public void forceRecalc() {
        needsRecalc = true;
    }

    public void setNeedsRealization(boolean value) {
        needsRealization = value;
    }

    public boolean needsRealizaton() {
        return needsRealization;
    }

    public void setTexturesNeedUpdates() {
        texturesNeedUpdates = true;
    }

    public boolean texturesNeedUpdates() {
        return texturesNeedUpdates;
    }

    public void clearImages() {
        // Empties the list without reclaiming bitmaps or dropping tags, unlike clear.
        images.clear();
        needsRecalc = true;
    }

    public synchronized void generateAtlas(GL10 gl) {
        // Discard atlas data.
        needsRecalc = false;
        // Old GL textures are deleted before maps is cleared, because their ids are lost once the
        // list is empty.
        if (!maps.isEmpty()) {
            int numMaps = maps.size();
            int[] textureIds = new int[numMaps];
            for (int i = 0; i < numMaps; i++) {
                TextureMap map = maps.get(i);
                textureIds[i] = map.getTextureId();
            }
            gl.glDeleteTextures(numMaps, textureIds, 0);
            maps.clear();
        }

        // Place largest images first.
        Collections.sort(images, new Comparator<TextureAtlasImage>() {
            @Override
            public int compare(TextureAtlasImage o1, TextureAtlasImage o2) {
                // Sorting by descending area lets large images claim space near the origin before
                // small ones fill the gaps.
                return o2.getArea() - o1.getArea();
            }
        });

        // Determines initial width of image region.
        for (TextureAtlasImage image : images) {
            // Every image is placed again from scratch on each generation.
            image.setPlaced(false);
        }
        int maxWidth = 0;
        int maxHeight = 0;
        for (TextureAtlasImage image : images) {
            // Padded by the inset on both sides, as in placeImage.
            int width = image.getWidth() + 2 * IMAGE_INSET;
            int height = image.getHeight() + 2 * IMAGE_INSET;
            if (width > maxWidth) {
                maxWidth = width;
            }
            if (height > maxHeight) {
                maxHeight = height;
            }
        }
        // The region is rounded up from the largest padded image, raised to at least
        // MIN_REGION_DIMENSION, then capped at GL_MAX_TEXTURE_SIZE; an image bigger than that cap
        // can never be placed.
        int maxDimensionX = MathUtils.getNextHighestPowerOf2(maxWidth);
        if (maxDimensionX < MIN_REGION_DIMENSION) {
            maxDimensionX = MIN_REGION_DIMENSION;
        }
        int maxDimensionY = MathUtils.getNextHighestPowerOf2(maxHeight);
        if (maxDimensionY < MIN_REGION_DIMENSION) {
            maxDimensionY = MIN_REGION_DIMENSION;
        }
        // Don't let initial width of image region exceed GL_MAX_TEXTURE_SIZE.
        int[] glMaxSize = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, glMaxSize, 0);
        int maxGlDimension = glMaxSize[0];
        if (maxGlDimension == 0) {
            // No limit was reported, so use a default value.
            maxGlDimension = 512;
        }
        if (maxDimensionX > maxGlDimension) {
            maxDimensionX = maxGlDimension;
        }
        if (maxDimensionY > maxGlDimension) {
            maxDimensionY = maxGlDimension;
        }
        FilteredLog.d(TAG, "maxDimension=" + maxDimensionX + "x" + maxDimensionY +
                " GL_MAX_TEXTURE_SIZE=" + maxGlDimension);

        // Place as many images as possible into each map.
        int placedCount = 0;
        int numToPlace = images.size();
        while (placedCount < numToPlace) {
            // Each pass starts a new map with a full empty region and places whatever unplaced
            // images still fit in it.
            Region region = new Region(0, 0, maxDimensionX, maxDimensionY);
            int numPlaced = placeImages(region);
            // A pass that places nothing means the remaining images cannot fit even an empty
            // region, so the loop would never end; it throws instead.
            if (numPlaced == 0) {
                throw new IllegalStateException("Failed to place any image");
            }
            placedCount += numPlaced;

            // Determines minimum size for this TextureMap.
            maxWidth = 0;
            maxHeight = 0;
            for (TextureAtlasImage image : images) {
                // Placed images that still have no TextureMap are the ones from this pass.
                if (!image.isPlaced() || image.getTextureMap() != null) {
                    continue;
                }
                // The right and bottom edges include the trailing inset: an image 100x50 at offset
                // (1,1) reaches 102 by 52.
                int right = image.getMapOffsetX() + image.getWidth() + IMAGE_INSET;
                int bottom = image.getMapOffsetY() + image.getHeight() + IMAGE_INSET;
                if (right > maxWidth) {
                    maxWidth = right;
                }
                if (bottom > maxHeight) {
                    maxHeight = bottom;
                }
            }

            // Rounded up to powers of two from the area used, so a map can be smaller than the
            // packing region.
            int mapWidth = MathUtils.getNextHighestPowerOf2(maxWidth);
            int mapHeight = MathUtils.getNextHighestPowerOf2(maxHeight);
            TextureMap map = new TextureMap(mapWidth, mapHeight);
            maps.add(map);
            for (TextureAtlasImage image : images) {
                if (!image.isPlaced() || image.getTextureMap() != null) {
                    continue;
                }
                image.setTextureMap(map);
            }
        }

        // Allocates and uploads textures for the new maps.
        realize(gl);

        FilteredLog.d(TAG, "maps=" + maps.size() + " images=" + images.size());
        for (int i = 0; i < maps.size(); i++) {
            TextureMap map = maps.get(i);
            FilteredLog.d(TAG, "map[" + i + "]=" + map.getWidth() + "x" + map.getHeight());
        }
    }

    public synchronized void realize(GL10 gl) {
        // Every image texture is invalidated first so each one is rewritten into its newly
        // allocated map.
        needsRealization = false;
        for (TextureAtlasImage image : images) {
            image.invalidateTexture();
        }

        // Clears any accumulated errors.
        gl.glGetError();

        // Texturing is switched on only for the uploads and switched off again afterwards.
        gl.glEnable(GL10.GL_TEXTURE_2D);

        int[] textureIds = new int[1];
        for (TextureMap map : maps) {
            // An id of -1 marks a map without a live texture.
            if (map.getTextureId() == -1) {
                continue;
            }
            textureIds[0] = map.getTextureId();
            gl.glDeleteTextures(1, textureIds, 0);
            map.setTextureId(-1);
        }

        for (TextureMap map : maps) {
            // New ids are generated for every map, whether or not one was just deleted.
            int textureId = allocateTexture(gl, map.getWidth(), map.getHeight());
            map.setTextureId(textureId);
        }

        for (TextureAtlasImage image : images) {
            image.updateTexture(gl);
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);

        // Checks for any accumulated errors.
        int error = gl.glGetError();
        // Any error raised since the first glGetError call is reported here as a GLException.
        if (error != GL10.GL_NO_ERROR) {
            throw new GLException(error);
        }
    }

    /**
     * Creates a texture of the map's size with linear filtering and edge clamping, leaving it
     * bound as the current 2D texture. The context must implement GL11, or the cast throws
     * ClassCastException.
     */
    private int allocateTexture(GL10 gl, int width, int height) {
        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        int textureId = textureIds[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        GL11 gl11 = (GL11) gl;
        gl11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl11.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Allocate the texture used by this map.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        // Uploading an empty ARGB_8888 bitmap reserves width x height storage; the bitmap is
        // recycled right after because GL keeps its own copy.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        // MODULATE multiplies texel colors by the current color when drawing.
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        return textureId;
    }

    /**
     * Uploads again only the images whose texture is marked invalid, leaving the map layout
     * untouched, and times the pass when debug logging is on.
     */
    public void updateInvalidTextures(GL10 gl) {
        long startTime = 0;
        boolean loggable = FilteredLog.isLoggable(TAG, Log.DEBUG);
        if (loggable) {
            startTime = System.currentTimeMillis();
        }
        for (TextureAtlasImage image : images) {
            if (image.isTextureInvalid()) {
                image.updateTexture(gl);
            }
        }
        texturesNeedUpdates = false;
        if (FilteredLog.isLoggable(TAG, Log.DEBUG)) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            FilteredLog.d(TAG, "updateInvalidTextures() took " + elapsedTime + "ms");
        }
    }

    public void resume() {
    }

    public void suspend() {
    }

    /**
     * Tries every unplaced image once against the region, in the current sorted order, and counts
     * those that fit.
     */
    private int placeImages(Region region) {
        int numPlaced = 0;
        for (TextureAtlasImage image : images) {
            if (image.isPlaced()) {
                continue;
            }
            placeImage(region, image);
            if (image.isPlaced()) {
                numPlaced++;
            }
        }
        return numPlaced;
    }

    /**
     * Reserves the image plus a margin of IMAGE_INSET on each side.
     */
    private void placeImage(Region region, TextureAtlasImage image) {
        int width = image.getWidth() + 2 * IMAGE_INSET;
        int height = image.getHeight() + 2 * IMAGE_INSET;

        // Visits all the rectangles of the region.
        RegionIterator regionIterator = new RegionIterator(region);
        Rect leastRect = null;
        int leastDistance = Integer.MAX_VALUE;
        Rect candidate = new Rect();
        // RegionIterator yields the region's rectangles, and an image is placed only inside a
        // single rectangle, so free space split across several rectangles is not combined.
        while (regionIterator.next(candidate)) {
            int candidateWidth = candidate.width();
            int candidateHeight = candidate.height();
            if (candidateWidth >= width && candidateHeight >= height) {
                // Prefer the rectangle closest to the origin.
                int distance = candidate.left * candidate.left + candidate.top * candidate.top;
                if (leastRect == null || distance < leastDistance) {
                    leastRect = new Rect(candidate);
                    leastDistance = distance;
                }
            }
        }
        if (leastRect == null) {
            return; // the image doesn't fit in the region
        }
        int x = leastRect.left;
        int y = leastRect.top;
        // Cutting the padded box out of the region keeps later images from overlapping it.
        region.op(x, y, x + width, y + height, Region.Op.DIFFERENCE);
        image.setMapOffsetX(x + IMAGE_INSET); // inset image within region
        image.setMapOffsetY(y + IMAGE_INSET); // inset image within region
        image.setPlaced(true);
    }
}
