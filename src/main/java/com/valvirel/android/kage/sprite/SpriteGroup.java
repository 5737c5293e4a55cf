package com.valvirel.android.kage.sprite;

import com.valvirel.android.kage.renderable.Layer;

import java.util.HashMap;
import java.util.Map;

/**
 * Groups all the sprites together and indexes them by name for easy retrieval.
 */
public class SpriteGroup {

  private Sprite[] sprites;
  private Map<String, Sprite> map = new HashMap<String, Sprite>();

  public SpriteGroup(Sprite[] sprites) {
    this.sprites = sprites;
    String name;
    for (Sprite s : sprites) {
      name = s.getName();
      // Sprites with a null name are not indexed but stay in the array for layer operations. If
      // two share a name, the later one wins.
      if (name != null) {
        map.put(name, s);
      }
    }
  }
  
  /**
   * Get the sprite or throw exception if not exist.
   * @param name
   * @return the sprite with the given name
   */
  public Sprite getSprite(String name) {
    Sprite s = this.map.get(name);
    // A missing name throws instead of returning null.
    if (s == null) {
      throw new IllegalStateException("Cannot find sprite " + name);
    }
    return s;
  }
  
  public void addToLayer(Layer layer) {
    for (Sprite s : this.sprites) {
      // Removing first allows calling this again on a layer that already holds the sprites.
      layer.remove(s);
      layer.add(s);
    }
  }
  
  public void removeFromLayer(Layer layer) {
    for (Sprite s : this.sprites) {
      layer.remove(s);
    }
  }
}
