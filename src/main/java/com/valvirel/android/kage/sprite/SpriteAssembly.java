/*
 * Builds a SpriteGroup from an array of specs in two passes. The first pass makes one sprite per
 * spec from the params and atlas, names it after the spec, puts it at the origin and indexes it by
 * its integer id. The second pass attaches each spec's sprite to its controller's sprite using the
 * attach offsets. Because every sprite exists before any attachment happens, a spec may name a
 * controller that appears later in the array.
 */
package com.valvirel.android.kage.sprite;

import com.valvirel.android.kage.GfxRuntimeParams;
import com.valvirel.android.kage.atlas.TextureAtlas;

import java.util.HashMap;
import java.util.Map;

/**
 * This class attempts to make it simpler to create an assembly of sprites 
 * and tie them together.  The positions are relative to the "parent" sprite.
 * 
 * Contrast with SpriteGroup, which is more of a convenient container of 
 * sprites for easier access.
 */
public class SpriteAssembly {
  
  private SpriteSpec[] spriteSpecs;
  private String id;

  public SpriteAssembly(String id, SpriteSpec[] spriteSpecs) {
    this.id = id;
    this.spriteSpecs = spriteSpecs;
  }
  
  public SpriteGroup realizeGroup(GfxRuntimeParams params, TextureAtlas atlas) {
    Sprite[] sprites = new Sprite[spriteSpecs.length];
    Map<Integer, Sprite> spriteMap = new HashMap<Integer, Sprite>();
    
    SpriteSpec spec;
    Sprite sprite;
    Sprite controller;
    
    // Instantiate actual sprites.
    for (int i = 0; i < spriteSpecs.length; i++) {
      spec = spriteSpecs[i];
      sprite = params.addScaledAndPositionedSprite(params.getResourceIdForName(spec.getName()), atlas);
      // With the position at zero, an attached sprite's translation in its controller's space is
      // just controllerAttach minus attach. For example, a controller point of (10, 5) and an own
      // point of (2, 1) give (8, 4).
      sprite.setPosition(0.0f, 0.0f);
      sprite.setName(spec.getName());
      sprites[i] = sprite;
      // If two specs share an id, the later sprite replaces the earlier one in the map, so
      // controllers are looked up against the last sprite with that id.
      spriteMap.put(spec.getId(), sprite);
    }
    
    for (int i = 0; i < spriteSpecs.length; i++) {
      spec = spriteSpecs[i];
      if (spec.getControllerId() != null) {
        controller = spriteMap.get(spec.getControllerId());
        // An unknown controller id stops the second pass with an exception. Attachments made for
        // earlier specs are kept.
        if (controller == null) {
          throw new RuntimeException("Could not find controllerId " + spec.getControllerId());
        }
        sprites[i].attachToSprite(
            controller, 
            spec.getControllerAttachX(), 
            spec.getControllerAttachY(),
            spec.getAttachX(),
            spec.getAttachY());
      }
    }
    return new SpriteGroup(sprites);
  }
  
  public static final class SpriteSpec {
    private String name;
    private int id;
    
    /**
     * This is boxed so that null can mean the sprite has no controller.
     */
    private Integer controllerId;
    private float controllerAttachX, controllerAttachY;
    private float attachX, attachY;
    
    public SpriteSpec(String name, int id) {
      this.name = name;
      this.id = id;
    }

    public String getName() { return name; }
    public Integer getControllerId() { return this.controllerId; }
    public int getId() { return id; }
    public float getControllerAttachX() { return controllerAttachX; }
    public float getControllerAttachY() { return controllerAttachY; }
    public float getAttachX() { return attachX; }
    public float getAttachY() { return attachY; }

    public void setControllerId(Integer controllerId) { this.controllerId = controllerId; }
    public void setControllerAttachX(float controllerAttachX) { this.controllerAttachX = controllerAttachX; }
    public void setControllerAttachY(float controllerAttachY) { this.controllerAttachY = controllerAttachY; }
    public void setAttachX(float attachX) { this.attachX = attachX; }
    public void setAttachY(float attachY) { this.attachY = attachY; }
  }
  
}
