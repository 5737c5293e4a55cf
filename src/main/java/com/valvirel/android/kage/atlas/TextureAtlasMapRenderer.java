/*
 * Draws, as one textured quad, the whole texture map that a reference atlas image is placed on.
 * Each draw picks up the image's current map, resizes the bounds when that map changes, and
 * returns early while there is no map or it has no texture id yet. Buffers are rebuilt on every
 * draw, and GL state is enabled and then disabled around a single triangle-strip call, so none
 * stays set between draws.
 */
package com.valvirel.android.kage.atlas;

import android.graphics.Rect;

import com.valvirel.android.kage.Renderable;
import com.valvirel.android.opengles.OpenGLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the whole {@link TextureMap} that a reference
 * {@link TextureAtlasImage} is placed on.
 * <p/>
 * Uses a whole bitmap for the rendering and doesn't bother with
 * DrawOptimization.
 */
public class TextureAtlasMapRenderer implements Renderable {
    private static final String TAG = TextureAtlasMapRenderer.class
            .getSimpleName();

    /**
     * Only the image's map is used; the cached map tells when the image has moved to another map.
     */
    private TextureAtlasImage referenceImage;
    private TextureMap textureMap;
    private Rect bounds = new Rect();
    private FloatBuffer coordinateBuffer;
    private FloatBuffer vertexBuffer;

    private boolean needsRedraw = true;

    public TextureAtlasMapRenderer(TextureAtlasImage referenceImage) {
        this.referenceImage = referenceImage;
        // These bounds last until the first draw that finds a map, which replaces them with that
        // map's width and height.
        bounds.right = 1200;
        bounds.bottom = 800;
    }

    @Override
    public void draw(GL10 gl) {
        // A reference comparison covers both the first draw and a move to another map; if the
        // image has no map, the cache becomes null and nothing is drawn.
        if (textureMap == null || textureMap != referenceImage.getTextureMap()) {
            textureMap = referenceImage.getTextureMap();
            if (textureMap == null) {
                return;
            }
            setBounds(0, 0, textureMap.getWidth(), textureMap.getHeight());
        }

        // Leave if we're not active in a map yet
        if (! textureMap.isRealized()) {
            return;
        }

        // Rebuild the vertex buffer covering the whole map
        vertexBuffer = null;
        // The l,t / r,t / l,b / r,b order matches the texture coordinates below. A 512x256 map
        // gives a quad from 0,0 to 512,256 in pixel units.
        float[] vertices = new float[8];
        vertices[0] = 0f;
        vertices[1] = 0f;  // l,t
        vertices[2] = textureMap.getWidth();
        vertices[3] = 0f;  // r,t
        vertices[4] = 0f;
        vertices[5] = textureMap.getHeight();  // l,b
        vertices[6] = textureMap.getWidth();
        vertices[7] = textureMap.getHeight();  // r,b
        vertexBuffer = OpenGLUtils.allocateFloatBuffer(vertices);
        vertexBuffer.position(0);

        // Texture coordinates span the whole map
        coordinateBuffer = null;
        float left = 0f;
        float top = 0f;
        // 0 to 1 spans the full texture, whereas atlas images divide their pixel offsets by the
        // map size.
        float right = 1f;
        float bottom = 1f;
        coordinateBuffer = OpenGLUtils.allocateFloatBuffer(left,
                top, right, top, left, bottom, right, bottom);
        coordinateBuffer.position(0);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureMap.getTextureId());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordinateBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        // Early returns skip this line, so the redraw flag stays set until a draw completes.
        needsRedraw = false;
    }

    @Override
    public void draw(GL10 gl, int nTile) {
        // The tile index is ignored, so every tile request draws the whole map.
        draw(gl);
    }

    @Override
    public void dirty(boolean dirty) {
        this.needsRedraw |= dirty;
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public boolean needsRedraw() {
        return needsRedraw;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    @Override
    public boolean isTiled() {
        return false;
    }

    @Override
    public int getNumTiles() {
        return 0;
    }

    @Override
    public int getTileWidth() {
        return 0;
    }

    @Override
    public int getTileHeight() {
        return 0;
    }
}
