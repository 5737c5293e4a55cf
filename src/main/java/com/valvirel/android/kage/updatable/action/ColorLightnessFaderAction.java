/*
 * Fades a Sprite's colour by easing only the HSV value of a fixed base colour from startLightness
 * to endLightness, writing the rebuilt colour to the Sprite on each update.
 */
package com.valvirel.android.kage.updatable.action;

import android.graphics.Color;

import com.valvirel.android.kage.easing.EasingFunction;
import com.valvirel.android.kage.sprite.Sprite;

public class ColorLightnessFaderAction extends SpriteAction {
	/**
	 * Holds hue, saturation and value; only index 2 is overwritten, so hue and saturation stay
	 * those of baseColor.
	 */
	private float[] baseHSVColor = new float[3];
	private float startLightness;
	private float endLightness; 
	private float deltaLightness;
	private int duration;
	private EasingFunction easingFunction;
	
	public ColorLightnessFaderAction(Sprite sprite,
			int baseColor, 
			float startLightness, 
			float endLightness, 
			int duration, 
			EasingFunction easingFunction) {
		super(sprite);
		Color.colorToHSV(baseColor, this.baseHSVColor);
		this.startLightness = startLightness;
		this.endLightness = endLightness;
		this.deltaLightness = endLightness - startLightness;
		this.duration = duration; 
		this.easingFunction = easingFunction;
	}
	
	@Override
	public void updateAction() {
		Sprite sprite = getSprite();
		
		long diffTime = getElapsedTime();
		if (diffTime < duration) {
			baseHSVColor[2] = easingFunction.ease(diffTime, startLightness, deltaLightness, duration);
		} else {
			// At or past duration the value snaps to endLightness and the action finishes.
			setFinished(true);
			baseHSVColor[2] = this.endLightness;
		}
		
		sprite.setARGB(Color.HSVToColor(baseHSVColor));
	}

}
