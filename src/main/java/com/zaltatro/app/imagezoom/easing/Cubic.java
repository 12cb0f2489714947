/*
 * Cubic ease-out curve: moves fast at first, slowing to reach start plus change at duration.
 */
package com.zaltatro.app.imagezoom.easing;

public abstract class Cubic
{
	public static float easeOut (float time, float start, float change, float duration)
	{
		return change * ((time = time / duration - 1) * time * time + 1) + start;
	}

}
