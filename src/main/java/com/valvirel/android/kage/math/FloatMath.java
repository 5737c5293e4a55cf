package com.valvirel.android.kage.math;

public final class FloatMath
{
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = PI / 2f;
	public static final float QTR_PI = PI / 4f;
	public static final float TWO_PI = PI * 2f;
	public static final float DIV_PI = 0.31830987f;
	public static final float DIV_180 = 1f / 180f;
	
	public static final float clampAngle(float a)
	{
		// Reduce to (-TWO_PI, TWO_PI)
		a %= TWO_PI;
		
		// Shift angles beyond PI in magnitude toward zero by TWO_PI
		if (Math.abs(a) > PI)
			a -= Math.signum(a) * TWO_PI;
		
		// Reflect angles beyond HALF_PI in magnitude about HALF_PI or -HALF_PI
		if (Math.abs(a) > HALF_PI)
			a = Math.signum(a) * PI - a;
		
		return a;
	}
	
	public static final float sin(float a)
	{
		a = clampAngle(a);
		
		// Within a quarter turn, Math.sin is used directly. Beyond it, the cosine of the
		// complement gives the same value.
		if (Math.abs(a) <= QTR_PI)
			return (float) Math.sin(a);
		else
			return (float) Math.cos(HALF_PI - a);
	}
	
	public static final float cos(float a)
	{
		// Uses cos(a) = sin(a + HALF_PI).
		return sin(a + HALF_PI);
	}
	
	public static float toDegrees(float radians)
	{
		return radians * 180f * DIV_PI;
	}
	
	public static float toRadians(float degrees)
	{
		// Multiplying by DIV_180 replaces a division by 180.
		return degrees * DIV_180 * PI;
	}
}
