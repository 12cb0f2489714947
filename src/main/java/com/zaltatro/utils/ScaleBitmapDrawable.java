/*
 * Draws a bitmap scaled to cover the drawable's bounds while keeping its aspect ratio, centred, so
 * one dimension may extend past the bounds. The intrinsic size is the bitmap's size scaled to
 * density 160, computed once at construction. After a bounds change, the destination rectangle is
 * recomputed lazily on the next draw. The bitmap and paint live in a BitmapState shared by every
 * drawable that newDrawable creates from it.
 */
package com.zaltatro.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ScaleBitmapDrawable extends Drawable
{
	public final BitmapState mBitmapState;
	public final Rect mDstRect = new Rect();
	/**
	 * 160 dpi is the Android baseline density, so intrinsic sizes are in density-independent
	 * units.
	 */
	public final int mTargetDensity = 160;
	/**
	 * Starts dirty so the first draw computes mDstRect.
	 */
	public boolean mDstRectAndInsetsDirty = true;
	public int mBitmapWidth;
	public int mBitmapHeight;

	public ScaleBitmapDrawable(Bitmap bitmap)
	{
		this(new BitmapState(bitmap), null);
	}

	public ScaleBitmapDrawable(BitmapState state, Resources res)
	{
		mBitmapState = state;
		updateLocalState(res);
	}

	@Override
	public boolean canApplyTheme()
	{
		return mBitmapState != null && mBitmapState.canApplyTheme();
	}

	public final void computeBitmapSize()
	{
		final Bitmap bitmap = mBitmapState.mBitmap;
		if (bitmap != null)
		{
			mBitmapWidth = bitmap.getScaledWidth(mTargetDensity);
			mBitmapHeight = bitmap.getScaledHeight(mTargetDensity);
		}
		else
		{
			// -1 is the Drawable convention for having no intrinsic size.
			mBitmapWidth = mBitmapHeight = -1;
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		final BitmapState state = mBitmapState;
		final Bitmap bitmap = state.mBitmap;
		// With no bitmap nothing is drawn, which also keeps the -1 sizes out of the scale
		// calculation.
		if (bitmap == null)
		{
			return;
		}

		final Paint paint = state.mPaint;
		updateDstRectAndInsetsIfDirty();
		canvas.drawBitmap(bitmap, null, mDstRect, paint);
	}

	@Override
	public int getChangingConfigurations()
	{
		return super.getChangingConfigurations() | mBitmapState.getChangingConfigurations();
	}

	@Override
	public final ConstantState getConstantState()
	{
		// Merges this drawable's changing configurations into the state before handing the state
		// out.
		mBitmapState.mChangingConfigurations |= getChangingConfigurations();
		return mBitmapState;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return mBitmapHeight;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return mBitmapWidth;
	}

	@Override
	public int getOpacity()
	{
		// Reported as opaque whatever the bitmap or paint alpha.
		return PixelFormat.OPAQUE;
	}

	@Override
	public void onBoundsChange(Rect bounds)
	{
		// Only marks the rectangle stale; the work happens on the next draw.
		mDstRectAndInsetsDirty = true;
	}

	@Override
	public void setAlpha(int alpha)
	{
		// Skips the redraw when the alpha is unchanged. The paint is shared through BitmapState,
		// so this alpha applies to every drawable built from the same state.
		if (alpha != mBitmapState.mPaint.getAlpha())
		{
			mBitmapState.mPaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		mBitmapState.mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	// Scales the bitmap to cover the bounds while keeping its aspect ratio, centered
	public final void updateDstRectAndInsetsIfDirty()
	{
		if (mDstRectAndInsetsDirty)
		{
			final Rect bounds = getBounds();
			// Uses the larger of the two ratios so the scaled bitmap covers both sides. Example:
			// bounds of 200x100 and a 100x100 bitmap give scale 2 and a 200x200 rectangle with
			// left 0, right 200, top -50 and bottom 150, which is then shifted by the bounds'
			// origin. Halving the bounds uses integer division.
			final double scale = Math.max((double) bounds.width() / mBitmapWidth, (double) bounds.height()
					/ mBitmapHeight);
			mDstRect.left = (int) ((bounds.width()/2 - ((mBitmapWidth * scale) / 2.0)));
			mDstRect.right = (int) (bounds.width()/2 + ((mBitmapWidth * scale) / 2.0));
			mDstRect.top = (int) ((bounds.height()/2 - ((mBitmapHeight * scale) / 2.0)));
			mDstRect.bottom = (int) (bounds.height()/2 + ((mBitmapHeight * scale) / 2.0));
			mDstRect.offset(bounds.left, bounds.top);
		}
		mDstRectAndInsetsDirty = false;
	}

	public final void updateLocalState(Resources res)
	{
		computeBitmapSize();
	}

	public static final class BitmapState extends Drawable.ConstantState
	{
		public final Paint mPaint;
		public int mChangingConfigurations;
		public int mTargetDensity = 160;
		public Bitmap mBitmap;
		/**
		 * Always null, so canApplyTheme is always false.
		 */
		public final int[] mThemeAttrs = null;

		public BitmapState(Bitmap bitmap)
		{
			mBitmap = bitmap;
			// Filtering smooths the scaled bitmap, and dithering reduces banding.
			mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		}

		@Override
		public boolean canApplyTheme()
		{
			return mThemeAttrs != null;
		}

		@Override
		public int getChangingConfigurations()
		{
			return mChangingConfigurations;
		}

		@Override
		public Drawable newDrawable()
		{
			// New drawables share this state, so all of them use the same Bitmap and Paint
			// objects.
			return new ScaleBitmapDrawable(this, null);
		}

		@Override
		public Drawable newDrawable(Resources res)
		{
			return new ScaleBitmapDrawable(this, res);
		}

	}

}
