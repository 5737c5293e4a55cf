package com.valvirel.android.kage.atlas;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valvirel.android.kage.DrawOptimizable;
import com.valvirel.android.kage.Renderable;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.opengles.OpenGLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Wrapper for a tiny chunk in a
 * {@link TextureAtlas}.
 * <p/>
 * Although implemented directly, tiles in an atlas image are implied. When set
 * up with more than one tile these behave just like virtual images containing
 * their own keyframes. In particular, the {@link #draw(GL10)} routine (which
 * draws the whole image) isn't meant for a tiled image. Likewise, getting
 * width/height is non-sensical.
 */
public class TextureAtlasImage implements Renderable, DrawOptimizable {
    // Logging
    private static final String TAG = TextureAtlasImage.class.getSimpleName();

    /** Container for the bitmap that makes up this image */
    private Bitmapable bitmapable;

    /** Dimensions: only meaningful when this image isn't tiled */
    private int width, height;

    /** The atlas this image is part of */
    private TextureAtlas atlas;

    /** Rendering bounds of this image, sized to its width and height */
    private Rect bounds ;

    /** Which tile map this image is contained in (null == not placed yet) */
    private TextureMap textureMap;
    private boolean placed;

    /** X- and Y-offset into the tileMap; only meaningful if this is placed in a TextureMap */
    private int mapOffsetX;
    private int mapOffsetY;

    /** Buffers for rendering the texture or the tiles of the texture */
    private FloatBuffer coordinateBuffer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer[] tileCoordinateBuffers;

    /** Renderable */
    private boolean needsRedraw = true;

    /** Whether we're set up for drawing or not */
    private boolean drawContextSetup = false;

    /** Whether the texture needs updating before drawing */
    private boolean needsUpdating = false;

    /** Number of tiles in image: 1 means not tiled */
    private int numTiles;

    /** How many columns in the tiling */
    private int tileColumns;

    /** Tile dimensions */
    private int tileWidth, tileHeight;

