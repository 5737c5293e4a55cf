package com.valvirel.android.kage.atlas;

/**
 * Holds the texture ID and dimensions of a texture map used by a
 * {@link TextureAtlas}. A texture ID of -1 means the map isn't realized yet.
 */
public class TextureMap {
    /**
     * -1 marks that no GL texture exists yet; setting -1 again makes the map unrealized.
     */
    private int textureId = -1;
    private int width;
    private int height;

    /**
     * Size is fixed; images compute their texture coordinates against it.
     */
    public TextureMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public boolean isRealized() {
        return textureId != -1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