    /**
     * Width, height and bounds are read from the bitmapable once, here; setBitmapable and setTiles
     * leave them unchanged.
     */
    public TextureAtlasImage(Bitmapable bitmapable, TextureAtlas atlas) {
        this.bounds = new Rect();
        this.bitmapable = bitmapable;
        width = bitmapable.getWidth();
        height = bitmapable.getHeight();
        bounds.right = width;
        bounds.bottom = height;
        this.atlas = atlas;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /**
     * Signals that the underlying image has changed: the texture is marked for
     * re-upload, the rendering buffers are dropped and the image is marked
     * dirty.
     */
    public void invalidateTexture() {
        // Dropping both buffers makes the next draw recompute coordinates from the current offsets
        // and map. The tile array is reallocated at numTiles, so it is empty when no tiles were
        // set.
        needsUpdating = true;
        atlas.setTexturesNeedUpdates();
        coordinateBuffer = null;
        vertexBuffer = null;
        tileCoordinateBuffers = new FloatBuffer[numTiles];
        dirty(true);
    }

    public boolean isTextureInvalid() {
        return needsUpdating;
    }

    public Bitmapable getBitmapable() {
        return bitmapable;
    }

    public void setBitmapable(Bitmapable bitmapable) {
        // Compared by reference: new content inside the same bitmapable needs an explicit
        // invalidateTexture call.
        if (this.bitmapable != bitmapable) {
            this.bitmapable = bitmapable;
            invalidateTexture();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getArea() {
        return width * height;
    }

    public TextureMap getTextureMap() {
        return textureMap;
    }

    /**
     * Once an image is placed on a {@link TextureMap}, its texture needs
     * updating to reflect its content.
     * 
     * @param textureMap {@link TextureMap} this tile is part of.
     */
    public void setTextureMap(TextureMap textureMap) {
        this.textureMap = textureMap;
        invalidateTexture();
    }

    public boolean isPlaced() {
        return placed;
    }

    public void setPlaced(boolean placed) {
        this.placed = placed;
        // Unplacing forgets the map but does not invalidate; setTextureMap does that on the next
        // placement.
        if (! placed) {
            this.textureMap = null;
        }
    }

    public int getMapOffsetX() {
        return mapOffsetX;
    }

    public void setMapOffsetX(int offsetX) {
        // Offsets feed both the upload position in updateTexture and the texture coordinates, so a
        // change forces both to be redone.
        if (this.mapOffsetX != offsetX) {
            this.mapOffsetX = offsetX;
            invalidateTexture();
        }
    }

    public int getMapOffsetY() {
        return mapOffsetY;
    }

    public void setMapOffsetY(int offsetY) {
        if (this.mapOffsetY != offsetY) {
            this.mapOffsetY = offsetY;
            invalidateTexture();
        }
    }

    public void setTiles(int nTiles, int nColumns) {
        this.tileColumns = nColumns;
        // Integer division drops remainders: width 100 over 3 columns gives tileWidth 33. nColumns
        // and nTiles must be at least 1 for these divisions.
        tileWidth = width / nColumns;
        // Rows round up: 5 tiles in 2 columns need 3 rows, so height 90 gives tileHeight 30.
        int nRows = (nTiles + nColumns - 1) / nColumns;
        tileHeight = height / nRows;
        numTiles = nTiles;
        // The vertex buffer is shared by whole-image and tile draws; clearing it lets the next
        // draw rebuild it at the current size.
        vertexBuffer = null;
        tileCoordinateBuffers = new FloatBuffer[nTiles];
    }

    @Override
    public boolean isTiled() {
        // A single tile counts as untiled here, though setupDrawContext still treats it as tiled.
        return numTiles > 1;
    }

    @Override
    public int getNumTiles() {
        return numTiles;
    }

    @Override
    public int getTileWidth() {
        return tileWidth;
    }

    @Override
    public int getTileHeight() {
        return tileHeight;
    }

    @Override
    public void draw(GL10 gl) {
        // Leave if we're not active in a map yet
        if (textureMap == null || !textureMap.isRealized()) {
            return;
        }

        needsRedraw = false; // Assume drawing succeeds

        // Set up drawing if needed, then draw vertices
        if (!drawContextSetup) {
            prepareToDraw(gl);
        }
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // Clean up context if it was temporary
        if (!drawContextSetup) {
            endDrawing(gl);
        }
    }

    @Override
    public void draw(GL10 gl, int nTile) {
        // Leave if we're not active in a map yet
        if (textureMap == null || !textureMap.isRealized()) {
            return;
        }

        needsRedraw = false; // Assume drawing succeeds

        // Construct tile vertex buffer if needed
        if (vertexBuffer == null) {
            float[] vertices = new float[8];
            vertices[0] = 0f; vertices[1] = 0f;  // l,t
            vertices[2] = tileWidth; vertices[3] = 0f;  // r,t
            vertices[4] = 0f; vertices[5] = tileHeight;  // l,b
            vertices[6] = tileWidth; vertices[7] = tileHeight;  // r,b
            vertexBuffer = OpenGLUtils.allocateFloatBuffer(vertices);
            vertexBuffer.position(0);
        }

        // Construct tile texture buffers if needed
        if (numTiles > 0 && tileCoordinateBuffers[nTile] == null) {
            // Tiles run row-major: nTile 5 with 3 columns is row 1, column 2.
            int tileY = nTile / tileColumns;
            int tileX = nTile - tileColumns * tileY;
            // Pixel position in the map, converted to 0..1 texture coordinates below. Example:
            // offset 64, tileX 1, tileWidth 32 on a 256-wide map gives l 0.375 and r 0.5.
            float left = mapOffsetX + tileX * tileWidth;
            float top = mapOffsetY + tileY * tileHeight;

            float tw = textureMap.getWidth();
            float th = textureMap.getHeight();
            float l = left / tw;
            float t = top / th;
            float r = (left + tileWidth) / tw;
            float b = (top + tileHeight) / th;
            // Same corner order as the vertex buffer (l,t r,t l,b r,b), which GL_TRIANGLE_STRIP
            // draws as two triangles covering the quad.
            tileCoordinateBuffers[nTile] = OpenGLUtils.allocateFloatBuffer(
                    l, t, r, t, l, b, r, b);
            tileCoordinateBuffers[nTile].position(0);
        }

        // Tile draws always enable and disable their own state, whatever drawContextSetup says.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureMap.getTextureId());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tileCoordinateBuffers[nTile]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void setupDrawContext(GL10 gl) {
        // Any image given tiles, even a single one, gets no persistent context; only images never
        // passed to setTiles do.
        if (numTiles > 0) {
            return; // Only whole-image draws need contexts
        }
        drawContextSetup = true;
        prepareToDraw(gl);
    }

    private void prepareToDraw(GL10 gl) {
        // Leave if we're not active in a map yet
        if (textureMap == null || ! textureMap.isRealized()) {
            return;
        }

        // Construct vertex buffer if needed
        if (vertexBuffer == null) {
            float[] vertices = new float[8];
            vertices[0] = 0f;
            vertices[1] = 0f; // l,t
            vertices[2] = width;
            vertices[3] = 0f; // r,t
            vertices[4] = 0f;
            vertices[5] = height; // l,b
            vertices[6] = width;
            vertices[7] = height; // r,b
            vertexBuffer = OpenGLUtils.allocateFloatBuffer(vertices);
            vertexBuffer.position(0);
        }

        // Construct texture buffer if needed
        if (coordinateBuffer == null) {
            float left = mapOffsetX;
            float top = mapOffsetY;
            float right = left + width;
            float bottom = top + height;

            float tw = textureMap.getWidth();
            float th = textureMap.getHeight();
            // Dividing by the full map size makes the quad sample just this image's rectangle of
            // the shared texture.
            float l = left / tw;
            float t = top / th;
            float r = right / tw;
            float b = bottom / th;
            coordinateBuffer = OpenGLUtils.allocateFloatBuffer(l,
                    t, r, t, l, b, r, b);
            coordinateBuffer.position(0);
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureMap.getTextureId());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordinateBuffer);
    }

    public void updateTexture(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureMap.getTextureId());
        Bitmap bm = bitmapable.acquireBitmap();
        // Row alignment 1 lets bitmaps of any row byte width upload without assumed padding.
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
        // Writes the bitmap into the existing map texture at this image's offsets; the map texture
        // must already be large enough to hold it there.
        android.opengl.GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, mapOffsetX,
                mapOffsetY, bm, 
                android.opengl.GLUtils.getInternalFormat(bm),
                android.opengl.GLUtils.getType(bm));
        int errorCode = gl.glGetError();
        if (errorCode != GL10.GL_NO_ERROR) {
            FilteredLog.e(TAG, "Error rendering sub-texture: " + errorCode);
        }
        // The bitmap is released and needsUpdating cleared even when glGetError reported an error.
        bitmapable.releaseBitmap(bm);
        needsUpdating = false;
    }

    @Override
    public void tearDownDrawContext(GL10 gl) {
        // Only ends drawing when setupDrawContext actually set it up, so tiled images leave GL
        // state alone here.
        if (drawContextSetup) {
            drawContextSetup = false;
            endDrawing(gl);
        }
    }

    private void endDrawing(GL10 gl) {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Ignored
    }

    @Override
    public void dirty(boolean dirty) {
        // OR-ing means a false call never clears a pending redraw; only a draw clears it.
        this.needsRedraw |= dirty;
    }

    @Override
    public Rect getBounds() {
        return this.bounds;
    }

    @Override
    public boolean needsRedraw() {
        return needsRedraw;
    }
}
